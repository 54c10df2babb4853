// Stand-in for OAuthErrorCode of the Naver login SDK, which no registry here serves.
// Only the codes the stand-in login reports.
package com.nhn.android.naverlogin.data;

public enum OAuthErrorCode {
    NONE(""),
    CLIENT_ERROR_CONNECTION_ERROR("connection_error");

    private final String mCode;

    OAuthErrorCode(String code) {
        mCode = code;
    }

    public String getCode() {
        return mCode;
    }
}
