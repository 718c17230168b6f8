package kr.co.sytarel.sma.ext;

import android.util.Log;

/**
 * Calls the callback on a background thread, first after delay plus one repeatTick, then every
 * repeatTick ms, until stopTimer.
 */
public class TimerHelper {

    public interface ITimerCallback {
        void onEventOccurred();
    }

    private static final String TAG = "TimerHelper";
    private boolean timerStop = false;
    private Thread timerThread = null;
    private long startTimerTime = 0;
    private long timerOffsetTime = 0;
    private long timerStartDelay = 0;
    private long timerRepeatTick = 0;

    private String timerName;

    private ITimerCallback timerCallback;

    public TimerHelper(String name, ITimerCallback callback) {
        timerName = name;
        timerCallback = callback;
    }

    /**
     * The callback runs on the timer thread, not on the caller's thread.
     */
    public void runInfinity(long delay, long repeatTick) {
        timerStartDelay = delay;
        timerRepeatTick = repeatTick;

        // offset 을 timer 가 시작된 현재 시각으로 polling 한다.
        timerOffsetTime = startTimerTime = System.currentTimeMillis();
        timerStop = false;

        timerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (!timerStop) {
                        // offest 시간과 현재 시각 차이를 계산하여, 실제 처리할 interval 을 도출한다.
                        long now = System.currentTimeMillis();

                        if ((timerOffsetTime + timerStartDelay) > now) {
                            // start-delay 전에는 내부 offest 를 변경 안 함.
                            Thread.sleep(20);
                        } else {
                            // Sleeps until the next target time computed from the offset, so time
                            // spent in the callback does not add up. Example: delay 1000, tick
                            // 500, started at 0 gives events at 1500, 2000, 2500. A late tick
                            // fires at once.
                            Thread.sleep(Math.max(0L, timerOffsetTime + timerStartDelay + timerRepeatTick - now));
                            Log.d(TAG, timerName + " event occurred " + (System.currentTimeMillis() - startTimerTime));
                            if (timerCallback != null)
                                timerCallback.onEventOccurred();

                            // 이벤트 처리 후 offset 에 지연된 시간을 더한다.
                            timerOffsetTime = timerOffsetTime + timerStartDelay + timerRepeatTick;
                            timerStartDelay = 0;    // 최초 한번만 start-delay 를 두기 위한 실행.
                        }
                    }
                } catch (InterruptedException e) {
                    // Thread interrupted. Ignore.
                }
            }
        });

        timerThread.start();
    }

    public void stopTimer() {
        timerStop = true;

        if (timerThread != null) {
            // The interrupt wakes a sleeping loop, and the InterruptedException ends the thread.
            timerThread.interrupt();
            timerThread = null;
        }
    }
}
