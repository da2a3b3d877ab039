package ln.imdb.search;

import ln.base_data.Data;

import org.jetbrains.annotations.NotNull;

public interface FullTextSearchResult {

    String getFieldValue(String name);

    float getScore();

    @NotNull Data getSnippet();

    void setSnippet(@NotNull Data snippet);

    boolean shouldHighlight();

    String getField();
}
