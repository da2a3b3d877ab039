package ln.base_data.exception;

import ln.base_data.Data;
import ln.base_data.locale.DisplayDataFormatContextManager;

/**
 * Stand-in for the base library's LNRuntimeException: an unchecked exception with a Data message.
 */
public class LNRuntimeException extends RuntimeException implements LNException {

    private final Data<?> message;

    public LNRuntimeException(Data<?> message) {
        this.message = message;
    }

    @Override
    public Data<?> getMessageData() {
        return message;
    }

    /**
     * Returns getMessageData() formatted for display.
     */
    @Override
    public String getMessage() {
        return DisplayDataFormatContextManager.toDisplayString(getMessageData());
    }
}
