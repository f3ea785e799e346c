// Stand-in for Google Play services' GCM OneoffTask (GCM is not served here): the execution window,
// network and persistence settings are not kept, since the task runs as soon as it is scheduled.
package com.google.android.gms.gcm;

import android.os.Bundle;

public class OneoffTask extends Task {
    private OneoffTask(Builder builder) {
        super(builder.service, builder.tag, builder.extras);
    }

    public static class Builder {
        private Class<? extends GcmTaskService> service;
        private String tag;
        private Bundle extras;

        public Builder setService(Class<? extends GcmTaskService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setExtras(Bundle extras) {
            this.extras = extras;
            return this;
        }

        public Builder setExecutionWindow(long windowStartSeconds, long windowEndSeconds) {
            return this;
        }

        public Builder setRequiredNetwork(int requiredNetworkState) {
            return this;
        }

        public Builder setPersisted(boolean persisted) {
            return this;
        }

        public OneoffTask build() {
            return new OneoffTask(this);
        }
    }
}
