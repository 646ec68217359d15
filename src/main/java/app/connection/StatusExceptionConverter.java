/*
 * Turns a Status into an exception by delegating to ApiExceptionUtil.fromStatus, as the
 * StatusExceptionMapper contract requires.
 */
package app.connection;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.StatusExceptionMapper;
import com.google.android.gms.common.internal.ApiExceptionUtil;

public class StatusExceptionConverter implements StatusExceptionMapper {
    @Override
    public final Exception getException(Status status) {
        return ApiExceptionUtil.fromStatus(status);
    }
}
