package app.dialogs;

public abstract class TimeFormatter {


    /**
     * Returns a human readable form of the given milliseconds
     *
     * @param timeMilli - time in mSeconds
     */
    public static String formatMillis(long timeMilli) {
        // Integer division drops leftover milliseconds, e.g. 1999 ms becomes 1 s.
        long timeSec = timeMilli / 1000;
        return formatSeconds(timeSec);
    }

    /**
     * Returns a human readable form of the given seconds
     *
     * @param timeSeconds - time in Seconds
     */
    public static String formatSeconds(long timeSeconds) {
        int hours = (int) (timeSeconds / 3600);
        int remainder = (int) (timeSeconds % 3600);
        int minutes = remainder / 60;
        int seconds = remainder - (minutes * 60);

        // Hours appear only when nonzero. 3725 s gives "01:02:05" and 65 s gives "01:05".
        String result = ((hours > 0) ? ((hours < 10 ? "0" : "") + hours + ":") : "")
                + (minutes < 10 ? "0" : "") + minutes
                + ":" + (seconds < 10 ? "0" : "") + seconds;
        return result;
    }
}
