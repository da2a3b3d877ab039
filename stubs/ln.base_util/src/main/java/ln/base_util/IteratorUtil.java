package ln.base_util;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Stand-in for the base library's iterator helpers. All iterators here are lazy: they pull from
 * their sources only as far as hasNext/next need.
 */
public final class IteratorUtil {

    private IteratorUtil() {
    }

    public static <T> Iterator<T> getEmptyIterator() {
        return Collections.emptyIterator();
    }

    /**
     * Yields the elements of source that accept lets through.
     */
    public static <T> Iterator<T> getFilterIterator(Iterator<T> source, Predicate<? super T> accept) {
        return new FilterIterator<T>(source) {
            @Override
            public boolean accept(T element) {
                return accept.test(element);
            }
        };
    }

    /**
     * Yields the mapped elements of source, leaving out those that map to null. Closing the result
     * closes source.
     */
    public static <S, T> ClosableIterator<T> getClosableTypeFilterIterator(ClosableIterator<S> source,
                                                                           Function<? super S, ? extends T> mapper) {
        return new ClosableIterator<T>() {
            private T pending;

            @Override
            public boolean hasNext() {
                while (pending == null && source.hasNext()) {
                    pending = mapper.apply(source.next());
                }
                return pending != null;
            }

            @Override
            public T next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                T result = pending;
                pending = null;
                return result;
            }

            @Override
            public void close() {
                source.close();
            }
        };
    }

    /**
     * Adds all remaining elements to target and returns it.
     */
    public static <E> List<E> buildList(Iterator<E> iterator, List<E> target) {
        iterator.forEachRemaining(target::add);
        return target;
    }

    /**
     * Adds all remaining elements to target and returns it.
     */
    public static <E> Set<E> buildSet(Iterator<E> iterator, Set<E> target) {
        iterator.forEachRemaining(target::add);
        return target;
    }

    /**
     * An iterator that holds resources until it is closed.
     */
    public interface ClosableIterator<T> extends Iterator<T>, AutoCloseable {

        @Override
        void close();
    }

    /**
     * Yields the elements of a source iterator for which {@link #accept} is true.
     */
    public abstract static class FilterIterator<T> implements Iterator<T> {

        private final Iterator<T> source;
        private T pending;
        private boolean hasPending;

        public FilterIterator(Iterator<T> source) {
            this.source = source;
        }

        public abstract boolean accept(T element);

        @Override
        public boolean hasNext() {
            while (!hasPending && source.hasNext()) {
                T element = source.next();
                if (accept(element)) {
                    pending = element;
                    hasPending = true;
                }
            }
            return hasPending;
        }

        @Override
        public T next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            T result = pending;
            pending = null;
            hasPending = false;
            return result;
        }
    }

    /**
     * Flattens an iterator over iterables (collections, index nodes) into their elements.
     */
    public static class WrapperIterator<T> implements Iterator<T> {

        private final Iterator<? extends Iterable<? extends T>> outer;
        private Iterator<? extends T> current = Collections.emptyIterator();

        public WrapperIterator(Iterator<? extends Iterable<? extends T>> outer) {
            this.outer = outer;
        }

        @Override
        public boolean hasNext() {
            while (!current.hasNext() && outer.hasNext()) {
                current = outer.next().iterator();
            }
            return current.hasNext();
        }

        @Override
        public T next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            return current.next();
        }
    }

    /**
     * Concatenation: yields all elements of each added iterator in turn.
     */
    public static class MultipleIterator<T> implements Iterator<T> {

        private final Deque<Iterator<? extends T>> iterators = new ArrayDeque<>();

        public MultipleIterator() {
        }

        @SafeVarargs
        public MultipleIterator(Iterator<? extends T>... iterators) {
            for (Iterator<? extends T> iterator : iterators) {
                addIterator(iterator);
            }
        }

        /**
         * Appends an iterator; its elements come after those of the iterators added before.
         */
        public void addIterator(Iterator<? extends T> iterator) {
            iterators.addLast(iterator);
        }

        @Override
        public boolean hasNext() {
            while (!iterators.isEmpty()) {
                if (iterators.peekFirst().hasNext()) {
                    return true;
                }
                iterators.removeFirst();
            }
            return false;
        }

        @Override
        public T next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            return iterators.peekFirst().next();
        }
    }
}
