// Stand-in for GoogleApiClient of Google Play services, which no registry here serves.
// A client that never connects: each connect() ends, on the main thread, in onConnectionFailed with
// a ConnectionResult (SERVICE_MISSING) that has no resolution.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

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

    /**
     * APIs, scopes and connection callbacks are accepted and dropped: the client never connects,
     * so none of them is ever used.
     */
    public static final class Builder {

        private final List<OnConnectionFailedListener> mFailedListeners = new ArrayList<OnConnectionFailedListener>();

        public Builder(Context context) {
        }

        public Builder addApi(Api<?> api) {
            return this;
        }

        public <O> Builder addApi(Api<O> api, O options) {
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mFailedListeners.add(listener);
            return this;
        }

        /**
         * Builds even with no API added, unlike Google Play services, which throws when addApi was
         * never called.
         */
        public GoogleApiClient build() {
            return new GoogleApiClient(mFailedListeners);
        }
    }

    private final List<OnConnectionFailedListener> mFailedListeners;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mConnecting;

    private final Runnable mFailConnect = new Runnable() {
        @Override
        public void run() {
            mConnecting = false;
            for (OnConnectionFailedListener listener : mFailedListeners) {
                listener.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
            }
        }
    };

    private GoogleApiClient(List<OnConnectionFailedListener> failedListeners) {
        mFailedListeners = new ArrayList<OnConnectionFailedListener>(failedListeners);
    }

    public void connect() {
        if (mConnecting) {
            return;
        }
        mConnecting = true;
        mHandler.post(mFailConnect);
    }

    public void disconnect() {
        mConnecting = false;
        mHandler.removeCallbacks(mFailConnect);
    }

    public boolean isConnected() {
        return false;
    }

    public boolean isConnecting() {
        return mConnecting;
    }
}
