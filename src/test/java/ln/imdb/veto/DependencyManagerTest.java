/*
 * Checks that a vetoer's fire methods throw IllegalStateException while no DependencyManager has
 * been given to init. After init, the same calls reach that manager's vetoerModified and
 * vetoerKilled hooks in the order they were made. RecordingManager logs each hook call as a
 * string, so the sequence can be compared once the run is over.
 */
package ln.imdb.veto;

import java.util.ArrayList;
import java.util.List;

import ln.base_data.uri.URI;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class DependencyManagerTest {

    private static final class RecordingManager extends DependencyManager {
        private final List<String> events = new ArrayList<>();

        @Override
        protected void vetoerKilled(KillingVetoer vetoer) {
            events.add("killed");
        }

        @Override
        protected void vetoerModified(KillingVetoer vetoer) {
            events.add("modified");
        }

        /**
         * The veto check has an empty body, so this manager never throws for any object; the test
         * relies only on the two notification hooks.
         */
        @Override
        public void checkKillingVetoedAndThrow(KillingVetoable killingVetoableObject) {
        }
    }

    @Test
    void vetoersReachTheThreadsManager() {
        KillingVetoer vetoer = new KillingVetoer() {
            @Override
            public void fillKillingVetos(KillingVetoableSet vetoedObjects) {
            }

            @Override
            public URI getIdentifier() {
                return null;
            }
        };
        // This call comes before init, so it must fail rather than be dropped without notice.
        assertThrows(IllegalStateException.class, vetoer::fireVetoerModified);
        RecordingManager manager = new RecordingManager();
        DependencyManager.init(manager);
        try {
            vetoer.fireVetoerModified();
            vetoer.fireVetoerKilled();
        } finally {
            DependencyManager.destroy();
        }
        assertEquals(List.of("modified", "killed"), manager.events);
    }
}
