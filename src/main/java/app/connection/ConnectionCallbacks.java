/*
 * Notified when a connection is established, with a Bundle, or suspended.
 */
package app.connection;

import android.os.Bundle;

public interface ConnectionCallbacks {
    void onConnected(Bundle bundle);

    void onConnectionSuspended(int cause);
}
