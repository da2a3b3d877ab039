/*
 * Finds the persistent objects that reference a given object and keeps them for reporting.
 * calculate detaches the thread's current transaction and walks every persistent object of the
 * module. It scans each object's members for the target, then compacts the result and re-attaches
 * the transaction even when the walk throws.
 */
package ln.imdb.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import ln.imdb.DatabaseException;
import ln.imdb.DatabaseIteratorCallback;
import ln.imdb.ModuleIMDB;
import ln.imdb.persistent.PersistentObject;
import ln.imdb.txn.Transaction;

/**
 * class to store information about usages of a {@link ln.imdb.persistent.PersistentObject}
 */
public class Usages {

	private final Object target;
	private List<PersistentObject<?>> usages = new LinkedList<>();

	/**
	 * calculate usages by iterating over all persistent objects.
	 */
	public static Usages calculate(final ModuleIMDB imdb, final PersistentObject<?> object) throws DatabaseException {
		final Transaction suspendedTransaction = Transaction.current();
		// The detached transaction must stay in this local variable so the finally block can
		// register it again.
		Transaction.deRegisterFromThread(suspendedTransaction);

		final Usages usages = new Usages(object);

		try {
			imdb.iteratePersistentObjects(DatabaseIteratorCallback.create("calculate usages", (existingObject) -> {
				Iterator<?> iter = existingObject._ln_getMemberIterator(Transaction.current(), false);
				while (iter.hasNext()) {
					// Matching uses object.equals, and an object that holds the target in two
					// members is added twice.
					if (object.equals(iter.next())) {
						usages.addUsage(existingObject);
					}
				}
			}));

			// Copying into an ArrayList after all adds replaces the per-node LinkedList storage
			// with a compact array. addUsage still works afterwards.
			usages.optimizeMemory();
		} finally {
			Transaction.registerToThread(suspendedTransaction);
		}
		return usages;
	}

	public Usages(final Object target) {
		this.target = target;
	}

	public void addUsage(final PersistentObject<?> object){
		usages.add(object);
	}

    public void optimizeMemory(){
        usages = new ArrayList<>(usages);
    }

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("Usages of ");
		sb.append(target.getClass().getSimpleName());
		if (target instanceof PersistentObject) {
			sb.append("[").append(((PersistentObject<?>)target)._ln_getLNID()).append("] ").append(target);
		}
		sb.append(" (total=").append(usages.size()).append("):\n");
		Iterator<PersistentObject<?>> iterator = usages.iterator();
		while(iterator.hasNext()) {
			final PersistentObject<?> object = iterator.next();

			sb.append(object.getClass().getSimpleName()).append("[").append(object._ln_getLNID()).append("] ").append(object);
			// Separators go only between entries, so the output has no trailing line break.
			if (iterator.hasNext()) {
				sb.append("\n");
			}
		}
		return sb.toString();
	}

	public Iterator<PersistentObject<?>> getUsages() {
		return usages.iterator();
	}
}
