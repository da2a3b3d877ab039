package ln.base_data.other;

import ln.base_data.Data;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.locale.DisplayDataFormatContextManager;

/**
 * Stand-in for the base library's UITextBlockGlobalBuilder: joins the display strings of values into one
 * UITextBlock.
 */
public final class UITextBlockGlobalBuilder {

    private final StringBuilder text = new StringBuilder();

    private UITextBlockGlobalBuilder() {
    }

    public static UITextBlockGlobalBuilder create() {
        return new UITextBlockGlobalBuilder();
    }

    public UITextBlockGlobalBuilder append(Data<?> d) {
        text.append(DisplayDataFormatContextManager.toDisplayString(d));
        return this;
    }

    public UITextBlockGlobalBuilder appendSpace() {
        text.append(' ');
        return this;
    }

    public UITextBlock toUITextBlock() {
        // A pattern without parameters builds to itself.
        return (UITextBlock) UITextBlock.textDE(text.toString()).build();
    }
}
