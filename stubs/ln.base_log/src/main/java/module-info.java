/**
 * Stand-in for the maker's unpublished base library ln.base_log: only what ln.imdb calls.
 */
module ln.base_log {
    requires transitive ln.base_data;

    exports ln.base_log;
    exports ln.base_log.execute;
}
