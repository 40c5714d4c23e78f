/*
 * Keeps the background tasks registered by name, each with its options, and answers the module's
 * two argument-less calls: list the registered tasks, and unregister them all.
 */
package expo.modules.taskManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

public class TaskManagerModule {
    // task name -> task options, in registration order
    final Map<String, Map<String, Object>> tasks = new LinkedHashMap<>();

    // The registered tasks, one {taskName, options} entry each.
    static Object getRegisteredTasks(TaskManagerModule module) {
        List<Map<String, Object>> list = new ArrayList<>();
        synchronized (module.tasks) {
            for (Map.Entry<String, Map<String, Object>> task : module.tasks.entrySet()) {
                Map<String, Object> entry = new HashMap<>();
                entry.put("taskName", task.getKey());
                entry.put("options", task.getValue());
                list.add(entry);
            }
        }
        return list;
    }

    // Unregisters every task.
    static Object unregisterAllTasks(TaskManagerModule module) {
        synchronized (module.tasks) {
            module.tasks.clear();
        }
        return Unit.INSTANCE;
    }
}
