/**
 * The library's short example. Its package is exported, so ln.imdb can build the persistent
 * classes when it loads them.
 */
module ln.imdb.example {
    requires ln.imdb;
    requires ln.base_concurrency;
    requires ln.base_data;
    // This module supplies the Password that Example passes to create and open the database.
    requires com.lucanet.base;

    exports ln.imdb.example;
}
