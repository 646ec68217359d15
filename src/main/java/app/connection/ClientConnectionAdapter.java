/*
 * Abstract type that is both an Api.Client and a ServiceConnection.
 */
package app.connection;

import android.content.ServiceConnection;

public abstract class ClientConnectionAdapter implements com.google.android.gms.common.api.Api.Client, ServiceConnection {}
