/*
 * Runs an Android CountDownTimer in pieces so that paused time does not count toward the total.
 * Each run builds a new CountDownTimer from the time left, pause subtracts the time run so far
 * from it, and resume starts another run from what remains. The running and paused flags decide
 * which calls do anything: pause only acts while a run is going, and resume only acts after a
 * pause. All public calls are synchronized.
 */
package timer;

import android.os.CountDownTimer;
import android.os.SystemClock;

/**
 * A countdown that can be paused and resumed: only the time spent running counts toward
 * millisInFuture. start() begins a full count, pause() keeps the time left, resume() goes on from
 * it, cancel() stops it until the next start().
 */
public class PausableTimer {

    private final long millisInFuture;
    private final long interval;
    /**
     * The time left at the start of the current run. It changes only on start, pause and finish,
     * not on each tick.
     */
    private long remaining;
    private long runStartedAt;
    private boolean running = false;
    private boolean paused = false;
    private CountDownTimer timer;
    private TimerListener listener;

    public PausableTimer(long millisInFuture, long interval) {
        this.millisInFuture = millisInFuture;
        this.interval = interval;
        this.remaining = millisInFuture;
    }

    public void setListener(TimerListener listener) {
        this.listener = listener;
    }

    public synchronized void start() {
        stopCountdown();
        remaining = millisInFuture;
        paused = false;
        run();
    }

    public synchronized void pause() {
        if (running) {
            stopCountdown();
            // Example: 10000 ms left at the last run and 3000 ms since it began leaves 7000.
            // elapsedRealtime keeps running during sleep and is not changed by setting the clock.
            remaining = Math.max(0, remaining - (SystemClock.elapsedRealtime() - runStartedAt));
            paused = true;
        }
    }

    public synchronized void resume() {
        if (paused) {
            paused = false;
            run();
        }
    }

    public synchronized void cancel() {
        stopCountdown();
        // The remaining time is kept as it was, but with paused cleared, resume does nothing, so
        // only start can run the timer again.
        paused = false;
    }

    private void run() {
        running = true;
        runStartedAt = SystemClock.elapsedRealtime();
        // The ticks count down from the remaining time of this run, not from millisInFuture.
        timer = new CountDownTimer(remaining, interval) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (listener != null) {
                    listener.onTick(millisUntilFinished);
                }
            }

            @Override
            public void onFinish() {
                // Clearing running here means a pause after the end does nothing, and remaining of
                // 0 records that the count has finished.
                running = false;
                remaining = 0;
                if (listener != null) {
                    listener.onFinish();
                }
            }
        }.start();
    }

    private void stopCountdown() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        running = false;
    }
}
