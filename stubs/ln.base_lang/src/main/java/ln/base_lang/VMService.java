package ln.base_lang;

/**
 * Stand-in for the base library's marker of services that are looked up through {@link VM}.
 */
public interface VMService {
}
