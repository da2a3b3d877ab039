package ln.imdb;

/**
 * Access to an IMDB.
 * <p/>
 * Because the IMDB cannot be accessed directly,
 * internal methods may be called in an execute method.
 */
public interface IMDBAccess {
    /**
     * execute the access
     */
    void execute();
}
