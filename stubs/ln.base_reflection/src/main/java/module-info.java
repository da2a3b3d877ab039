/**
 * Stand-in for the maker's unpublished base library ln.base_reflection: only what ln.imdb calls.
 */
module ln.base_reflection {
    exports ln.base_reflection;
}
