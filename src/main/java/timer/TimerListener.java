package timer;

/**
 * Callbacks of a {@link PausableTimer}.
 */
public interface TimerListener {

    void onFinish();

    void onTick(long millisUntilFinished);
}
