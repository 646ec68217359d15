package app.connection;

import com.google.android.gms.common.api.Status;

import t6.a_2;

public class StatusExceptionConverter implements ExceptionConverter {
    @Override
    public final Exception toException(Status status) {
        return a_2.a(status);
    }
}
