/*
 * Implements the snapshot service by handing object-graph snapshots, persistence and reading to
 * SnapshotCreator and DataCreator. Roots must implement ObjectGraphMember, otherwise an
 * IllegalStateException is thrown, null included. It also adds lambda-valued fields to a class
 * definition by creating a synthetic class that implements the lambda's interface and holds one
 * field per captured parameter.
 */
package ln.imdb.snapshot.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import ln.imdb.ClassLoaderDelegate;
import ln.imdb.snapshot.api.Field;
import ln.imdb.snapshot.api.FieldClassDefinition;
import ln.imdb.snapshot.api.Instance;
import ln.imdb.snapshot.api.Interface;
import ln.imdb.snapshot.api.ObjectGraphMember;
import ln.imdb.snapshot.api.ObjectInstance;
import ln.imdb.snapshot.api.Snapshot;
import ln.imdb.snapshot.api.SnapshotException;
import ln.imdb.snapshot.api.SnapshotService;
import ln.imdb.snapshot.api.Type;

public class JRESnapshotService implements SnapshotService {
	@Override
	public Snapshot createSnapshot(Object rootObject) {
		if (rootObject instanceof ObjectGraphMember) {
			return SnapshotCreator.createSnapshot((ObjectGraphMember) rootObject);
		}
		throw new IllegalStateException("RootObject is no instance of ObjectGraphMember. Forgot to enhance?");
	}

	@Override
	public ObjectGraphMember createObjects(Snapshot snapshot, ClassLoaderDelegate classLoaderDelegate) throws SnapshotException {
		return DataCreator.createObjects(snapshot, classLoaderDelegate);
	}

	@Override
	public void persistObjects(Object rootObject, OutputStream dataOut, OutputStream typeOut) throws IOException {
		if (rootObject instanceof ObjectGraphMember) {
			SnapshotCreator.persistObjects((ObjectGraphMember) rootObject, dataOut, typeOut);
		} else {
			throw new IllegalStateException("RootObject is no instance of ObjectGraphMember. Forgot to enhance?");
		}
	}

	@Override
	public ObjectGraphMember readObjects(InputStream data, InputStream types, ClassLoaderDelegate classLoaderDelegate) throws SnapshotException {
		return DataCreator.readObjects(data, types, classLoaderDelegate);
	}

	@Override
	public void createPersistentLambdaField(Snapshot snapshot, FieldClassDefinition definition, String fieldName, int lambdaSerialId, String lambdaInterfaceName, List<Type> parameterTypes, List<Map<Instance, Object>> parameterValues) {
		if (parameterValues.size() != parameterTypes.size()) {
			throw new IllegalArgumentException("call with exact one data map per field type!");
		}

		// An interface already known under this name is reused; otherwise one is created with no
		// super-interfaces.
		Interface type = snapshot.getInterfaceIfPresent(lambdaInterfaceName);
		if (type == null) {
			type = snapshot.createInterface(lambdaInterfaceName, Collections.emptyList());
		}

		FieldClassDefinition lambdaType = createLambdaClass(snapshot, definition, lambdaSerialId, type, parameterTypes);
		addLambdaField(definition, lambdaType, type, fieldName, parameterValues);
	}

	@Override
	public void persistSnapshot(Snapshot snapshot, OutputStream dataOut, OutputStream typeOut) throws IOException {
		SnapshotCreator.persistSnapshot(snapshot, dataOut, typeOut);
	}

	@Override
	public Snapshot readSnapshotFromStream(InputStream data, InputStream types) throws SnapshotException {
		return DataCreator.readSnapshotFromStream(data, types);
	}

	/**
	 * Builds a class extending the snapshot's Object class that implements the interface and has
	 * fields param1 to paramN; for definition class Foo, serial 3 and two types this gives
	 * Foo$LnLambda3 with fields param1 and param2.
	 */
	private static FieldClassDefinition createLambdaClass(Snapshot snapshot, FieldClassDefinition definition, int lambdaSerialId, Interface type, List<Type> parameterTypes) {
		Field[] fields = new Field[parameterTypes.size()];
		int paramIndex = 0;
		for (Type parameterType : parameterTypes) {
			fields[paramIndex] = new Field("param" + (paramIndex + 1), parameterType);
			paramIndex++;
		}
		String definitionJavaClassName = definition.propJavaClassName().get() + "$LnLambda" + lambdaSerialId;
		return snapshot.createConcreteClass(definitionJavaClassName, snapshot.getOrCreateClazz(Object.class), Collections.singletonList(type), fields);
	}

	private static void addLambdaField(FieldClassDefinition definition, FieldClassDefinition lambdaClazz, Interface type, String fieldName, List<Map<Instance, Object>> parameterValues) {
		// The field's value is computed per owning instance: a fresh lambda-class instance whose
		// paramK is read from the K-th map, giving null where the map has no entry for that
		// instance.
		definition.addField(fieldName, type, instance -> {
			ObjectInstance result = lambdaClazz.createNewSnapshotInstance();
			int paramIndex = 1;
			for (Map<Instance, Object> params : parameterValues) {
				Object value = params.get(instance);
				result.setMemberValue("param" + paramIndex, value);
				paramIndex++;
			}
			return result;
		});
	}
}
