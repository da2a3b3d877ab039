package ln.imdb;

/**
 * Only incrementAndGetLastID advances the ID; getLastID only reads it.
 */
public interface UniqueIdService {
  /**
   * Increments the last ID and returns it.
   *
   * @return The incremented ID's value
   */
  int incrementAndGetLastID();

  /**
   * Returns the last ID's value.
   *
   * @return The current ID's value
   */
  int getLastID();
}
