package com.torvodor.android.reader;

import android.content.Context;
import android.os.Looper;
import android.text.Spanned;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torvodor.android.lib.auth.User;
import com.torvodor.android.lib.auth.UserSessionManager;
import com.torvodor.android.lib.iab.google.IabHelper;
import com.torvodor.android.lib.util.AndroidUtil;
import com.torvodor.android.lib.widget.text.ClickableTextView;
import com.torvodor.android.reader.activity.MainActivity;
import com.torvodor.android.reader.activity.MyPageTabbedFragment;
import com.torvodor.android.reader.dao.VocabularyManager;
import com.torvodor.android.reader.endpoint.UserAccountSvc;
import com.torvodor.android.reader.endpoint.VideoSvc;
import com.torvodor.android.reader.model.Video;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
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
        // Reset after start, so each test sees the seed data again.
        Backend.reset();
        // The field names must match the declared fields; a rename makes this fail with an
        // AssertionError.
        setStatic(UserSessionManager.class, "sInstance", null);
        setStatic(VocabularyManager.class, "instance", null);
        ((Map<?, ?>) getStatic(IabHelper.class, "sOwnedPurchases")).clear();
    }

    /** Idles the main looper until the condition holds, for at most 20 seconds. */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is 20,000 ms from now.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Idling comes first, so pending main-looper work runs before each check, including
            // the first.
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                // The pause lets background threads such as network calls move on before the next
                // idle.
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
        user.setSignUpType("email");
        user.setUsername(DEMO_USERNAME);
        user.setPassword(DEMO_PASSWORD);
        user.setEmail(DEMO_USERNAME);
        // Signs in with the demo credentials themselves, as the sign-in screen does.
        User result = UserAccountSvc.init(context, AndroidUtil.getSecuredServiceUrl(context), DEMO_USERNAME, DEMO_PASSWORD)
                .signIn(user).execute().body();
        // The session needs the id and device from the server's answer.
        user.setId(result.getId());
        user.setUserDevice(result.getUserDevice());
        final UserSessionManager manager = UserSessionManager.getInstance(context);
        manager.signedInWithEmail(context, new User(user));
        // The sign-in is complete only once the session reports signed in.
        waitFor(() -> manager.getSession().isSignedIn());
        return manager.getSession().getUser(context);
    }

    /**
     * A video of a channel as the list screens get it (GET /v1/channels/videos), to hand to a
     * player screen as its "data" extra.
     */
    public static Video channelVideo(Context context, long channelId, String videoId) throws Exception {
        // Only the videos this one call returns (50, 0) are searched. A video outside them gives
        // an AssertionError.
        for (Video video : VideoSvc.init(context, AndroidUtil.getSecuredServiceUrl(context))
                .getVideoList(null, null, channelId, false, 50, 0).execute().body()) {
            if (video.getId().equals(videoId)) {
                return video;
            }
        }
        throw new AssertionError("no video " + videoId);
    }

    /** The ids of the user's playlist of the channel type ("video" or "audio") as the backend stand-in holds it. */
    public static List<String> playlist(Context context, User user, String channelType) {
        List<String> ids = new ArrayList<>();
        try {
            // A secured call, so the user must be signed in and have a device.
            for (Video video : VideoSvc.init(context, AndroidUtil.getSecuredServiceUrl(context), true)
                    .getUserVideoList(user.getId(), user.getUserDevice().getDeviceId(), channelType, null, null, 100, 0)
                    .execute().body()) {
                ids.add(video.getId());
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return ids;
    }

    /** Runs the main looper's clock on by the given time, running what falls due. */
    public static void idle(long millis) {
        // Moves the looper's virtual clock forward rather than waiting in real time.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Measures and lays out the view on a screen 480 wide and the given height high. */
    public static void layout(View view, int height) {
        // EXACTLY specs force the view to this size whatever it asks for.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, height);
    }

    /** The view itself or its first descendant of the type, or null. */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Searches depth-first, with children in order.
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The row at the position after a layout pass of the given height (an answer may have changed the list). */
    public static View row(RecyclerView list, int position, int height) {
        // The layout pass binds rows for the current data. Rows that are not laid out give null.
        layout(list, height);
        return list.getLayoutManager().findViewByPosition(position);
    }

    /** The transcript row's text (its ClickableTextView, found by type), after a layout pass 4000 high. */
    public static TextView line(RecyclerView list, int position) {
        // A height of 4000 lays out many rows, but this still returns null when the row has no
        // ClickableTextView.
        return find(row(list, position, 4000), ClickableTextView.class);
    }

    /** Taps the word of the transcript line, as a click on its span. */
    public static void tapWord(RecyclerView list, int line, String word) {
        TextView text = line(list, line);
        Spanned spanned = (Spanned) text.getText();
        for (ClickableTextView.StyleClickableSpan span
                : spanned.getSpans(0, spanned.length(), ClickableTextView.StyleClickableSpan.class)) {
            // Only the first span with this word is clicked, so later repeats of the word cannot
            // be reached.
            if (span.getToken().getToken().equals(word)) {
                span.onClick(text);
                return;
            }
        }
        throw new AssertionError("no word " + word);
    }

    /** Opens My page (the drawer's second item) on the main screen and returns it. */
    public static MyPageTabbedFragment openMyPage(MainActivity activity) {
        ListView drawer = (ListView) activity.findViewById(R.id.listViewDrawer);
        // Position 1 is the second drawer item.
        drawer.performItemClick(null, 1, 1);
        // Idling lets the fragment transaction commit before the lookup.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return (MyPageTabbedFragment) activity.getSupportFragmentManager().findFragmentByTag(MyPageTabbedFragment.TAG);
    }

    /** Clicks the menu button (the one ImageButton) of a list row. */
    public static void clickMenuButton(View row) {
        // Every ImageButton in the row is clicked, not only the first.
        if (row instanceof ImageButton) {
            row.performClick();
        } else if (row instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) row).getChildCount(); i++) {
                clickMenuButton(((ViewGroup) row).getChildAt(i));
            }
        }
    }

    /** Clicks the item with the given title in the popup menu last shown. */
    public static void clickPopupMenuItem(String title) {
        PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = (ListView) popup.getContentView();
        for (int i = 0; i < items.getCount(); i++) {
            // Titles must match exactly.
            if (title.equals(((MenuItem) items.getItemAtPosition(i)).getTitle().toString())) {
                items.performItemClick(null, i, items.getItemIdAtPosition(i));
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    public static Object getStatic(Class<?> type, String name) {
        try {
            // getDeclaredField looks only at this class, not its superclasses, and null works only
            // for a static field.
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void setStatic(Class<?> type, String name, Object value) {
        try {
            // getDeclaredField looks only at this class, not its superclasses, and null works only
            // for a static field.
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
