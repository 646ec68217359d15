/*
 * Identifies a connection by an Api, its options and a string tag, for use as a value-compared key
 * such as in a hash map. The hash is computed once in the constructor from the same three fields
 * that equals compares, so equal keys share a hash. getApiName delegates to the Api's zad method.
 */
package app.connection;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.internal.Objects;

public final class ConnectionKey {
    private final Api api;
    private final Api.ApiOptions options;
    private final String tag;
    private final int hash;

    /**
     * Private, so instances come only from create.
     */
    private ConnectionKey(Api api, Api.ApiOptions options, String tag) {
        this.api = api;
        this.options = options;
        this.tag = tag;
        this.hash = Objects.hashCode(this.api, this.options, this.tag);
    }

    public static ConnectionKey create(Api api, Api.ApiOptions options, String tag) {
        return new ConnectionKey(api, options, tag);
    }

    public final String getApiName() {
        return this.api.zad();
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
        // Two keys are equal only when api, options and tag all match under Objects.equal.
        return Objects.equal(api, connectionKey.api) && Objects.equal(options, connectionKey.options) && Objects.equal(tag, connectionKey.tag);
    }

    @Override
    public final int hashCode() {
        return hash;
    }
}
