package com.wellano.plugin.common.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 按名称创建守护线程，线程名为 名称-序号，便于在日志和线程转储中识别。
 */
public class NamedThreadFactory implements ThreadFactory {
    private final String name;
    private final AtomicInteger counter = new AtomicInteger();

    public NamedThreadFactory(String name) {
        this.name = name;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        // Numbers start at 1 per factory, e.g. name-1, name-2; the counter is atomic because a
        // pool may create threads concurrently.
        Thread thread = new Thread(runnable, name + "-" + counter.incrementAndGet());
        // Daemon threads never keep the program alive after the main window is closed.
        thread.setDaemon(true);
        return thread;
    }
}
