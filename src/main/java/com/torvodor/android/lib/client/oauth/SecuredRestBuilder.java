package com.torvodor.android.lib.client.oauth;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.torvodor.android.lib.auth.UserSession;
import com.torvodor.android.lib.auth.UserSessionManager;
import com.torvodor.android.lib.client.retrofit.HalConverterFactory;
import com.torvodor.android.lib.client.retrofit.ToLongConverterFactory;
import com.torvodor.android.lib.client.retrofit.ToStringConverterFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.GsonConverterFactory;
import retrofit2.Retrofit;

/**
 * Builds a Retrofit client whose calls carry an OAuth2 bearer token.
 * <ul>
 * <li>Signed in (setSignedIn(true)): the token stored in the user session, renewed with its
 * refresh token when it has expired or the server rejects it, and saved back to the session.</li>
 * <li>Otherwise: a token from the password grant with the username and password set here. The
 * guest token (the client signing in as itself, username equal to client id) is kept for the
 * process per token endpoint and client, since every request builds a new client.</li>
 * </ul>
 * Failures reach Callback.onFailure as an IOException whose cause is BadRequestException (400 from
 * the token endpoint), SecuredRestException (other token endpoint errors), TokenExpiredException
 * (a guest or credential token could not be renewed) or TrustedTokenExpiredException (the
 * signed-in token could not be renewed).
 */
public class SecuredRestBuilder {

    private static final String TAG = "SecuredRestBuilder";

    /**
     * Token requests go through this client directly, without the bearer interceptor, so obtaining
     * a token never asks for a token.
     */
    private static final OkHttpClient sHttpClient = new OkHttpClient();
    /**
     * One lock for all builders, so concurrent calls do not renew the same token twice.
     */
    private static final Object sTokenLock = new Object();
    /** Guest tokens by token endpoint and client id. */
    private static final Map<String, AccessToken> sGuestTokens = new HashMap<String, AccessToken>();

    private Context mContext;
    private boolean mSignedIn;
    private String mLoginEndpoint;
    private String mUsername;
    private String mPassword;
    private String mClientId;
    /**
     * An empty secret by default, so the Basic credentials are sent as "clientId:".
     */
    private String mClientSecret = "";
    private String mEndpoint;
    private Class<?> mHalResourceType;
    /** The token of a builder that signs in with a user's credentials. */
    private AccessToken mAccessToken;

    public SecuredRestBuilder setContext(Context context) {
        mContext = context;
        return this;
    }

    public SecuredRestBuilder setSignedIn(boolean signedIn) {
        mSignedIn = signedIn;
        return this;
    }

    public SecuredRestBuilder setLoginEndpoint(String loginEndpoint) {
        mLoginEndpoint = loginEndpoint;
        return this;
    }

    public SecuredRestBuilder setUsername(String username) {
        mUsername = username;
        return this;
    }

    public SecuredRestBuilder setPassword(String password) {
        mPassword = password;
        return this;
    }

    public SecuredRestBuilder setClientId(String clientId) {
        mClientId = clientId;
        return this;
    }

    public SecuredRestBuilder setClientSecret(String clientSecret) {
        mClientSecret = clientSecret;
        return this;
    }

    public SecuredRestBuilder setEndpoint(String endpoint) {
        mEndpoint = endpoint;
        return this;
    }

    public SecuredRestBuilder setHalResouceType(Class<?> halResourceType) {
        mHalResourceType = halResourceType;
        return this;
    }

    public Retrofit build() {
        OkHttpClient client = sHttpClient.newBuilder()
                .addInterceptor(new BearerInterceptor())
                .build();

        // Retrofit uses the first factory that accepts a type. Gson comes last because it accepts
        // any type and would shadow String, Long and HAL.
        Retrofit.Builder builder = new Retrofit.Builder()
                .baseUrl(mEndpoint)
                .client(client)
                .addConverterFactory(ToStringConverterFactory.create())
                .addConverterFactory(ToLongConverterFactory.create());
        if (mHalResourceType != null) {
            builder.addConverterFactory(HalConverterFactory.create(mHalResourceType));
        }
        builder.addConverterFactory(GsonConverterFactory.create());
        return builder.build();
    }

    /**
     * Obtains a token with the password grant for the username and password set here. Blocks, so
     * it must not run on the main thread.
     */
    public AccessToken getAccessToken() throws IOException {
        FormBody form = new FormBody.Builder()
                .add("grant_type", "password")
                .add("username", mUsername)
                .add("password", mPassword)
                .build();
        // With refresh false, a failed request ends in BadRequestException or
        // SecuredRestException, not a trusted-token error.
        return requestToken(form, false);
    }

    /**
     * The token to send. A token equal to rejected (one the server refused) or expired is renewed.
     */
    private AccessToken getToken(AccessToken rejected) throws IOException {
        synchronized (sTokenLock) {
            if (mSignedIn) {
                UserSession session = UserSessionManager.getInstance(mContext).getSession();
                AccessToken token = session.getAccessToken(mContext);
                if (token == null) {
                    throw failure(new TrustedTokenExpiredException("no trusted access token"));
                }
                // A token that differs from the rejected one was already renewed by another call,
                // so it is reused as is.
                if (isExpired(token) || isSame(token, rejected)) {
                    if (token.getRefreshToken() == null) {
                        throw failure(new TrustedTokenExpiredException("no refresh token"));
                    }
                    AccessToken renewed = requestToken(new FormBody.Builder()
                            .add("grant_type", "refresh_token")
                            .add("refresh_token", token.getRefreshToken())
                            .build(), true);
                    // A refresh answer without a refresh token keeps the old one, so the next
                    // renewal can still happen.
                    if (renewed.getRefreshToken() == null) {
                        renewed.setRefreshToken(token.getRefreshToken());
                    }
                    session.saveAccessToken(mContext, renewed);
                    token = renewed;
                }
                return token;
            }

            // Only a guest's token is shared across builders; a user's token stays with this
            // builder.
            boolean guest = mClientId.equals(mUsername);
            // For example, endpoint "/oauth/token" and client "app" give the key "/oauth/token
            // app".
            String guestKey = mLoginEndpoint + " " + mClientId;
            AccessToken token = guest ? sGuestTokens.get(guestKey) : mAccessToken;
            if (token == null || isExpired(token) || isSame(token, rejected)) {
                try {
                    token = getAccessToken();
                } catch (IOException e) {
                    // A token that was in use could not be renewed.
                    if (token != null && (e.getCause() instanceof BadRequestException
                            || e.getCause() instanceof SecuredRestException)) {
                        throw failure(new TokenExpiredException(e.getMessage(), e.getCause()));
                    }
                    throw e;
                }
                if (guest) {
                    sGuestTokens.put(guestKey, token);
                } else {
                    mAccessToken = token;
                }
            }
            return token;
        }
    }

    /**
     * Posts a grant to the token endpoint with the client's HTTP Basic credentials.
     */
    private AccessToken requestToken(FormBody form, boolean refresh) throws IOException {
        Request request = new Request.Builder()
                .url(mLoginEndpoint)
                .header("Authorization", Credentials.basic(mClientId, mClientSecret == null ? "" : mClientSecret))
                .post(form)
                .build();
        Response response = sHttpClient.newCall(request).execute();
        // Read once here; the body cannot be read again after this.
        String body = response.body().string();

        JsonObject json;
        try {
            JsonElement element = new JsonParser().parse(body);
            // A body that is not a JSON object, or not JSON at all, is treated as empty, so every
            // field reads as null.
            json = element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
        } catch (JsonSyntaxException e) {
            json = new JsonObject();
        }

        if (response.isSuccessful()) {
            AccessToken token = new AccessToken();
            token.setAccessToken(getString(json, "access_token"));
            token.setTokenType(getString(json, "token_type"));
            token.setRefreshToken(getString(json, "refresh_token"));
            // When expires_in is missing the value is null, so the token never counts as expired.
            token.setExpiresIn(json.has("expires_in") ? json.get("expires_in").getAsLong() : null);
            token.setClientId(mClientId);
            token.setTimestamp(System.currentTimeMillis());
            return token;
        }

        String error = getString(json, "error");
        String description = getString(json, "error_description");
        Log.e(TAG, "*** token request failed: " + response.code() + " " + body);
        if (refresh) {
            // Any failed refresh, whatever its status, means the signed-in token is lost.
            throw failure(new TrustedTokenExpiredException(error + ": " + description));
        }
        if (response.code() == 400) {
            throw failure(new BadRequestException(description != null ? description : error));
        }
        // With no error field the message falls back to, for example, "503 - Service Unavailable".
        String message = error != null ? error + ": " + description : response.code() + " - " + response.message();
        throw failure(new SecuredRestException(message));
    }

    private static String getString(JsonObject json, String name) {
        JsonElement element = json.get(name);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    private static boolean isExpired(AccessToken token) {
        Long expiresIn = token.getExpiresIn();
        // Example: with timestamp 1,000,000 and expiresIn 60, the token is expired once now
        // exceeds 1,060,000.
        return expiresIn != null && token.getTimestamp() + expiresIn * 1000 < System.currentTimeMillis();
    }

    private static boolean isSame(AccessToken token, AccessToken other) {
        // Matches on the token string alone, so the token must carry an access token.
        return other != null && token.getAccessToken().equals(other.getAccessToken());
    }

    /**
     * OkHttp hands only IOExceptions from an interceptor to the callback, so the failure travels
     * as the cause of one, with the same message.
     */
    private static IOException failure(Exception cause) {
        return new IOException(cause.getMessage(), cause);
    }

    /**
     * Adds "Authorization: Bearer <token>" to each call. When the server rejects the token as
     * invalid_token, the token is renewed once and the call sent again.
     */
    private class BearerInterceptor implements Interceptor {

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            AccessToken token = getToken(null);
            Response response = chain.proceed(authorize(request, token));

            // peekBody leaves the body unread, but it sees only the first 4096 bytes. Only one
            // retry is made, and a second 401 is returned as it is.
            if (response.code() == 401 && response.peekBody(4096).string().contains("invalid_token")) {
                // The first response is closed before the chain proceeds again.
                response.body().close();
                // Passing the refused token forces a renewal, unless another call has already
                // replaced it.
                token = getToken(token);
                response = chain.proceed(authorize(request, token));
            }
            return response;
        }

        private Request authorize(Request request, AccessToken token) {
            return request.newBuilder()
                    .header("Authorization", "Bearer " + token.getAccessToken())
                    .build();
        }
    }
}
