package app.connection;

import com.google.android.gms.common.api.Status;

import t6.a_2;

public abstract class TaskResultUtils {
    /**
     * If status.l() holds, result goes to c; otherwise a_2.a turns the Status into an exception.
     */
    public static void setResultOrException(Status status, Object result, l7.i_2 resultSource) {
        if (status.l()) {
            resultSource.c(result);
        } else {
            resultSource.b(a_2.a(status));
        }
    }
}
