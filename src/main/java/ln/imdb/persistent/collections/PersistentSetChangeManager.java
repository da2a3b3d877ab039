/*
 * Tracks per-transaction edits to persistent sets and writes them to or reads them from the log.
 * For sets not created in the same transaction, add, remove and clear first check the
 * transaction's view and record only real changes in a RevisionOrderedChanges, then register the
 * set with the transaction. fillLog writes either the full contents or, in update mode, a cleared
 * flag plus the added and removed elements, and apply reads the same layouts back. Loading goes
 * through a LoadTarget. For linked sets it buffers elements until every pending reference
 * resolves, which keeps log order.
 */
package ln.imdb.persistent.collections;

import com.lucanet.base.sugar.Checks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import ln.imdb.Revision;
import ln.imdb.persistent.AbstractChangeManager;
import ln.imdb.persistent.PersistentObject;
import ln.imdb.persistent.SingleReferencedPersistentObject;
import ln.imdb.serialize.ObjectLoader;
import ln.imdb.serialize.ReadLogHandler;
import ln.imdb.serialize.SerializeMetaData;
import ln.imdb.serialize.WriteLogHandler;
import ln.imdb.txn.Transaction;
import ln.imdb.txn.WriteTransaction;

import org.jetbrains.annotations.NotNull;

/**
 * Centralized tracking of changes for {@link AbstractPersistentSet}s.
 */
public class PersistentSetChangeManager extends AbstractChangeManager<AbstractPersistentSet, AbstractRevisionChanges> {
	
	@Override
	public void fillLog(AbstractPersistentSet set, WriteLogHandler handler, boolean update) throws IOException {
		// The update layout is: cleared flag, added count, removed count, then the added elements
		// followed by the removed ones. apply must read the fields in this same order.
		if (update) {
			AbstractRevisionChanges changes = Checks.checkStateNotNull(getChanges(set), "no changes found");
			Revision revision = handler.getRevision();
			
			handler.writeBoolean(changes.isCleared(revision));
			Set added = changes.getAdded(revision);
			Set removed = changes.getRemoved(revision);
			
			handler.writeInteger(added.size());
			handler.writeInteger(removed.size());
			
			for (Object o : added) {
				handler.writeObject(o, set);
			}
			for (Object o : removed) {
				handler.writeObject(o, set);
			}
		} else {
			handler.writeInteger(sizeInTransaction(set, handler.getTransaction()));
			Iterator iterator = iteratorInTransaction(set, handler.getTransaction());
			while (iterator.hasNext()) {
				try {
					handler.writeObject(iterator.next(), set);
				} catch (IOException e) {
					throw checked(e);
				}
			}
		}
	}
	
	@Override
	public void apply(AbstractPersistentSet set, ReadLogHandler handler, boolean update) throws IOException {
		if (update) {
			boolean cleared = handler.readBoolean();
			// The clear is replayed first, then the additions, then the removals, matching the
			// order in which fillLog wrote them.
			if (cleared) {
				set.clearElements();
			}

			int addedCount = handler.readInteger();
			int removedCount = handler.readInteger();
			// The target is sized by the added count only. A linked set therefore flushes once all
			// added elements, including pending ones, are in place.
			LoadTarget target = createLoadTarget(set, addedCount);
			for (int i = 0; i < addedCount; i++) {
				byte tag = handler.readMetaTag();
				if (SerializeMetaData.isReference(tag)) {
					int id = handler.readInteger();
					PersistentObject object = handler.getLoadContext().getObject(id, false);
					if (object != null) {
						SingleReferencedPersistentObject.addOwnerInformationIfNecessary(object, set);
						target.addObject(object);
					} else {
						ObjectLoader loader = target.createPendingReference();
						handler.getLoadContext().addPendingReference(id, loader);
					}
				} else {
					target.addObject(handler.readPrimitive(tag));
				}
			}

			for (int i = 0; i < removedCount; i++) {
				byte tag = handler.readMetaTag();
				if (SerializeMetaData.isReference(tag)) {
					int id = handler.readInteger();
					PersistentObject object = handler.getLoadContext().getObject(id, false);
					if (object != null) {
						SingleReferencedPersistentObject.addOwnerInformationIfNecessary(object, set);
						set.removeElement(object);
					} else {
						// A removal whose object is not loaded yet is deferred: a SetRemoveLoader
						// removes the object once it arrives.
						handler.getLoadContext().addPendingReference(id, new SetRemoveLoader(set));
					}
				} else {
					set.removeElement(handler.readPrimitive(tag));
				}
			}
		} else {
			int elementCount = handler.readInteger();
			set.initElements(elementCount);
			LoadTarget target = createLoadTarget(set, elementCount);

			for (int i = 0; i < elementCount; i++) {
				byte metaTag = handler.readMetaTag();
				if (SerializeMetaData.isReference(metaTag)) {
					int id = handler.readInteger();
					PersistentObject object = handler.getLoadContext().getObject(id, false);
					if (object != null) {
						SingleReferencedPersistentObject.addOwnerInformationIfNecessary(object, set);
						target.addObject(object);
					} else {
						ObjectLoader loader = target.createPendingReference();
						handler.getLoadContext().addPendingReference(id, loader);
					}
				} else {
					target.addObject(handler.readPrimitive(metaTag));
				}
			}
		}
	}

	<E> boolean containsInTransaction(AbstractPersistentSet<E> set, Object object, Transaction txn) {
		AbstractRevisionChanges changes = getChanges(set);
		if (changes == null) {
			return set.containsElement(object);
		}

		return changes.containsElement(txn.getRevision(), set, object);
	}

	<E> boolean addElement(AbstractPersistentSet<E> set, E element, Transaction txn) {
		// A set created in this transaction is changed directly and returns the underlying set's
		// own result.
		if (txn.isNewObject(set)) {
			return set.addElement(element);
		}

		// Adding an element the transaction already sees records nothing. The flag passed to the
		// transaction says whether the set actually changed.
		boolean contained = containsInTransaction(set, element, txn);
		if (!contained) {
			AbstractRevisionChanges changes = getOrCreateChanges(set, txn);
			changes.addChange(txn.getRevision(), set, element);
		}
		
		txn.checkLockAndRegisterChange(set, !contained);

		return !contained;
	}

	<E> boolean removeElement(AbstractPersistentSet<E> set, Object element, Transaction txn) {
		if (txn.isNewObject(set)) {
			return set.removeElement(element);
		}

		boolean contained = containsInTransaction(set, element, txn);
		if (contained) {
			AbstractRevisionChanges changes = getOrCreateChanges(set, txn);
			changes.removeChange(txn.getRevision(), set, SerializeMetaData.getPersistentObject(element));
		}
		
		txn.checkLockAndRegisterChange(set, contained);

		return contained;
	}

	int sizeInTransaction(AbstractPersistentSet set, Transaction txn) {
		AbstractRevisionChanges changes = getChanges(set);
		return changes == null ? set.elementCount() : changes.sizeAt(txn.getRevision(), set);
	}

	<E> Iterator<E> iteratorInTransaction(AbstractPersistentSet<E> set, Transaction txn) {
		if (txn.isNewObject(set)) {
			return set.elementIterator();
		}

		AbstractRevisionChanges changes = getChanges(set);
		Iterator<E> data = changes != null ? changes.iteratorFor(txn.getRevision(), set) : set.elementIterator();
		return new SetChangeIterator<>(set, data, txn, changes);
	}

	<E> void clearSet(AbstractPersistentSet<E> set, Transaction txn) {
		if (txn.isNewObject(set)) {
			set.clearElements();
		} else {
			// Clearing a view that is already empty records no reset and registers the set with a
			// false change flag.
			int currentSize = sizeInTransaction(set, txn);
			if (currentSize != 0) {
				AbstractRevisionChanges changes = getOrCreateChanges(set, txn);
				changes.resetRevision(txn.getRevision(), set);
			}
			
			txn.checkLockAndRegisterChange(set, currentSize != 0);
		}
	}

	/**
	 * Linked sets need loading that keeps order. Any other set must be a PersistentHashSet, or the
	 * cast fails.
	 */
	private LoadTarget createLoadTarget(AbstractPersistentSet set, int elementCount) {
		if (set instanceof PersistentLinkedHashSet) {
			return new LinkedSetLoadTarget(((PersistentLinkedHashSet) set), elementCount);
		} else {
			return new HashSetLoadTarget(((PersistentHashSet) set));
		}
	}

	@NotNull
	private AbstractRevisionChanges getOrCreateChanges(AbstractPersistentSet set, Transaction txn) {
		AbstractRevisionChanges changes = getChanges(set);
		if (changes == null) {
			changes = new RevisionOrderedChanges();
			putChanges(set, changes, txn);
		}
		
		return changes;
	}
	
	private interface LoadTarget {
		void addObject(Object element);
		ObjectLoader createPendingReference();
	}

	/**
	 * Adds resolved elements at once. All pending references share one SetAddLoader, which adds
	 * each object when it is resolved.
	 */
	private static final class HashSetLoadTarget implements LoadTarget {

		private final PersistentHashSet set;

		private final SetAddLoader loader;

		HashSetLoadTarget(PersistentHashSet set) {
			this.set = set;
			loader = new SetAddLoader(set);
		}

		@Override
		public void addObject(Object element) {
			set.addElement(element);
		}

		@Override
		public ObjectLoader createPendingReference() {
			return loader;
		}
	}

	private static final class SetAddLoader extends ObjectLoader {
		final AbstractPersistentSet set;

		private SetAddLoader(AbstractPersistentSet set) {
			this.set = set;
		}

		@Override
		public void doLoad(Object object) {
			set.addElement(object);
		}

		@Override
		public PersistentObject getOwner() {
			return set;
		}

		@Override
		public boolean pendingReferencesAllowed() {
			return false;
		}
	}

	private static final class SetRemoveLoader extends ObjectLoader {
		final AbstractPersistentSet set;

		private SetRemoveLoader(AbstractPersistentSet set) {
			this.set = set;
		}

		@Override
		public void doLoad(Object object) {
			set.removeElement(object);
		}

		@Override
		public PersistentObject getOwner() {
			return set;
		}

		@Override
		public boolean pendingReferencesAllowed() {
			return false;
		}
	}

	/**
	 * Buffers elements in log order and adds them to the linked set only when remaining reaches
	 * zero. Take a count of 3 with elements a, an unloaded reference, then c: pending becomes [a,
	 * placeholder, c] and remaining drops to 1, because creating a placeholder does not decrement
	 * it. When the reference resolves, its slot is replaced, remaining reaches 0, and a, the
	 * object and c are added in that order.
	 */
	private static final class LinkedSetLoadTarget implements LoadTarget {

		private final List pending;

		private final PersistentLinkedHashSet target;
		private int remaining;

		LinkedSetLoadTarget(PersistentLinkedHashSet target, int capacity) {
			this.pending = new ArrayList(capacity);
			this.remaining = capacity;
			this.target = target;
		}

		@Override
		public void addObject(Object element) {
			pending.add(element);
			remaining--;
			flush();
		}

		@Override
		public ObjectLoader createPendingReference() {
			// The placeholder remembers its position, which is the buffer size at the moment it is
			// created.
			LinkedSetPendingLoader loader = new LinkedSetPendingLoader(pending.size());
			pending.add(loader);
			return loader;
		}

		private void flush() {
			assert remaining >= 0 : "added more data to LinkedHashSet than expected";
			// Nothing is added until every expected element is present. A zero count never reaches
			// this check, so nothing is added in that case.
			if (remaining == 0) {
				pending.forEach(target::addElement);
			}
		}

		private final class LinkedSetPendingLoader extends ObjectLoader {
			private final int index;

			LinkedSetPendingLoader(int index) {
				this.index = index;
			}

			@Override
			public void doLoad(Object object) {
				// Fills the placeholder's own slot; the assertion checks that the slot still held
				// this loader.
				Object removed = pending.set(index, object);
				assert removed == this : "inconsistency during load of LinkedHashSet";

				remaining--;
				flush();
			}

			@Override
			public PersistentObject getOwner() {
				return target;
			}

			@Override
			public boolean pendingReferencesAllowed() {
				return false;
			}
		}
	}

	private static IOException checked(IOException exception) {
		return exception;
	}

	/**
	 * Routes remove() into the transaction's changes. The last returned element is kept because
	 * set removal works by value, not by position.
	 */
	private final class SetChangeIterator<E> implements Iterator<E> {

		private final Iterator<E> delegate;
		private final AbstractPersistentSet<E> set;
		private final Transaction transaction;
		private final boolean hasOwnChanges;
		private final AbstractRevisionChanges changes;

		private E lastReturned;
		private boolean canRemove;

		private SetChangeIterator(AbstractPersistentSet<E> set, Iterator<E> delegate, Transaction transaction, AbstractRevisionChanges changes) {
			this.set = set;
			this.delegate = delegate;
			this.transaction = transaction;
			this.changes = changes;

			this.hasOwnChanges = changes != null && changes.hasChanges(transaction.getRevision());
		}

		@Override
		public boolean hasNext() {
			return delegate.hasNext();
		}

		@Override
		public E next() {
			lastReturned = delegate.next();
			canRemove = true;

			return lastReturned;
		}

		@Override
		public void remove() {
			WriteTransaction.current();

			if (!canRemove) {
				throw new IllegalStateException("remove() can only be called once per call to next(). Did you call next()?");
			}
			
			// When this revision already has changes, the removal goes through the delegate and is
			// also recorded in changes. Otherwise removeElement checks membership, records the
			// removal and registers the set with the transaction.
			if (hasOwnChanges) {
				delegate.remove();
				changes.removeElement(transaction.getRevision(), lastReturned, set);
			} else {
				removeElement(set, lastReturned, transaction);
			}
			
			canRemove = false;
		}
	}
}
