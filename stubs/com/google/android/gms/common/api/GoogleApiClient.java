// Stand-in for Google Play services' GoogleApiClient: a connection to Google Play services that
// always succeeds. connect() makes it connected at once and tells its ConnectionCallbacks
// onConnected(null) on the main looper; disconnect() ends it (location updates requested through
// it stop). A client built with enableAutoManage connects when built. Connection never fails, so
// OnConnectionFailedListeners are kept but never called.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context context;
    private final ConnectionCallbacks callbacks;
    private boolean connected;

    GoogleApiClient(Context context, ConnectionCallbacks callbacks) {
        this.context = context;
        this.callbacks = callbacks;
    }

    public void connect() {
        if (connected) return;
        // Connected before onConnected runs, unlike Play services, where isConnected stays false
        // until the connection completes.
        connected = true;
        if (callbacks != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (connected) callbacks.onConnected(null);
                }
            });
        }
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    /** The context the client was built with (the location stand-in reaches the device through it). */
    public Context getContext() {
        return context;
    }

    public static final class Builder {
        private final Context context;
        private final ConnectionCallbacks callbacks;
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();
        private final List<Api<?>> apis = new ArrayList<>();
        private boolean autoManage;

        public Builder(Context context) {
            this(context, null, null);
        }

        public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
            this.context = context;
            this.callbacks = callbacks;
            if (failedListener != null) failedListeners.add(failedListener);
        }

        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener failedListener) {
            autoManage = true;
            if (failedListener != null) failedListeners.add(failedListener);
            return this;
        }

        /**
         * The options are dropped here, while Play services hands them to the API.
         */
        public <O> Builder addApi(Api<O> api, O options) {
            apis.add(api);
            return this;
        }

        public Builder addApi(Api<?> api) {
            apis.add(api);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener failedListener) {
            failedListeners.add(failedListener);
            return this;
        }

        public GoogleApiClient build() {
            GoogleApiClient client = new GoogleApiClient(context, callbacks);
            // Connects at once here and never disconnects with the activity, whereas Play
            // services' auto-manage connects in onStart and disconnects in onStop.
            if (autoManage) client.connect();
            return client;
        }
    }
}
