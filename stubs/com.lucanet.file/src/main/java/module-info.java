/**
 * Stand-in for the maker's unpublished base library com.lucanet.file: only what ln.imdb calls.
 */
module com.lucanet.file {
    requires transitive com.lucanet.base;

    exports com.lucanet.file;
}
