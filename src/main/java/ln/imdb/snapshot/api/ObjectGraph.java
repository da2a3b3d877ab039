package ln.imdb.snapshot.api;

/**
 * marks types as part of an object graph.
 */
public @interface ObjectGraph {
}
