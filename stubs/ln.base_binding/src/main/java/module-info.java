/**
 * Stand-in for the maker's unpublished base library ln.base_binding: only what ln.imdb calls.
 */
module ln.base_binding {
    exports ln.base_binding;
    exports ln.base_binding.object;
}
