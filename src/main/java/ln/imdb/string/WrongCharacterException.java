/*
 * Checked exception for rejected names that can carry extra detail strings, which are appended to
 * the message data when present.
 */
package ln.imdb.string;

import java.util.ArrayList;
import java.util.Collection;

import ln.base_data.Data;
import ln.base_data.exception.LNCheckedException;
import ln.base_data.exception.LNException;
import ln.base_data.other.UITextBlockGlobalBuilder;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

public class WrongCharacterException extends LNCheckedException {

    /**
     * Null unless a details constructor set it; an empty collection behaves like none.
     */
    private Collection<String> details;

    public WrongCharacterException(@NotNull Data messageData) {
        super(messageData);
    }

    public WrongCharacterException(@NotNull Data messageData, Collection<String> details) {
        this(messageData);
        this.details = details;
    }

    /**
     * Wraps the single detail in a new list.
     */
    public WrongCharacterException(@NotNull Data messageData, String details) {
        this(messageData);
        Collection<String> tmp = new ArrayList<>();
        tmp.add(details);
        this.details = tmp;
    }

    public WrongCharacterException(Exception cause) {
        super(LNException.getMessageDataFrom(cause), cause);
    }

    public WrongCharacterException(@NotNull Data messageData, Exception cause) {
        super(messageData, cause);
    }

    /**
     * Carries only the message text and does not attach this exception as a cause.
     */
    public RuntimeException newRuntimeException() {
        return new RuntimeException("WrongCharacterException: " + getMessage());
    }

    /**
     * With details, returns the base message, a space and the collection's toString, e.g. [a, b]
     * for a list.
     */
    @Override
    @NotNull
    public Data getMessageData() {
        if (details == null || details.isEmpty()) {
            return super.getMessageData();
        }
        else {
            UITextBlockGlobalBuilder builder = UITextBlockGlobalBuilder.create();
            builder.append(super.getMessageData());
            if (details != null) {
                builder.appendSpace().append(Text.safeValueOf(details.toString()));
            }
            return builder.toUITextBlock();
        }
    }
}
