package com.lucanet.binding.collection.map;

/**
 * Stand-in for the base library's kinds of change announced by {@link W_ObservableMap}.
 */
public enum MapChange {
    WILL_ADD,
    WILL_REPLACE,
    WILL_REMOVE
}
