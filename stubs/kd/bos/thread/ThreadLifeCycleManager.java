package kd.bos.thread;

import java.util.concurrent.ExecutorService;

/**
 * Stand-in for the platform's thread life cycle manager. No thread-bound platform resources exist
 * here, so it has nothing to open or release around a task.
 */
public class ThreadLifeCycleManager {

    public static ExecutorService wrapExecutorService(ExecutorService executorService) {
        return executorService;
    }

    public static void start() {
    }

    public static void end() {
    }
}
