/*
 * Keeps every member added to the index in one persistent hash set. Adding, membership tests, size
 * and iteration all delegate to that set, and removing an element that is not in it throws. The
 * _ln_ field methods present the set to the persistence layer as a single field, index 0, named
 * "objectSet", which is how it is read and restored. setOwner makes this index the owner of the
 * set.
 */
package ln.imdb.persistent.indices;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.PersistentObject;
import ln.imdb.persistent.collections.PersistentHashSet;
import ln.imdb.persistent.collections.PersistentSet;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.snapshot.api.Transient;

@SuppressWarnings("unchecked")
/**
 * A class index returns all class members of a (nominal) type.
 */
public class ClassIndex<E> extends DefaultPersistentObject implements Index<E>, DefaultObjectGraphMember {
	@Transient
	private transient PersistentObject<?> owner;

	/**
	 * The single field seen by persistence; replaced wholesale by _ln_setFieldValue(0, …).
	 */
	private PersistentSet<E> objectSet = new PersistentHashSet<>();

	public ClassIndex() {
	}

	public ClassIndex(LogConstructorElement element) {
		super(element);		
	}
	
	public ClassIndex(InstanceConstructorElement unused) {		
		super(unused);
	}
	
	@Override
	public E getOrAdd(E orig) {
		// Returns orig even when an equal element was already present and the set kept the
		// existing one.
		objectSet.add(orig);
		return orig;
	}

	@Override
	public void remove(E e) {
		boolean removed = objectSet.remove(e);	
		// A failed removal throws; Index.removeIfPresent checks membership first to avoid this.
		if(!removed) {
			throw new IllegalStateException("Removed value '" + e + "' from index '" + this + "' that was not registered or whos indexed values may have changed!");
		}
	}

	public Iterator<E> getAllElements() {
		return objectSet.iterator();
	}

	@Override
	public int size() {
		return objectSet.size();
	}
	
	public Set<E> getAllElementAsSet() {
		// A read-only view, so later adds and removes show through it.
		return Collections.unmodifiableSet(objectSet);
	}
	
	@Override
	public boolean isPresent(E e) {
		return objectSet.contains(e);
	}

	@Override
	public PersistentObject<?> getOwner() {
		return owner;
	}

	@Override
	public void setOwner(PersistentObject owner) {
		// The set's owner is this index, not the owner passed in.
		objectSet.setOwner(this);
		this.owner = owner;
	}

	@Override
	public int _ln_getFieldCount() {
		return 1;
	}

	@Override
	public Object _ln_getFieldValue(int fidx) {
		if(fidx == 0) {
			return objectSet;
		}
		throw new IllegalStateException("unknown field index: " + fidx);
	}

	@Override
	public void _ln_setFieldValue(int fidx, Object value) {
		if(fidx == 0) {
			// Unchecked cast; a value that is not a PersistentSet fails with ClassCastException.
			objectSet = (PersistentSet<E>) value;
			return;
		}
		throw new IllegalStateException("unknown field index: " + fidx);
	
		
	}

	@Override
	public String _ln_getFieldName(int fidx) {
		if(fidx == 0) {
			return "objectSet";
		}
		throw new IllegalStateException("unknown field index: " + fidx);
	}
	
	@Override
	public boolean _ln_isSwappedField(int fidx) {
		return false;
	}
}
