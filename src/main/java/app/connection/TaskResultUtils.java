package app.connection;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.ApiExceptionUtil;
import com.google.android.gms.tasks.TaskCompletionSource;

public abstract class TaskResultUtils {
    /**
     * If status.isSuccess() holds, result goes to setResult; otherwise ApiExceptionUtil.fromStatus turns the Status into an exception.
     */
    public static void setResultOrException(Status status, Object result, TaskCompletionSource resultSource) {
        if (status.isSuccess()) {
            resultSource.setResult(result);
        } else {
            resultSource.setException(ApiExceptionUtil.fromStatus(status));
        }
    }
}
