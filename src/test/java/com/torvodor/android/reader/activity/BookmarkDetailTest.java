/*
 * Robolectric tests of the bookmark detail screen, reached either from the reader's bookmark menu
 * item or started directly with an edit intent. Each saving test fills the screen, presses save,
 * waits for the activity to finish, then reads the bookmark back through the bookmark service by
 * its URL and compares title, site and folder. The helpers build the reader on site 1001 with a
 * page title already received, start the detail activity and wait for its folder spinner to fill.
 * The last test checks that a reader with no signed-in user starts nothing and only shows a toast.
 */
package com.torvodor.android.reader.activity;

import static com.torvodor.android.reader.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.Spinner;

import com.torvodor.android.lib.auth.User;
import com.torvodor.android.lib.util.AndroidUtil;
import com.torvodor.android.reader.R;
import com.torvodor.android.reader.TestSupport;
import com.torvodor.android.reader.endpoint.BookmarkSvc;
import com.torvodor.android.reader.endpoint.BookmarkSvcApi;
import com.torvodor.android.reader.endpoint.SiteSvc;
import com.torvodor.android.reader.model.Bookmark;
import com.torvodor.android.reader.model.Site;
import com.torvodor.android.reader.webview.SmartWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BookmarkDetailTest {

    private Context mContext;

    @Before
    public void setUp() {
        // Runs before every test, so each test starts from the state TestSupport.freshState sets
        // up rather than from what an earlier test left behind.
        TestSupport.freshState();
        mContext = RuntimeEnvironment.getApplication();
    }

    private WebViewActivity openReaderOnSite1001() throws Exception {
        // Site 1001 is fetched through SiteSvc at the secured service URL; the call's body is the
        // Site that the reader intent carries along with its language.
        Site site = SiteSvc.init(mContext, AndroidUtil.getSecuredServiceUrl(mContext)).getSite(1001L).execute().body();
        Intent intent = new Intent(mContext, WebViewActivity.class);
        intent.putExtra("pageLanguage", site.getLanguage());
        intent.putExtra("site", site);
        // setup() drives the activity through create, start and resume, so its views and menu
        // exist when the test uses them.
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        SmartWebView webView = (SmartWebView) activity.findViewById(R.id.webView);
        // Delivers a page title through the web view's shadowed WebChromeClient as if the page had
        // loaded; the bookmark screen later prefills its title field from it, which the first test
        // asserts.
        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "Capitol Briefing - Today");
        return activity;
    }

    private BookmarkDetailActivity startDetail(Intent intent) {
        // The detail screen loads its folders asynchronously, so callers get it only after the
        // spinner holds both entries.
        final BookmarkDetailActivity detail = Robolectric.buildActivity(BookmarkDetailActivity.class, intent).setup().get();
        // the folder list: "no folder" and the demo user's folder "News"
        waitFor(() -> ((Spinner) detail.findViewById(R.id.spinnerFolder)).getCount() == 2);
        return detail;
    }

    private BookmarkSvcApi bookmarks() {
        return BookmarkSvc.init(mContext, AndroidUtil.getSecuredServiceUrl(mContext));
    }

    @Test
    public void thePageIsBookmarkedIntoANewFolder() throws Exception {
        User user = TestSupport.signInDemoUser(mContext);
        WebViewActivity reader = openReaderOnSite1001();
        // On a signed-in reader the bookmark menu item starts the detail screen;
        // getNextStartedActivity hands that intent to startDetail.
        shadowOf(reader).clickMenuItem(R.id.action_bookmark);
        final BookmarkDetailActivity detail = startDetail(shadowOf(reader).getNextStartedActivity());
        assertEquals("Capitol Briefing - Today", ((EditText) detail.findViewById(R.id.editTextBookmarkTitle)).getText().toString());

        detail.findViewById(R.id.buttonNewFolder).performClick();
        // Idling the main looper lets the dialog opened by the click be shown, so getLatestDialog
        // returns it.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextFolderName)).setText("Travel");
        // Confirming the dialog adds the folder; the spinner then holds three entries ("no
        // folder", "News", "Travel") with the new one selected.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final Spinner folders = (Spinner) detail.findViewById(R.id.spinnerFolder);
        waitFor(() -> folders.getCount() == 3 && "Travel".equals(folders.getSelectedItem()));

        detail.findViewById(R.id.buttonSave).performClick();
        // Saving is not finished on return from the click, so the test waits until the activity is
        // finishing before checking the stored bookmark.
        waitFor(detail::isFinishing);

        Bookmark stored = bookmarks().findBookmarkByUrl(user.getId(), "http://m.capitol-briefing.example/").execute().body();
        assertEquals("Capitol Briefing - Today", stored.getCustomTitle());
        assertEquals(Long.valueOf(1001), stored.getSiteId());
        // The new folder's id is only checked to be above 1, not matched to an exact value.
        assertTrue(stored.getFolderId() > 1);
        // The first broadcast recorded on the application shadow must announce the addition; the
        // -1 default on the folder extra makes a missing extra fail the comparison.
        Intent added = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("com.torvodor.android.reader.ACTION_ADD_BOOKMARK", added.getAction());
        assertEquals(stored.getFolderId().longValue(), added.getLongExtra("bookmark.folder.id", -1));
    }

    @Test
    public void aBookmarkIsEditedIntoAnExistingFolder() throws Exception {
        User user = TestSupport.signInDemoUser(mContext);
        // The bookmark is read before editing and must have no folder yet, so the later folder 301
        // can only come from this edit.
        Bookmark bookmark = bookmarks().findBookmarkByUrl(user.getId(), "http://www.market-pulse.example/markets/today").execute().body();
        assertNull(bookmark.getFolderId());

        Intent intent = new Intent(mContext, BookmarkDetailActivity.class);
        // Mode 2, the bookmark and position 3 are passed in; the position must come back unchanged
        // in the result intent.
        intent.putExtra("mode", 2);
        intent.putExtra("bookmark", bookmark);
        intent.putExtra("position", 3);
        final BookmarkDetailActivity detail = startDetail(intent);
        ((Spinner) detail.findViewById(R.id.spinnerFolder)).setSelection(1);
        EditText title = (EditText) detail.findViewById(R.id.editTextBookmarkTitle);
        // A title of a single space is rejected like an empty one: the save shows
        // msg_enter_bookmark_title and the screen stays open.
        title.setText(" ");
        detail.findViewById(R.id.buttonSave).performClick();
        assertEquals(mContext.getString(R.string.msg_enter_bookmark_title), ShadowToast.getTextOfLatestToast());

        title.setText("Markets");
        detail.findViewById(R.id.buttonSave).performClick();
        waitFor(detail::isFinishing);

        ShadowActivity shadow = shadowOf(detail);
        // A finished edit returns result code 100 with the list position it was given.
        assertEquals(100, shadow.getResultCode());
        assertEquals(3, shadow.getResultIntent().getIntExtra("position", -1));
        Bookmark stored = bookmarks().findBookmarkByUrl(user.getId(), "http://www.market-pulse.example/markets/today").execute().body();
        // The stored bookmark keeps its id, so the edit updated the existing entry instead of
        // adding another.
        assertEquals(bookmark.getId(), stored.getId());
        assertEquals(Long.valueOf(301), stored.getFolderId());
        assertEquals("Markets", stored.getCustomTitle());
    }

    @Test
    public void aSignedOutReaderOnlyShowsAMessage() throws Exception {
        // No user is signed in here, so the bookmark action must be refused.
        WebViewActivity reader = openReaderOnSite1001();
        shadowOf(reader).clickMenuItem(R.id.action_bookmark);

        // Null means the menu item started no activity at all.
        assertNull(shadowOf(reader).getNextStartedActivity());
        assertEquals(mContext.getString(R.string.msg_available_for_signin_user), ShadowToast.getTextOfLatestToast());
    }
}
