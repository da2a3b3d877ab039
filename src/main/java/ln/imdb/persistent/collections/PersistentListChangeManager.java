/*
 * Tracks per-transaction edits to persistent lists and moves them to and from the log. Reads use
 * the newest revision copy at or below the transaction's revision, or the committed elements when
 * there is no copy. Lists created in the same transaction are edited directly; other lists are
 * edited through a revision copy held in PersistentListChanges, and the list is then registered
 * with the transaction. fillLog writes a count followed by every element, and apply reads that
 * layout back. While reading, ObjectLoader placeholders stand in for references that are not
 * loaded yet and are swapped for the objects later.
 */
package ln.imdb.persistent.collections;

import com.lucanet.base.sugar.Checks;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import ln.imdb.persistent.AbstractChangeManager;
import ln.imdb.persistent.PersistentObject;
import ln.imdb.persistent.SingleReferencedPersistentObject;
import ln.imdb.serialize.ObjectLoader;
import ln.imdb.serialize.ReadLogHandler;
import ln.imdb.serialize.SerializeMetaData;
import ln.imdb.serialize.WriteLogHandler;
import ln.imdb.txn.Transaction;

import org.jetbrains.annotations.NotNull;

/**
 * Abstract base class for change tracking implementations for list types
 */
abstract class PersistentListChangeManager extends AbstractChangeManager<AbstractPersistentList, PersistentListChanges> {
	
	@Override
	public void fillLog(AbstractPersistentList list, WriteLogHandler handler, boolean update) throws IOException {
		// In update mode the changes must exist, and the revision's own full copy is written.
		// Otherwise the list is written as this transaction sees it.
		if (update) {
			PersistentListChanges changes = Checks.checkStateNotNull(getChanges(list), "no changes found");
			List nestedList = changes.getRevisionList(handler.getRevision());
			handler.writeInteger(nestedList.size());
			for (Object element : nestedList) {
				handler.writeObject(element, list);
			}
		} else {
			handler.writeInteger(sizeInTransaction(list, handler.getTransaction()));
			Iterator iterator = iteratorInTransaction(list, handler.getTransaction());
			while (iterator.hasNext()) {
				try {
					handler.writeObject(iterator.next(), list);
				} catch (IOException e) {
					throw checked(e);
				}
			}
		}
	}

	@Override
	public void apply(AbstractPersistentList list, ReadLogHandler handler, boolean update) throws IOException {
		// The update flag is not read, because both modes carry a count and the full element
		// sequence. The elements are therefore rebuilt from scratch at positions 0 to count minus
		// one.
		int elementCount = handler.readInteger();
		list.initElements(elementCount);

		int index = 0;
		while (index < elementCount) {
			try {
				loadElement(list, handler, index);
			} catch (IOException e) {
				throw checked(e);
			}

			index++;
		}
	}
	
	@Override
	protected void writeToDatabaseFinished(AbstractPersistentList list) {
		// Only array-backed lists carry spare capacity that can be trimmed once the changes have
		// been written.
		if (list instanceof PersistentArrayList) {
			((PersistentArrayList)list).trimCapacity();
		}
	}

	<E> E getInTransaction(AbstractPersistentList<E> list, int index, Transaction txn) {
		PersistentListChanges changes = getChanges(list);
		if (changes == null) {
			return list.elementAt(index);
		}

		// floorRevisionList picks the newest copy that is not newer than the transaction. With
		// copies at revisions 3 and 7, a transaction at revision 5 reads revision 3's list.
		List nestedList = changes.floorRevisionList(txn.getRevision());
		return nestedList != null ? (E) nestedList.get(index) : list.elementAt(index);
	}

	<E> void insertInTransaction(AbstractPersistentList<E> list, int index, E element, Transaction txn) {
		// A list created in this transaction is changed in place, with no revision copy and no
		// lock registration.
		if (txn.isNewObject(list)) {
			list.addElement(index, element);
		} else {
			PersistentListChanges changes = getOrCreateChanges(list, txn);
			changes.addToRevision(txn.getRevision(), index, element, list);
			
			txn.checkLockAndRegisterChange(list, true);
		}
	}

	<E> E setInTransaction(AbstractPersistentList<E> list, int index, E element, Transaction txn) {
		if (txn.isNewObject(list)) {
			return list.setElement(index, element);
		}

		PersistentListChanges changes = getOrCreateChanges(list, txn);
		// The previous element is read before the copy is changed, so the caller gets back the
		// value being replaced.
		Object previous = getInTransaction(list, index, txn);
		changes.setInRevision(txn.getRevision(), index, element, list);
		
		txn.checkLockAndRegisterChange(list, true);

		return (E) previous;
	}

	<E> E removeAtInTransaction(AbstractPersistentList<E> list, int index, Transaction txn) {
		if (txn.isNewObject(list)) {
			return list.removeElement(index);
		}

		PersistentListChanges changes = getOrCreateChanges(list, txn);
		Object previous = getInTransaction(list, index, txn);
		changes.removeFromRevision(txn.getRevision(), index, list);
		
		txn.checkLockAndRegisterChange(list, true);

		return (E) previous;
	}

	int sizeInTransaction(AbstractPersistentList list, Transaction txn) {
		PersistentListChanges changes = getChanges(list);
		if (changes == null) {
			return list.elementCount();
		}

		List nestedList = changes.floorRevisionList(txn.getRevision());
		return nestedList != null ? nestedList.size() : list.elementCount();
	}

	<E> Iterator<E> iteratorInTransaction(AbstractPersistentList<E> list, Transaction txn) {
		if (txn.isNewObject(list)) {
			return list.elementIterator();
		}

		PersistentListChanges changes = getChanges(list);
		List nestedList = changes != null ? changes.floorRevisionList(txn.getRevision()) : null;
		Iterator data = nestedList != null ? nestedList.iterator() : list.elementIterator();
		// When this revision already has its own copy, removals can go through that copy's
		// iterator. Otherwise they must go through removeAtInTransaction, which creates the copy.
		boolean hasOwnChanges = changes != null && changes.hasRevision(txn.getRevision());
		return new ListChangeIterator(list, data, txn, hasOwnChanges);
	}

	<E> void clearList(AbstractPersistentList<E> list, Transaction txn) {
		if (txn.isNewObject(list)) {
			list.clearElements();
		} else {
			PersistentListChanges changes = getOrCreateChanges(list, txn);
			changes.clearRevision(txn.getRevision(), list);
			
			txn.checkLockAndRegisterChange(list, true);
		}
	}

	@NotNull
	PersistentListChanges getOrCreateChanges(AbstractPersistentList list, Transaction txn) {
		PersistentListChanges changes = getChanges(list);
		if (changes == null) {
			changes = createChanges(list);
			putChanges(list, changes, txn);
		}

		return changes;
	}

	@NotNull
	protected abstract PersistentListChanges createChanges(AbstractPersistentList list);

	/**
	 * A reference tag is followed by an object id. If that object is not loaded yet, a
	 * ListPendingLoader holds the slot at index and is registered so it can put the object there
	 * later.
	 */
	private void loadElement(AbstractPersistentList list, ReadLogHandler handler, Integer index) throws IOException {
		byte tag = handler.readMetaTag();
		if (SerializeMetaData.isReference(tag)) {
			int id = handler.readInteger();
			PersistentObject object = handler.getLoadContext().getObject(id, true);
			if (object != null) {
				SingleReferencedPersistentObject.addOwnerInformationIfNecessary(object, list);
				list.addElement(index, object);
			} else {
				ObjectLoader loader = new ListPendingLoader(list);
				list.addElement(index, loader);
				handler.getLoadContext().addPendingReference(id, loader);
			}
		} else {
			list.addElement(index, handler.readPrimitive(tag));
		}
	}

	private static IOException checked(IOException exception) {
		return exception;
	}

	/**
	 * Wraps the data iterator so that remove() is routed into the transaction's revision copy.
	 * cursor tracks the current element's index in that copy.
	 */
	private class ListChangeIterator<E> implements Iterator<E> {

		private final Iterator<E> delegate;
		private final AbstractPersistentList<E> list;
		private final Transaction transaction;
		private final boolean hasOwnChanges;

		private int cursor = -1;
		private boolean canRemove = false;

		private ListChangeIterator(AbstractPersistentList<E> list, Iterator<E> data, Transaction txn, boolean hasOwnChanges) {
			this.list = list;
			this.delegate = data;
			this.transaction = txn;
			this.hasOwnChanges = hasOwnChanges;
		}

		@Override
		public boolean hasNext() {
			return delegate.hasNext();
		}

		@Override
		public E next() {
			E next = delegate.next();
			cursor++;

			canRemove = true;

			return next;
		}

		@Override
		public void remove() {
			if (!canRemove) {
				throw new RuntimeException("remove() can only be called once per call to next(). Did you call next()?");
			}

			if (hasOwnChanges) {
				delegate.remove();
			} else {
				// The delegate still walks the uncopied data, so after a removal from the copy the
				// cursor steps back to keep indexes aligned. Over [a, b, c], removing a at index 0
				// leaves the copy [b, c], and the next element b gets cursor 0 again.
				removeAtInTransaction(list, cursor--, transaction);
			}
			
			canRemove = false;
		}
	}

	/**
	 * Placeholder stored in a list slot while the object it refers to is still unloaded.
	 */
	private static final class ListPendingLoader extends ObjectLoader {
		private final AbstractPersistentList list;

		ListPendingLoader(AbstractPersistentList list) {
			this.list = list;
		}

		@Override
		public void doLoad(Object object) {
			// Each placeholder is its own instance, so a scan by identity finds exactly the slot
			// it occupies and replaces only that slot.
			ListIterator iterator = list.elementListIterator();
			while (iterator.hasNext()) {
				if (iterator.next() == this) {
					iterator.set(object);
					break;
				}
			}
		}

		@Override
		public PersistentObject getOwner() {
			return list;
		}

		@Override
		public boolean pendingReferencesAllowed() {
			return true;
		}
	}

}
