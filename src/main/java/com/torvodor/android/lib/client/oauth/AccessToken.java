/*
 * Carries one OAuth2 token: the four annotated fields map to the token endpoint's JSON keys, and
 * clientId and timestamp travel with them. SecuredRestBuilder treats a token as expired once
 * timestamp plus expiresIn seconds has passed; for example, one saved at 1,000,000 ms with
 * expiresIn 3600 expires after 4,600,000 ms.
 */
package com.torvodor.android.lib.client.oauth;

import com.google.gson.annotations.SerializedName;

/**
 * An OAuth2 token as the token endpoint returns it. clientId and timestamp (the save time in ms)
 * are filled in by the client.
 */
public class AccessToken {

    @SerializedName("access_token")
    private String accessToken;

    @SerializedName("refresh_token")
    private String refreshToken;

    @SerializedName("token_type")
    private String tokenType;

    /**
     * Boxed: null when the endpoint sends no expires_in, and such a token is never treated as
     * expired.
     */
    @SerializedName("expires_in")
    private Long expiresIn;

    private String clientId;
    private long timestamp;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getTokenType() {
        return tokenType;
    }

    public void setTokenType(String tokenType) {
        this.tokenType = tokenType;
    }

    public Long getExpiresIn() {
        return expiresIn;
    }

    public void setExpiresIn(Long expiresIn) {
        this.expiresIn = expiresIn;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
