package ln.imdb;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This <tt>Annotation</tt> is used to mark classes that are subclasses of {@link ln.imdb.persistent.PersistentObject} from within the IMdb.
 *
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.CLASS)
public @interface Persistent {
}
