/**
 * Stand-in for the maker's unpublished base library ln.base_concurrency: only what ln.imdb calls.
 */
module ln.base_concurrency {
    exports ln.base_concurrency;
}
