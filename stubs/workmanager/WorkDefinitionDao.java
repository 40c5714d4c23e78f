// Stand-in for WorkManager's WorkSpecDao as the fragment calls it: the stored WorkSpec of a work id.
package workmanager;

import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.model.WorkSpecDao;

public final class WorkDefinitionDao {
    private final WorkSpecDao dao;

    WorkDefinitionDao(WorkSpecDao dao) {
        this.dao = dao;
    }

    // The WorkSpec stored under id, or null.
    public WorkSpec getDefinition(String id) {
        return dao.getWorkSpec(id);
    }
}
