package ln.base_data;

import ln.base_data.locale.DataFormatContext;

/**
 * Stand-in for the base library's SortableData: values with an order that may depend on the locale.
 */
public interface SortableData {

    /**
     * Compares with a value of the same class, in the order of the given context.
     */
    int compareTo(SortableData other, DataFormatContext ctx);
}
