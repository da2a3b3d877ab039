/*
 * Callback for module load-state transitions; by default it does not ask for the load to be
 * aborted when an exception occurs.
 */
package ln.imdb;

@FunctionalInterface
public interface LoadStateListener {
    void loadStateChanged(ModuleIMDB module, DatabaseStates.DatabaseLoadState oldState, DatabaseStates.DatabaseLoadState newState);

    default boolean abortLoadUponException() {
        return false;
    }
}
