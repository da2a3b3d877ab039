package ln.base_util;

import java.util.StringTokenizer;

/**
 * Stand-in for the base library's tokenizer. Like {@link StringTokenizer}, every character of
 * the delimiter string separates tokens and empty tokens are skipped.
 */
public class LNStringTokenizer {

    private final String text;
    private final String delimiters;

    public LNStringTokenizer(String text, String delimiters) {
        this.text = text;
        this.delimiters = delimiters;
    }

    public String[] getTokens() {
        StringTokenizer tokenizer = new StringTokenizer(text, delimiters);
        String[] tokens = new String[tokenizer.countTokens()];
        for (int i = 0; i < tokens.length; i++) {
            tokens[i] = tokenizer.nextToken();
        }
        return tokens;
    }
}
