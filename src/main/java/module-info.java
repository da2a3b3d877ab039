/**
 * Declares the IMDB module and exports its API packages; being open, every package also allows
 * deep reflective access at run time.
 */
open module ln.imdb {

    exports ln.imdb.util;
    exports ln.imdb;
    exports ln.imdb.persistent.collections;
    exports ln.imdb.persistent.maps;
    exports ln.imdb.persistent.indices;
    exports ln.imdb.persistent;
    exports ln.imdb.search;
    exports ln.imdb.veto;
    exports ln.imdb.caching;
    exports ln.imdb.string;
    exports ln.imdb.txn;
    exports ln.imdb.caching.pushoutpolicies;
    exports ln.imdb.module;
    exports ln.imdb.locking;
    exports ln.imdb.serialize;
    exports ln.imdb.snapshot.api;

    // Search and snapshot services are looked up through ServiceLoader, and the module registers
    // its own JRE implementations of both below.
    uses ln.imdb.search.SearchService;
    uses ln.imdb.snapshot.api.SnapshotService;

    provides ln.imdb.snapshot.api.SnapshotService
            with ln.imdb.snapshot.impl.JRESnapshotService;
    provides ln.imdb.search.SearchService
            with ln.imdb.search.JRESearchService;

    requires org.apache.lucene.analysis.common;
    requires org.apache.lucene.highlighter;
    requires org.apache.lucene.queryparser;
    requires org.apache.lucene.core;
    requires org.apache.lucene.facet;

    requires org.eclipse.collections.api;
    requires org.eclipse.collections.impl;
    requires com.lucanet.base;
    requires jdk.unsupported;
    requires com.lucanet.file;
    requires ln.base_concurrency;
    requires ln.base_lang;
    requires ln.base_util;
    requires ln.base_data;
    requires ln.base_log;
    requires ln.base_binding;
    requires ln.base_io_old;
    requires ln.xml;

    requires ln.base_reflection;
    requires annotations;
}
