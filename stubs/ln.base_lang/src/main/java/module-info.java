/**
 * Stand-in for the maker's unpublished base library ln.base_lang: only what ln.imdb calls.
 */
module ln.base_lang {
    exports ln.base_lang;
}
