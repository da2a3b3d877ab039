package com.lucanet.base.collection.list;

/**
 * Stand-in for the base library's builder of immutable lists.
 */
public interface IListBuilder<E> {

    static <E> IListBuilder<E> of() {
        return new ListBuilder<>();
    }

    /**
     * Appends e and returns this builder.
     */
    IListBuilder<E> inject(E e);

    /**
     * Returns an immutable list of the elements appended so far; the builder stays usable.
     */
    IList<E> build();
}
