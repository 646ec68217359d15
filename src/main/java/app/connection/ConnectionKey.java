package app.connection;

import com.google.android.gms.common.api.a_2;

import t6.e_2;

public final class ConnectionKey {
    private final a_2 api;
    private final a_2.d_2 options;
    private final String tag;
    private final int hash;

    /**
     * The hash is computed once. The three fields are final, so it stays consistent with equals.
     */
    private ConnectionKey(a_2 api, a_2.d_2 options, String tag) {
        this.api = api;
        this.options = options;
        this.tag = tag;
        this.hash = e_2.b(this.api, this.options, this.tag);
    }

    public static ConnectionKey create(a_2 api, a_2.d_2 options, String tag) {
        return new ConnectionKey(api, options, tag);
    }

    public final String getApiName() {
        return this.api.b();
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ConnectionKey)) {
            return false;
        }
        ConnectionKey connectionKey = (ConnectionKey) obj;
        // Two keys are equal only when api, options and tag all match under e_2.a.
        return e_2.a(api, connectionKey.api) && e_2.a(options, connectionKey.options) && e_2.a(tag, connectionKey.tag);
    }

    @Override
    public final int hashCode() {
        return hash;
    }
}
