/*
 * Checks TimerHelper on the real clock and real threads. The callback records each event's time
 * and thread, and the test polls for up to 5 s until three events arrive. It then stops the timer
 * and waits 400 ms to show that no more events come.
 */
package kr.co.sytarel.sma.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimerHelperTest {
  @Test
  public void callsBackAfterTheDelayThenEveryTickUntilStopped() throws InterruptedException {
    final List<Long> events = new CopyOnWriteArrayList<>();
    final List<Thread> threads = new CopyOnWriteArrayList<>();
    TimerHelper timer = new TimerHelper("test", new TimerHelper.ITimerCallback() {
      @Override
      public void onEventOccurred() {
        events.add(System.currentTimeMillis());
        threads.add(Thread.currentThread());
      }
    });
    long start = System.currentTimeMillis();
    timer.runInfinity(200, 300);
    while (events.size() < 3 && System.currentTimeMillis() - start < 5000) Thread.sleep(10);
    timer.stopTimer();
    int count = events.size();
    Thread.sleep(400);

    assertEquals(count, events.size());
    assertTrue(count >= 3);
    // With runInfinity(200, 300), the first event comes at least 500 ms after start and the third
    // at least 1100 ms after start, that is 500 plus two 300 ms steps.
    assertTrue(events.get(0) - start >= 500);
    assertTrue(events.get(2) - start >= 1100);
    assertNotSame(Thread.currentThread(), threads.get(0));
  }
}
