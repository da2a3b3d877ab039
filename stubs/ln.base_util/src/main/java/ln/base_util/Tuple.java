package ln.base_util;

/**
 * Stand-in for the base library's immutable pair.
 */
public class Tuple<A, B> {

    private final A element1;
    private final B element2;

    public Tuple(A element1, B element2) {
        this.element1 = element1;
        this.element2 = element2;
    }

    public A getElement1() {
        return element1;
    }

    public B getElement2() {
        return element2;
    }
}
