package ln.imdb;

/**
 * Callers learn of a block only through the thrown DatabaseException, never through a return
 * value.
 */
public interface BlockManager {

    /**
     * Checks whether the server is blocked. Throws {@link DatabaseException} if it is.
     */
    void checkServerBlocked() throws DatabaseException;
}
