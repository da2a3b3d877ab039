/*
 * Immutable holder of the non-null reason a block is in force; toString renders that reason
 * through the display-data formatter instead of returning the data object's own text.
 */
package ln.imdb;

import ln.base_data.Data;
import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.NotNull;

public class BlockState {

    private final @NotNull Data reason;

    public BlockState(@NotNull Data reason) {
        this.reason = reason;
    }

    public @NotNull Data getReason() {
        return reason;
    }

    @Override
    public String toString() {
        return DisplayDataFormatContextManager.toDisplayString(reason);
    }
}
