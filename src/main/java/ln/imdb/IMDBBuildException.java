/*
 * Build failure raised only through static factories, which prefix the message with the phase,
 * legacy or create. The one-argument factories pass a null cause.
 */
package ln.imdb;

public class IMDBBuildException extends Exception {

  private IMDBBuildException(final String pMessage, final Throwable pCause) {
    super(pMessage, pCause);
  }

  public static IMDBBuildException errorOnLegacy(String pMessage) {
    return errorOnLegacy(pMessage, null);
  }

  public static IMDBBuildException errorOnLegacy(String pMessage, final Throwable pCause) {
    return new IMDBBuildException("error on legacy: " + pMessage, pCause);
  }

  public static IMDBBuildException errorOnCreate(String pMessage) {
    return errorOnCreate(pMessage, null);
  }

  public static IMDBBuildException errorOnCreate(String pMessage, final Throwable pCause) {
    return new IMDBBuildException("error on create: " + pMessage, pCause);
  }

}
