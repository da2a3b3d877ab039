/*
 * Persistent map backed by an Eclipse Collections UnifiedMap; the copy constructor seeds the
 * backing map with the given entries, and both getInitialMap variants build new UnifiedMaps sized
 * or filled as requested.
 */
package ln.imdb.persistent.maps;

import java.util.Map;

import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

import org.eclipse.collections.impl.map.mutable.UnifiedMap;

public final class PersistentHashMap<K,V> extends AbstractPersistentMap<K,V> implements DefaultObjectGraphMember {

	/**
	 * Starts with no backing map; the first write creates one.
	 */
	public PersistentHashMap(){}

	public PersistentHashMap(Map<K,V> map){
		super(new UnifiedMap<>(map));
	}

	// used by log deserializer
	public PersistentHashMap(LogConstructorElement pc){
		super(pc);
	}

	// used by snapshot deserializer
	public PersistentHashMap(InstanceConstructorElement pc){
		super(pc);
	}

	@Override protected Map<K,V> getInitialMap(int initialSize){
		return new UnifiedMap<>(initialSize);
	}

	@Override protected Map<K,V> getInitialMap(Map<K,V> map){
		return new UnifiedMap<>(map);
	}

}
