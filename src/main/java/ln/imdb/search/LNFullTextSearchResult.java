package ln.imdb.search;

import ln.base_data.Data;
import ln.base_data.text.Text;

import org.apache.lucene.document.Document;
import org.jetbrains.annotations.NotNull;

public class LNFullTextSearchResult implements FullTextSearchResult {

    private final Document document;
    private final float score;
    private final boolean highlight;
    private final String field;
    private Data snippet = Text.NIL;

    public LNFullTextSearchResult(Document document, float score, boolean highlight, String field) {
        this.document = document;
        this.score = score;
        this.highlight = highlight;
        this.field = field;
    }

    @Override
    public String getFieldValue(String name) {
        return document.get(name);
    }

    @Override
    public float getScore() {
        return score;
    }

    @Override
    public @NotNull Data getSnippet() {
        return snippet;
    }

    @Override
    public void setSnippet(@NotNull Data snippet) {
        this.snippet = snippet;
    }

    @Override
    public boolean shouldHighlight() {
        return highlight;
    }

    @Override
    public String getField() {
        return field;
    }
}
