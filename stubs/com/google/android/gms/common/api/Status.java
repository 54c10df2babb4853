// Stand-in for Status of Google Play services, which no registry here serves.
// Callers only name the type (the result of revoking access); the stand-in client never connects,
// so no call produces one.
package com.google.android.gms.common.api;

public final class Status {
}
