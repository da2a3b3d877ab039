/*
 * Persistent map whose backing store is a WeakHashMap, so committed entries can vanish once their
 * keys are no longer strongly reachable. The map it supplies for changes is a UnifiedMap instead,
 * which holds its keys strongly.
 */
package ln.imdb.persistent.maps;

import java.util.Map;
import java.util.WeakHashMap;

import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

import org.eclipse.collections.impl.map.mutable.UnifiedMap;

public class PersistentWeakHashMap<K,V> extends AbstractPersistentMap<K,V> implements DefaultObjectGraphMember {

	public PersistentWeakHashMap(){
		super(new WeakHashMap<>());
	}

	public PersistentWeakHashMap(Map<K,V> map){
		super(new WeakHashMap<>(map));
	}

	// used by log deserializer
	public PersistentWeakHashMap(LogConstructorElement pc){
		super(pc);
	}

	// used by snapshot deserializer
	public PersistentWeakHashMap(InstanceConstructorElement pc){
		super(pc);
	}

	@Override protected Map<K,V> getInitialMap(Map<K,V> map){
		return new WeakHashMap<>(map);
	}

	@Override protected Map<K,V> getInitialMap(int initialSize){
		// Same sizing as the linked variant: at least 16, and large enough for initialSize entries
		// at load factor 0.75.
		return new WeakHashMap<>(Math.max((int)(initialSize / 0.75f) + 1, 16));
	}

	@Override protected Map<K,V> getInitialChangeMap(int initialSize){
		return new UnifiedMap<>(initialSize);
	}

}
