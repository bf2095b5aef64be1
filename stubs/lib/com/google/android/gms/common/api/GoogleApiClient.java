// Stand-in for Google Play services' GoogleApiClient (app indexing, not served): a client with the
// APIs it was built with, connected between connect() and disconnect(); no Play services behind it.
package com.google.android.gms.common.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    private final Context mContext;
    private final List<Api> mApis;
    private boolean mConnected;

    private GoogleApiClient(Context context, List<Api> apis) {
        mContext = context;
        mApis = apis;
    }

    public void connect() {
        mConnected = true;
    }

    public void disconnect() {
        mConnected = false;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public static final class Builder {

        private final Context mContext;
        private final List<Api> mApis = new ArrayList<>();

        public Builder(Context context) {
            mContext = context;
        }

        public Builder addApi(Api api) {
            mApis.add(api);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(mContext, new ArrayList<>(mApis));
        }
    }
}
