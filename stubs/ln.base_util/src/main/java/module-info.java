/**
 * Stand-in for the maker's unpublished base library ln.base_util: only what ln.imdb calls.
 */
module ln.base_util {
    exports ln.base_util;
}
