/*
 * Immutable wrapper, so LongDateTypeAdapter can give the time its own JSON form.
 */
package kr.co.sytarel.sma.vo.type;

/**
 * A point in time in epoch milliseconds.
 */
public class LongDate {
  private long time;
  public LongDate(long _time) {
    time = _time;
  }
  public long getTime() {
    return time;
  }
} //class
