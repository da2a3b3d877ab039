package ln.base_encode;

/**
 * Stand-in for the base library's DecodingException: a string could not be decoded into a value.
 */
public class DecodingException extends Exception {

    public DecodingException(String message) {
        super(message);
    }
}
