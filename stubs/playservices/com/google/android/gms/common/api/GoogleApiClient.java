// Stand-in for Google Play services' GoogleApiClient (not served here): only the members the app
// calls. It reaches no service; it keeps whether it is connected.
package com.google.android.gms.common.api;

import android.content.Context;

public final class GoogleApiClient {
    public final Context context;
    public final Object api;
    private boolean connected;

    private GoogleApiClient(Context context, Object api) {
        this.context = context;
        this.api = api;
    }

    /**
     * This stub connects at once; the real client connects asynchronously, so isConnected turns
     * true only later.
     */
    public void connect() {
        connected = true;
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public static final class Builder {
        private final Context context;
        private Object api;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Object api) {
            this.api = api;
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context, api);
        }
    }
}
