// Stand-in for the Paper API: runTask runs on the server's one main thread, runTaskAsynchronously on another.
package org.bukkit.scheduler;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {

    private final ExecutorService mainThread = Executors.newSingleThreadExecutor(task -> new Thread(task, "Server thread"));
    private final ExecutorService asyncThreads = Executors.newCachedThreadPool();

    public void runTask(Plugin plugin, Runnable task) {
        mainThread.execute(task);
    }

    public void runTaskAsynchronously(Plugin plugin, Runnable task) {
        asyncThreads.execute(task);
    }

    /**
     * Runs the work on the main thread and waits for its result.
     */
    public <T> T callOnMainThread(Callable<T> work) {
        try {
            return mainThread.submit(work).get();
        } catch (ExecutionException | InterruptedException exception) {
            throw new IllegalStateException(exception);
        }
    }

    public void shutdown() throws InterruptedException {
        asyncThreads.shutdown();
        mainThread.shutdown();
        mainThread.awaitTermination(10, TimeUnit.SECONDS);
    }
}
