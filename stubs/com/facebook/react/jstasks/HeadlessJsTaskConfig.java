// Stand-in for React Native's headless JS task config: the task's key and its timeout.
package com.facebook.react.jstasks;

public class HeadlessJsTaskConfig {
    public final String taskKey;
    public final long timeout;

    public HeadlessJsTaskConfig(String taskKey, long timeout) {
        this.taskKey = taskKey;
        this.timeout = timeout;
    }
}
