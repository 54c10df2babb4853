// Stand-in for OAuthLoginHandler of the Naver login SDK, which no registry here serves.
// Receives the end of a login attempt on the main thread.
package com.nhn.android.naverlogin;

public abstract class OAuthLoginHandler {

    public abstract void run(boolean success);
}
