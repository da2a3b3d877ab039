/*
 * Loads classes by name; DEFAULT simply uses Class.forName.
 */
package ln.imdb;

public interface ClassLoaderDelegate {

    Class loadClass(String className) throws ClassNotFoundException;

    ClassLoaderDelegate DEFAULT = Class::forName;
}
