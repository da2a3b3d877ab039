package ln.imdb.caching;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.collections.impl.factory.Maps;
import org.jetbrains.annotations.Nullable;

/**
 * A class that allows to clear parts of the cache instead of clearing the whole cache.
 * Use {@link CacheClearing#clearAll()} if you want to clear the whole cache, otherwise
 * construct a CacheClearing object with the dimensions' parts of the cache you want to clear.
 */
public class CacheClearing {

	private Map<CachePartDimension, DimensionClearing> partsByDimension = Maps.mutable.empty();

	/**
	 * Single shared instance; merge and isClearAll test it by identity, so clear-all must come
	 * from clearAll().
	 */
	private static CacheClearing CLEAR_ALL = new CacheClearing() {

		@Override
		public boolean contains(final List<? extends CachePartIdentifier> cachePartIdentifierPath) {
			return true;
		}

		@Nullable
		@Override
		public Set getCachePartIdentifiers(CachePartDimension dimension) {
			// Lists no dimensions, so every dimension yields an empty set.
			return Collections.emptySet();
		}

		@Override
		public String toString() {
			return "CLEAR ALL";
		}
	};

	public CacheClearing() {}

	public <E extends CachePartIdentifier, T extends CachePartDimension<E>>
	CacheClearing(final T dimension, final Collection<E> cachePartIdentifiers) {
		this.partsByDimension.put(dimension, new DimensionClearing<>(dimension, cachePartIdentifiers));
	}

	public static CacheClearing clearAll() {
		return CLEAR_ALL;
	}

	public <E extends CachePartIdentifier, T extends CachePartDimension<E>>
	Set<E> getCachePartIdentifiers(T dimension) {
		return this.partsByDimension.get(dimension).getIdentifiers();
	}

	/**
	 * Changes and returns this; a null other leaves it unchanged. Identifiers of a dimension
	 * present in both are merged, other dimensions are added.
	 */
	CacheClearing merge(final CacheClearing other) {
		// As soon as someone wants to clear the complete cache, all other clearing requests are irrelevant.
		if (other == CLEAR_ALL || this == CLEAR_ALL) {
			return clearAll();
		}

		if (other != null) {
			for (Map.Entry<CachePartDimension, DimensionClearing> entry : other.partsByDimension.entrySet()) {
				final CachePartDimension key = entry.getKey();
				final DimensionClearing thisClearing = this.partsByDimension.get(key);
				if (thisClearing == null) {
					this.partsByDimension.put(key, new DimensionClearing<>(key, entry.getValue().getIdentifiers()));
				} else {
					thisClearing.merge(entry.getValue());
				}
			}
		}
		return this;
	}

	/**
	 * True if any dimension lists any identifier of the path; a clearing without dimensions
	 * matches nothing.
	 */
	boolean contains(final List<? extends CachePartIdentifier> cachePartIdentifierPath) {
		for (DimensionClearing dimensionClearing : this.partsByDimension.values()) {
			if (dimensionClearing.containsAny(cachePartIdentifierPath)) {
				return true;
			}
		}
		return false;
	}

	public boolean isClearAll() {
		return this == CLEAR_ALL;
	}

	Set<CachePartDimension> getDimensions() {
		// Live view of the map's keys.
		return this.partsByDimension.keySet();
	}


}
