/*
 * Base for read accesses, with factories that wrap a Callable or an Executable into an anonymous
 * subclass carrying the given name.
 */
package ln.imdb;

import java.util.concurrent.Callable;

public abstract class ReadAccess extends DatabaseAccess {

    public static ReadAccess createReadAccess(String name, Callable callable) {
        return new ReadAccess(name) {
            @Override
            protected void execute() throws Exception {
                // The Callable's return value becomes the access result through setResult; any
                // exception it throws propagates out of execute.
                setResult(callable.call());
            }
        };
    }

    public static ReadAccess createReadAccess(String name, Executable executable) {
        return new ReadAccess(name) {
            @Override
            protected void execute() throws Exception {
                // This variant sets no result.
                executable.execute();
            }
        };
    }

    protected ReadAccess(String name) {
        super(name);
    }

}
