// Stand-in for Api of Google Play services, which no registry here serves.
// Only names an API (such as Plus.API) for GoogleApiClient.Builder.addApi.
package com.google.android.gms.common.api;

public final class Api<O> {

    private final String mName;

    public Api(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}
