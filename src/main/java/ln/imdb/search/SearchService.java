package ln.imdb.search;

import ln.base_data.uri.DirectoryURI;
import ln.base_lang.VMService;

public interface SearchService extends VMService {

    FullTextDatabase getFullTextDatabase(DirectoryURI indexDirectory, DirectoryURI taxonomyDirectory);
}
