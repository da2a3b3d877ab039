/*
 * Checked exception for timeouts that passes only its message data to the base class.
 */
package ln.imdb;

import ln.base_data.Data;
import ln.base_data.exception.LNCheckedException;

import org.jetbrains.annotations.NotNull;

public class TimeoutException extends LNCheckedException {

    public TimeoutException(@NotNull Data dataText) {
        super(dataText);
    }

}
