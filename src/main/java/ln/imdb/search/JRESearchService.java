package ln.imdb.search;

import ln.base_data.uri.DirectoryURI;

public class JRESearchService implements SearchService {

    @Override
    public FullTextDatabase getFullTextDatabase(DirectoryURI indexDirectory, DirectoryURI taxonomyDirectory) {
        return new LuceneFullTextDatabase(indexDirectory, taxonomyDirectory);
    }

}
