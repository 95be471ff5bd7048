// Stand-in for Google Play services App Indexing (not served here): only the members the app
// calls. The builder keeps what it is given.
package com.google.android.gms.appindexing;

public final class Action {
    public static final String TYPE_VIEW = "http://schema.org/ViewAction";

    public final String type, actionStatus;
    public final Thing object;

    private Action(Builder b) {
        type = b.type;
        object = b.object;
        actionStatus = b.actionStatus;
    }

    public static final class Builder {
        private final String type;
        private Thing object;
        private String actionStatus;

        public Builder(String type) {
            this.type = type;
        }

        public Builder setObject(Thing object) {
            this.object = object;
            return this;
        }

        public Builder setActionStatus(String actionStatus) {
            this.actionStatus = actionStatus;
            return this;
        }

        public Action build() {
            return new Action(this);
        }
    }
}
