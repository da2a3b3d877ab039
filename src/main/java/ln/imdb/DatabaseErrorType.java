/*
 * Enumerates database error kinds; its single constant marks a database that is not loaded.
 */
package ln.imdb;

public enum DatabaseErrorType {
    DATABSE_NOT_LOADED
}
