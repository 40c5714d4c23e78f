/*
 * A zero-argument supplier over a TaskManagerModule, where invoke returns
 * TaskManagerModule.getRegisteredTasks for kind 0 and TaskManagerModule.unregisterAllTasks for any
 * other kind, so one class can stand in for two suppliers.
 */
package expo.modules.taskManager;

import kotlin.jvm.functions.Function0;

public final class TaskManagerSupplier implements Function0 {
    public final int kind;
    public final TaskManagerModule module;
    public TaskManagerSupplier(TaskManagerModule taskManagerModule, int kind) {
        this.kind = kind;
        this.module = taskManagerModule;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return TaskManagerModule.getRegisteredTasks(this.module);
            default:
                return TaskManagerModule.unregisterAllTasks(this.module);
        }
    }
}
