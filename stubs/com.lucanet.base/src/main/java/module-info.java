/**
 * Stand-in for the maker's unpublished base library com.lucanet.base: only what ln.imdb calls.
 * Open, because ln.base_reflection reads private fields such as "listener" of its objects.
 */
open module com.lucanet.base {
    exports com.lucanet.base.collection;
    exports com.lucanet.base.collection.iterate;
    exports com.lucanet.base.collection.iterate.underthehood;
    exports com.lucanet.base.collection.list;
    exports com.lucanet.base.collection.map;
    exports com.lucanet.base.collection.set;
    exports com.lucanet.base.crypto;
    exports com.lucanet.base.io;
    exports com.lucanet.base.io.bytes;
    exports com.lucanet.base.io.encrypted;
    exports com.lucanet.base.io.entry;
    exports com.lucanet.base.io.ram;
    exports com.lucanet.base.io.sequence;
    exports com.lucanet.base.io.sugar;
    exports com.lucanet.base.sugar;
    exports com.lucanet.binding.collection.list;
    exports com.lucanet.binding.collection.map;
    exports com.lucanet.binding.collection.set;
}
