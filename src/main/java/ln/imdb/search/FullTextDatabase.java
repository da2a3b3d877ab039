package ln.imdb.search;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.text.Text;

import org.jetbrains.annotations.Nullable;

public interface FullTextDatabase {

    void add(List<LNField> fields, Map<String, Data> additionalFacetDimensions) throws IOException;

    void remove(LNField uniqueField) throws IOException;

    List<FullTextSearchResult> search(
            @Nullable String searchText,
            String defaultSearchField,
            Map<String, List<Data>> facetValues,
            boolean highlight,
            int scoreBoost)
            throws IOException, SearchException;

    void openForWriting() throws IOException;

    void commit() throws IOException;

    void closeWriter() throws IOException;

    String getHighlightedFragment(String searchText, String text, String defaultSearchField) throws SearchException, IOException;

    Map<Text, Integer> getFacetValues(String... dimensions) throws IOException;

}
