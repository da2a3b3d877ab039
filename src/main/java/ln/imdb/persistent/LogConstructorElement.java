/*
 * Pairs a fixed imdb name with a mutable LNID, which stays 0 until setLnID; persistent objects can
 * be constructed from it.
 */
package ln.imdb.persistent;

import ln.base_data.text.Name;

public final class LogConstructorElement {

    private final Name imdbName;
    private int lnID;

    public LogConstructorElement(Name pImdbName) {
        imdbName = pImdbName;
    }

    public Name getImdbName() {
        return imdbName;
    }

    public int getLNID() {
        return lnID;
    }

    public void setLnID(int pLnID) {
        lnID = pLnID;
    }
}
