/*
 * Inner node of a cache tree. Children are keyed by cache part identifier, deeper levels are
 * further navigational parts, and the last level of each path is a ValueCachePart holding values.
 * resolvePart walks an identifier path down from this node and can create missing nodes, while
 * getAllValueCacheParts collects the leaves below for size counts and purging. The children map is
 * concurrent and creation uses putIfAbsent, so two threads building the same path end up sharing
 * one node.
 */
package ln.imdb.caching;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.eclipse.collections.impl.factory.Sets;
import org.eclipse.collections.impl.map.mutable.ConcurrentHashMap;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NavigationalCachePart<K extends CacheKey, V> implements CacheStore<K, V> {

	private final Map<CachePartIdentifier, CacheStore<K, V>> children = new ConcurrentHashMap<>();

	protected void clearAll() {
		this.children.clear();
	}

	/**
	 * Drains the given queue and returns the children of all its parts as the next level down.
	 * Every child is cast to NavigationalCachePart, so this is only for levels above the leaves.
	 */
	protected Queue<NavigationalCachePart<K, V>> getNextLevelNavigationalCacheParts(Queue<NavigationalCachePart<K, V>> level) {
		Queue<NavigationalCachePart<K, V>> nextLevel = new LinkedList<>();
		while (!level.isEmpty()) {
			NavigationalCachePart<K, V> navigationalCachePart = level.poll();
			navigationalCachePart.children.values().forEach(cache -> nextLevel.offer((NavigationalCachePart<K, V>) cache));
		}
		return nextLevel;
	}

	/**
	 * Removes the given identifiers from each queued part's children, dropping whole subtrees, and
	 * leaves the queue empty.
	 */
	protected void clearNavigationalCacheParts(Set<CachePartIdentifier> cachePartIdentifiers, Queue<NavigationalCachePart<K, V>> queue) {
		while (!queue.isEmpty()) {
			final NavigationalCachePart<K, V> next = queue.poll();
			next.children.keySet().removeAll(cachePartIdentifiers);
		}
	}

	CacheStore<K, V> getChild(CachePartIdentifier cachePartIdentifier) {
		return this.children.get(cachePartIdentifier);
	}

	public int getTotalCached() {
		int totalSize = 0;
		for (ValueCachePart<K, V> valueCachePart : this.getAllValueCacheParts()) {
			totalSize += valueCachePart.size();
		}
		return totalSize;
	}

	/**
	 * The flag returned by each leaf's removeEveryOther is fed into the next leaf's call, and the
	 * final one is returned to the caller.
	 */
	boolean purgeParts(boolean last) {
		for (ValueCachePart<K, V> valueCachePart : this.getAllValueCacheParts()) {
			last = valueCachePart.removeEveryOther(last);
		}
		return last;
	}

	@NotNull
	ValueCachePart<K, V> getOrCreateValueCachePart(List<CachePartIdentifier> cachePartIdentifierPath) {
		return resolvePart(cachePartIdentifierPath, true);
	}

	@Nullable
	ValueCachePart<K, V> getValueCachePart(List<CachePartIdentifier> cachePartIdentifierPath) {
		return resolvePart(cachePartIdentifierPath, false);
	}

	public Collection<ValueCachePart<K, V>> getAllValueCacheParts() {
		// Breadth-first walk from this node: navigational parts enqueue their children, and value
		// parts are collected into a set.
		Queue<CacheStore<K, V>> queue = new LinkedList<>();
		Set<ValueCachePart<K, V>> result = Sets.mutable.empty();
		queue.offer(this);
		while (!queue.isEmpty()) {
			CacheStore<K, V> child = queue.poll();
			if (child instanceof ValueCachePart) {
				result.add((ValueCachePart<K, V>) child);
			} else {
				queue.addAll(((NavigationalCachePart<K, V>) child).children.values());
			}
		}
		return result;
	}

	/**
	 * The path must have one identifier per level down to the leaves, and at least one, since the
	 * last step has to land on a ValueCachePart. Example: path [a, b] on an empty node creates a
	 * NavigationalCachePart under a, because more identifiers follow, then a ValueCachePart under
	 * b, which is returned.
	 */
	private ValueCachePart<K, V> resolvePart(final List<CachePartIdentifier> cachePartIdentifierPath, boolean create) {
		CacheStore<K, V> result = this;
		Iterator<CachePartIdentifier> iterator = cachePartIdentifierPath.iterator();
		while (iterator.hasNext()) {
			CachePartIdentifier cachePartIdentifier = iterator.next();
			assert result instanceof NavigationalCachePart :
					"Only the last identifier of cachePartIdentifierPath should return a " +
							"ValueCachePart when calling get() on the cache part!";
			NavigationalCachePart<K, V> navigationalCachePart = (NavigationalCachePart<K, V>) result;
			CacheStore<K, V> existingChild = navigationalCachePart.getChild(cachePartIdentifier);
			if (existingChild != null) {
				result = existingChild;
				continue;
			}
			// Without create, a missing child anywhere on the path gives null.
			if (!create) {
				return null;
			}
			// Inner levels are navigational parts, the last level holds the values.
			CacheStore<K, V> newChild = iterator.hasNext() ? new NavigationalCachePart<>() : new ValueCachePart<>();
			// If another thread inserted first, its node is used and newChild is discarded.
			existingChild = navigationalCachePart.children.putIfAbsent(cachePartIdentifier, newChild);
			result = existingChild == null ? newChild : existingChild;
		}
		assert result instanceof ValueCachePart : "Last element should always be a ValueCachePart, that holds the values";
		return (ValueCachePart<K, V>) result;
	}


}
