/*
 * Declares the calls a tracker must accept: plain and option-carrying events, metrics, exceptions,
 * and start and flush by name.
 */
package app.tracking;

import android.net.Uri;

import java.util.Map;

public interface Tracker {

    void logEvent(String name, Object event);
    void logEventWithOptions(String name, Object event, Options opts);
    void logMetric(String name, Object event, Options opts);

    void flush(String name);
    void startEvent(String name, Options opts);

    void logException(String name, Throwable event, Options opts);


    /**
     * Optional settings passed with a call. All fields are public, and unset ones are null, except
     * width and height, which default to -1, and ignoreCache, which defaults to false.
     */
    class Options {

        public Map headers;
        public Map tags;
        public Map attributes;
        public Map extras;
        public Map metadata;

        public Uri uri;
        public Float widthScale;
        public Float heightScale;
        public Object payload;

        public int width = -1;
        public int height = -1;

        public boolean ignoreCache = false;

        public Object data;

    }

}
