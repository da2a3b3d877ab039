/*
 * Collects the URI identifiers of killing-vetoable objects in a mutable set, so each identifier is
 * stored once and iteration yields URIs, not objects. Adding ignores null objects and null URIs,
 * while contains and remove with an object call getIdentifier on it directly.
 */
package ln.imdb.veto;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import ln.base_data.uri.URI;

import org.eclipse.collections.impl.factory.Sets;

/**
 * IMDB specific Set accepting only {@link KillingVetoable}s and storing only their {@link URI}
 *
 * not thread-safe
 */
public class KillingVetoableSet implements Iterable<URI> {

	private final Set<URI> identifiers = Sets.mutable.empty();

	public KillingVetoableSet() {
		super();
	}

	public void add(final KillingVetoable dep) {
		if(dep != null) {
			identifiers.add(dep.getIdentifier());
		}
	}
	public void add(final URI uri) {
		if(uri != null) {
			identifiers.add(uri);
		}
	}

	public void addAll(final Collection<? extends KillingVetoable> deps) {
		for (final KillingVetoable dep : deps)
			add(dep);
	}

	public void addAll(final Iterator<? extends KillingVetoable> iterator) {
		while (iterator.hasNext()) {
			final KillingVetoable dep = iterator.next();
			add(dep);
		}
	}

	@Override
	public Iterator<URI> iterator() {
		// The iterator walks the live set in no guaranteed order.
		return identifiers.iterator();
	}

	public boolean contains(final KillingVetoable dep) {
		return identifiers.contains(dep.getIdentifier());
	}
	
	public boolean contains(final URI uri) {
		return identifiers.contains(uri);
	}

	public void remove(final KillingVetoable dep) {
		identifiers.remove(dep.getIdentifier());
	}
	
	
	public void remove(final URI uri) {
		identifiers.remove(uri);
	}
}
