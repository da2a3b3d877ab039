/**
 * Stand-in for the maker's unpublished base library ln.base_io_old: only what ln.imdb calls.
 */
module ln.base_io_old {
    exports ln.base_io_old;
    exports ln.base_io_old.util.filehandling;
}
