package ln.imdb.snapshot.impl;

import java.io.InputStream;

import ln.imdb.ClassLoaderDelegate;
import ln.imdb.snapshot.api.ObjectGraphMember;
import ln.imdb.snapshot.api.Snapshot;
import ln.imdb.snapshot.api.SnapshotException;

/**
 * Builds Java objects and snapshots back from a snapshot or from the two streams SnapshotCreator
 * writes (object data first, type definitions second).
 */
final class DataCreator {

    private DataCreator() {
    }

    static ObjectGraphMember createObjects(Snapshot snapshot, ClassLoaderDelegate classLoaderDelegate) throws SnapshotException {
        throw new UnsupportedOperationException("written in issue 'Snapshot service'");
    }

    static ObjectGraphMember readObjects(InputStream data, InputStream types, ClassLoaderDelegate classLoaderDelegate) throws SnapshotException {
        throw new UnsupportedOperationException("written in issue 'Snapshot service'");
    }

    static Snapshot readSnapshotFromStream(InputStream data, InputStream types) throws SnapshotException {
        throw new UnsupportedOperationException("written in issue 'Snapshot service'");
    }
}
