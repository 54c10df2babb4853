package com.torvodor.android.reader;

import android.content.Context;

import com.torvodor.android.lib.auth.User;
import com.torvodor.android.lib.auth.UserSessionManager;
import com.torvodor.android.lib.iab.google.IabHelper;
import com.torvodor.android.lib.util.AndroidUtil;
import com.torvodor.android.reader.dao.VocabularyManager;
import com.torvodor.android.reader.endpoint.UserAccountSvc;

import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import backend.Backend;

/**
 * What the app's tests share: the backend stand-in, a fresh process state, the demo user, and
 * waiting on the main looper (where network answers and background results arrive).
 */
public final class TestSupport {

    public static final String DEMO_USERNAME = "demo@reader.example";
    public static final String DEMO_PASSWORD = "demo-pass-1";

    private TestSupport() {
    }

    /**
     * Starts the backend stand-in once, reloads its seed data, and forgets the process-wide
     * singletons that the last test left (Robolectric keeps static fields between tests).
     */
    public static void freshState() {
        Backend.start();
        Backend.reset();
        setStatic(UserSessionManager.class, "sInstance", null);
        setStatic(VocabularyManager.class, "instance", null);
        ((Map<?, ?>) getStatic(IabHelper.class, "sOwnedPurchases")).clear();
    }

    /** Idles the main looper until the condition holds, for at most 20 seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Signs the demo user in as the e-mail sign-in screen does: /v1/users/signin with the
     * credentials, then the session manager obtains and keeps the trusted token.
     */
    public static User signInDemoUser(Context context) throws Exception {
        User user = new User();
        user.setUsername(DEMO_USERNAME);
        user.setPassword(DEMO_PASSWORD);
        User result = UserAccountSvc.init(context, AndroidUtil.getSecuredServiceUrl(context), DEMO_USERNAME, DEMO_PASSWORD)
                .signIn(user).execute().body();
        user.setId(result.getId());
        user.setUserDevice(result.getUserDevice());
        final UserSessionManager manager = UserSessionManager.getInstance(context);
        manager.signedInWithEmail(context, new User(user));
        waitFor(() -> manager.getSession().isSignedIn());
        return manager.getSession().getUser(context);
    }

    public static Object getStatic(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
