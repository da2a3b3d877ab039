/*
 * Base for computables whose entry size differs per value.
 */
package ln.imdb.caching;

public abstract  class VariableEntrySizeComputable<K extends  CacheKey, V> implements Computable<K,V>{
    @Override
    public final long getEntrySizeInByte() {
        return -1;
    }
}
