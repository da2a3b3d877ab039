/*
 * Persistent map whose backing store is a LinkedHashMap, so the committed contents keep insertion
 * order.
 */
package ln.imdb.persistent.maps;

import java.util.LinkedHashMap;
import java.util.Map;

import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

public class PersistentLinkedHashMap<K,V> extends AbstractPersistentMap<K,V> implements DefaultObjectGraphMember {

	public PersistentLinkedHashMap(){}

	// used by log deserializer
	public PersistentLinkedHashMap(LogConstructorElement pc){
		super(pc);
	}

	// used by snapshot deserializer
	public PersistentLinkedHashMap(InstanceConstructorElement pc){
		super(pc);
	}

	@Override protected Map<K,V> getInitialMap(int initialSize){
		// Sized so initialSize entries fit under the 0.75 load factor, with at least 16: 30 gives
		// 40 + 1 = 41, while 5 gives 6 + 1 = 7, raised to 16.
		return new LinkedHashMap<>(Math.max((int)(initialSize / 0.75f) + 1, 16));
	}

	@Override protected Map<K,V> getInitialMap(Map<K,V> map){
		return new LinkedHashMap<>(map);
	}

}
