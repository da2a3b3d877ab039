/*
 * Immutable pair of a module ID and a database access, built by ModuleIMDB.executeParallelAndWait;
 * no field uses the type parameter E.
 */
package ln.imdb;

import ln.base_data.num.Int32;

public class ParallelRequest<E> {
    private final Int32 moduleID;
    private final DatabaseAccess databaseAccess;

    public ParallelRequest(Int32 moduleID, DatabaseAccess databaseAccess) {
        this.moduleID = moduleID;
        this.databaseAccess = databaseAccess;
    }

    public Int32 getModuleID() {
        return moduleID;
    }

    public DatabaseAccess getDatabaseAccess() {
        return databaseAccess;
    }
}
