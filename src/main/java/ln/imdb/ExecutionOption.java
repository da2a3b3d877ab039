/*
 * Plain enum of three execution options with no data or behaviour.
 */
package ln.imdb;

public enum ExecutionOption {
  CANCEL,
  WAITING,
  ABORT,
}
