// Stand-in for Google Play services App Indexing (not served here): it indexes nothing and keeps
// the action being viewed and the client it came through.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.GoogleApiClient;

public final class AppIndexApi {
    public GoogleApiClient client;
    public Action viewing;

    public void start(GoogleApiClient client, Action action) {
        this.client = client;
        viewing = action;
    }

    /**
     * Both arguments are ignored, and this returns void where Play services returns a
     * PendingResult.
     */
    public void end(GoogleApiClient client, Action action) {
        viewing = null;
    }
}
