package ln.base_data.exception;

import java.lang.reflect.InvocationTargetException;

import ln.base_data.Data;
import ln.base_data.text.Text;

/**
 * Stand-in for the base library's LNException: an exception whose message is a Data value, plus helpers that
 * get such a message from any throwable.
 */
public interface LNException {

    Data<?> getMessageData();

    /**
     * Returns the message data of an LN exception, else the throwable's message as text, or its class name if
     * it has no message.
     */
    static Data<?> getMessageDataFrom(Throwable t) {
        if (t instanceof LNException) {
            return ((LNException) t).getMessageData();
        }
        String message = t.getMessage();
        return Text.safeValueOf(message != null ? message : t.getClass().getName());
    }

    /**
     * Like getMessageDataFrom, but first unwraps InvocationTargetExceptions to the exception they carry.
     */
    static Data<?> getTargetMessageData(Throwable t) {
        while (t instanceof InvocationTargetException && ((InvocationTargetException) t).getTargetException() != null) {
            t = ((InvocationTargetException) t).getTargetException();
        }
        return getMessageDataFrom(t);
    }
}
