// Stand-in for PendingResult of Google Play services, which no registry here serves.
// The result of a call on a connected client; the stand-in client never connects, so none is made.
package com.google.android.gms.common.api;

public interface PendingResult<R> {

    void setResultCallback(ResultCallback<? super R> callback);
}
