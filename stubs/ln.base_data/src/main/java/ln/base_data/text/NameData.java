package ln.base_data.text;

/**
 * Stand-in for the base library's NameData: the supertype of Name. ln.imdb uses no member of it.
 */
public interface NameData {
}
