package ln.base_lang;

/**
 * Stand-in for the base library's interface of errors that carry a code.
 */
public interface ErrorCodeOwner {

    String getErrorCode();
}
