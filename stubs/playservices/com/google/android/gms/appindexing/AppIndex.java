// Stand-in for Google Play services App Indexing (not served here): only the members the app
// calls.
package com.google.android.gms.appindexing;

public final class AppIndex {
    /**
     * This stub uses a plain string here, while in Play services AppIndex.API is an Api object.
     */
    public static final Object API = "AppIndex.API";
    public static final AppIndexApi AppIndexApi = new AppIndexApi();
}
