package com.lucanet.binding.collection.list;

/**
 * Stand-in for the base library's kinds of change reported by {@link W_ObservableList}.
 */
public enum ListChange {
    ADDED,
    REMOVED,
    REPLACED
}
