// Stand-in for React Native's headless JS task service: a service that keeps the ids of the JS tasks it started.
package com.facebook.react;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.facebook.react.jstasks.HeadlessJsTaskConfig;
import com.facebook.react.jstasks.HeadlessJsTaskContext;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public abstract class HeadlessJsTaskService extends Service {
    private final Set<Integer> activeTasks = new CopyOnWriteArraySet<>();

    public Set<Integer> getActiveTasks() {
        return activeTasks;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // Starts the task in the JS context and keeps its id as active.
    public static void startTask(HeadlessJsTaskContext context, HeadlessJsTaskConfig config, HeadlessJsTaskService service) {
        int taskId = context.startTask(config);
        service.activeTasks.add(taskId);
    }
}
