package ln.base_lang;

import java.util.ServiceLoader;
import java.util.function.Supplier;

/**
 * Stand-in for the base library's service lookup. The caller hands in its own ServiceLoader, because
 * only the caller's module declares that it uses the service.
 */
public final class VM {

    private VM() {
    }

    /**
     * Returns the first provider the loader finds.
     *
     * @throws IllegalStateException if there is none
     */
    public static <S> S getServiceThrowError(Class<S> type, Supplier<ServiceLoader<S>> loader) {
        return loader.get().findFirst()
                .orElseThrow(() -> new IllegalStateException("no provider for service " + type.getName()));
    }
}
