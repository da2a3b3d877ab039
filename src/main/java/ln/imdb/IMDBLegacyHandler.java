/*
 * Single-method callback that receives a Snapshot for legacy handling.
 */
package ln.imdb;

import ln.imdb.snapshot.api.Snapshot;

public interface IMDBLegacyHandler {
  void handleLegacy(Snapshot pSnapshot);
}
