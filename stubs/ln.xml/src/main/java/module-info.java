/**
 * Stand-in for the maker's unpublished base library ln.xml: only what ln.imdb calls.
 */
module ln.xml {
    requires java.xml;

    exports ln.xml;
}
