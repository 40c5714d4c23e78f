// Stand-in for React Native's headless JS task context: starts tasks, giving each a new id, and keeps the running ones.
package com.facebook.react.jstasks;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class HeadlessJsTaskContext {
    private final AtomicInteger lastTaskId = new AtomicInteger();
    private final Map<Integer, HeadlessJsTaskConfig> running = new ConcurrentHashMap<>();

    public int startTask(HeadlessJsTaskConfig config) {
        int id = lastTaskId.incrementAndGet();
        running.put(id, config);
        return id;
    }

    public boolean isTaskRunning(int taskId) {
        return running.containsKey(taskId);
    }
}
