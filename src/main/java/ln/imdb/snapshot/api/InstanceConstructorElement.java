/*
 * Shared marker object; the private constructor leaves INSTANCE as its only value.
 */
package ln.imdb.snapshot.api;

public final class InstanceConstructorElement {

    private InstanceConstructorElement() {
    }

    public static final InstanceConstructorElement INSTANCE = new InstanceConstructorElement();

}
