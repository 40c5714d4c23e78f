// Stand-in for WorkManager's WorkDatabase as WorkManagerInstance hands it out: the stored work definitions.
package workmanager;

import androidx.work.impl.WorkDatabase;

public final class WorkDefinitionDatabase {
    private final WorkDatabase database;

    WorkDefinitionDatabase(WorkDatabase database) {
        this.database = database;
    }

    public WorkDefinitionDao workDefinitionDao() {
        return new WorkDefinitionDao(database.workSpecDao());
    }
}
