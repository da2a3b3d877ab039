package ln.imdb.snapshot.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import ln.base_lang.VM;
import ln.base_lang.VMService;
import ln.imdb.ClassLoaderDelegate;

/**
 * Converts between object graphs, snapshots and streams.
 */
public interface SnapshotService extends VMService {

    static SnapshotService get(){
        // ServiceLoader searches this interface's class loader, so an implementation must be
        // visible to that loader.
        return VM.getServiceThrowError(SnapshotService.class, () -> ServiceLoader.load(SnapshotService.class, SnapshotService.class.getClassLoader()));
    }

    /**
     * creates a snapshot for an object graph.
     * the given object will be the root element.
     * @param object the root object
     * @return snapshot representing given object graph
     */
    Snapshot createSnapshot(Object object);

    ObjectGraphMember createObjects(Snapshot from, ClassLoaderDelegate mapFromSnapshotToJavaClasses) throws SnapshotException;

    /**
     * Object data and type definitions go to separate streams, and readObjects takes both back.
     */
    void persistObjects(Object root, OutputStream dataOut, OutputStream typeOut) throws IOException;

    ObjectGraphMember readObjects(InputStream data, InputStream types, ClassLoaderDelegate delegate) throws SnapshotException;

    void createPersistentLambdaField(Snapshot snapshot, FieldClassDefinition definition, String fieldName, int lambdaSerialId, String lambdaInterfaceName, List<Type> parameterTypes, List<Map<Instance, Object>> parameterValues);

    /**
     * Like persistObjects, it writes the type definitions to their own stream.
     */
    void persistSnapshot(Snapshot snapshot, OutputStream dataOut, OutputStream typeOut) throws IOException;

    Snapshot readSnapshotFromStream(InputStream data, InputStream types) throws SnapshotException;

}
