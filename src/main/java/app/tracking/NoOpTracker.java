/*
 * Implements Tracker with empty bodies, so every event, metric, exception, flush and start call is
 * accepted and discarded. One shared instance is built when the class loads.
 */
package app.tracking;

/**
 * A no-op implementation of Tracker.
 */
public class NoOpTracker implements Tracker {

    private static final Tracker instance = new NoOpTracker();

    @Override public void flush(String name) { }
    @Override public void startEvent(String name, Options opts) { }
    @Override public void logEvent(String name, Object event) { }
    @Override public void logEventWithOptions(String name, Object event, Options options) { }
    @Override public void logException(String name, Throwable ex, Options opts) { }
    @Override public void logMetric(String name, Object event, Options options) { }
}
