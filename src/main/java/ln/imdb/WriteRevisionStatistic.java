/*
 * An immutable pair of a count and a time value; EMPTY holds zero for both.
 */
package ln.imdb;

public final class WriteRevisionStatistic {
  public static final WriteRevisionStatistic EMPTY = new WriteRevisionStatistic(0, 0);

  private final int count;
  private final int time;

  public WriteRevisionStatistic(final int count, final int time) {
    this.count = count;
    this.time = time;
  }

  public int getCount() {
    return count;
  }

  public int getTime() {
    return time;
  }
}
