package ln.imdb.search;

import ln.base_data.exception.LNCheckedException;
import ln.base_data.exception.LNException;

/**
 * Search Level Exception
 */
public class SearchException extends LNCheckedException {

    public SearchException(Exception e) {
        super(LNException.getMessageDataFrom(e), e);
    }
}
