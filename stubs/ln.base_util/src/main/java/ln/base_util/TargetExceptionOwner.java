package ln.base_util;

/**
 * Stand-in for the base library's interface of exceptions that wrap the exception that really
 * went wrong.
 */
public interface TargetExceptionOwner {

    Throwable getTargetException();
}
