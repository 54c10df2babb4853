// Stand-in for OAuthLoginState of the Naver login SDK, which no registry here serves.
// The stand-in login never signs in, so its state stays NEED_LOGIN.
package com.nhn.android.naverlogin.data;

public enum OAuthLoginState {
    NEED_LOGIN,
    OK
}
