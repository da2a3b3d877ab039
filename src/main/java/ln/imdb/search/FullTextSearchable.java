package ln.imdb.search;

import java.util.List;
import java.util.Map;

import ln.base_data.Data;

public interface FullTextSearchable {

    void fillIndexable(List<LNField> fields);

    LNField getUniqueField();

    Map<String, Data> getFacets();
}
