/*
 * Tests the bookmark page under My Page in MainActivity: the folder breadcrumb, the folder popup,
 * folder dialogs, editing a bookmark in BookmarkDetailActivity, and service answers that arrive
 * after a dialog is closed. setUp signs in the demo user, opens My Page, taps the second tab, and
 * keeps the page's two lists: mPaths for the breadcrumb and mBookmarks for the bookmarks. Tests
 * act through synthesized touches, popup menus and dialogs, then check the screen and the backend
 * through BookmarkSvc and FolderSvc. Most start with shownTitles(2), which waits for the first
 * load of two bookmarks.
 */
package com.torvodor.android.reader.activity;

import static com.torvodor.android.reader.TestSupport.clickMenuButton;
import static com.torvodor.android.reader.TestSupport.clickPopupMenuItem;
import static com.torvodor.android.reader.TestSupport.idle;
import static com.torvodor.android.reader.TestSupport.layout;
import static com.torvodor.android.reader.TestSupport.row;
import static com.torvodor.android.reader.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torvodor.android.lib.auth.User;
import com.torvodor.android.lib.client.retrofit.ToLongConverterFactory;
import com.torvodor.android.lib.util.AndroidUtil;
import com.torvodor.android.reader.R;
import com.torvodor.android.reader.TestSupport;
import com.torvodor.android.reader.endpoint.BookmarkSvc;
import com.torvodor.android.reader.endpoint.FolderSvc;
import com.torvodor.android.reader.model.Bookmark;
import com.torvodor.android.reader.model.Folder;
import com.torvodor.android.reader.model.Site;
import com.sun.net.httpserver.HttpServer;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import retrofit2.Converter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class MyBookmarksTest {

    private Context mContext;
    private User mUser;
    private MainActivity mActivity;
    private RecyclerView mPaths;
    private RecyclerView mBookmarks;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshState();
        mContext = RuntimeEnvironment.getApplication();
        mUser = TestSupport.signInDemoUser(mContext);

        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MyPageTabbedFragment page = TestSupport.openMyPage(mActivity);
        ((ViewGroup) ((ViewGroup) page.getView().findViewById(R.id.sliding_tabs)).getChildAt(0)).getChildAt(1).performClick();
        // The page-1 fragment is fetched through the pager adapter to reach the view that holds
        // both lists.
        View bookmarkPage = ((MyBookmarkFragment) page.mViewPager.getAdapter().instantiateItem(page.mViewPager, 1)).getView();
        mPaths = (RecyclerView) bookmarkPage.findViewById(R.id.recyclerViewFolderPaths);
        mBookmarks = (RecyclerView) bookmarkPage.findViewById(R.id.recyclerViewBookmarkList);
    }

    @Test
    public void listsTheBookmarksByFolderAndOpensOneInTheReader() {
        assertEquals("Markets today, Budget talks resume", shownTitles(2));
        assertEquals("Top, All bookmarks", pathNames());
        PopupWindow popup = openFolderPopup();
        // Back must close the folder popup and show no toast.
        mActivity.onBackPressed();
        assertFalse(popup.isShowing());
        assertEquals(0, ShadowToast.shownToastCount());

        // Choosing "News" narrows the list to one bookmark, and the breadcrumb follows the choice.
        chooseFolder("News");
        assertEquals("Budget talks resume", shownTitles(1));
        assertEquals("Top, News", pathNames());
        // The no-folder entry shows only the bookmark that is in no folder.
        chooseFolder(mContext.getString(R.string.text_bookmark_folder_no_folder_list));
        assertEquals("Markets today", shownTitles(1));

        // Tapping a bookmark opens WebViewActivity with the bookmark's url and the id of its site.
        row(mBookmarks, 0, 800).performClick();
        waitFor(() -> shadowOf(mActivity).peekNextStartedActivity() != null);
        Intent reader = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals("http://www.market-pulse.example/markets/today", reader.getStringExtra("url"));
        assertEquals(1025L, ((Site) reader.getSerializableExtra("site")).getId());
    }

    @Test
    public void aFolderIsCreatedInTheBookmarkGroup() {
        shownTitles(2);
        // A long press on the breadcrumb root offers "New sub-folder".
        longPress(mPaths, 0);
        clickPopupMenuItem("New sub-folder");
        submitFolderDialog("Travel");

        waitFor(() -> mContext.getString(R.string.msg_success_add_folder).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("[News, Travel]", folderNames().toString());
    }

    @Test
    public void answersThatComeAfterTheFolderDialogIsClosedAreDropped() throws Exception {
        shownTitles(2);
        // a service that gives each answer only when the test hands it over
        BlockingQueue<String> answers = new LinkedBlockingQueue<>();
        AtomicInteger asked = new AtomicInteger();
        // The server binds to that host name's address on a free port chosen by the system.
        HttpServer held = HttpServer.create(new InetSocketAddress(InetAddress.getByName("backend.service-node.example"), 0), 0);
        held.createContext("/", exchange -> {
            asked.incrementAndGet();
            try {
                byte[] body = answers.take().getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(body.length == 0 ? 500 : 200, body.length == 0 ? -1 : body.length);
                exchange.getResponseBody().write(body);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            exchange.close();
        });
        held.start();
        // Pointing apiSvcSslUrl at the held server routes the secured calls there.
        AndroidUtil.putSharedPreferenceString(mContext, "conf", "apiSvcSslUrl",
                "http://backend.service-node.example:" + held.getAddress().getPort());

        // the name check fails, then says the name is free, each after the dialog is closed
        for (String check : new String[] {"", "0"}) {
            openNewFolderDialog();
            closeDialogThenAnswer(answers, check);
        }
        // the name check says it is free while the dialog is open; the folder is saved after it is closed
        openNewFolderDialog();
        answers.put("0");
        // asked reaches 4 with one request from each of the two earlier rounds, the third round's
        // check, and the save that the check leads to.
        waitFor(() -> asked.get() == 4);
        // "77" answers the save, after the dialog is closed.
        closeDialogThenAnswer(answers, "77");
        held.stop(0);
        // None of the late answers may show a toast, whether a failure or a success.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    private void openNewFolderDialog() {
        longPress(mPaths, 0);
        clickPopupMenuItem("New sub-folder");
        submitFolderDialog("Travel");
    }

    private static void closeDialogThenAnswer(BlockingQueue<String> answers, String answer) throws InterruptedException {
        // The dialog is cancelled and the main looper idled, so it is gone before the answer is
        // released.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        answers.put(answer);
        // A second of wall-clock time lets the late answer arrive and be handled before the next
        // step.
        long end = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void aFolderIdAnsweredWithALineEndIsRead() throws Exception {
        Converter<ResponseBody, ?> converter = ToLongConverterFactory.create()
                .responseBodyConverter(Long.class, new Annotation[0], null);
        // The trailing line end must not stop "42\n" from being read as 42L.
        assertEquals(42L, converter.convert(ResponseBody.create(MediaType.parse("text/plain"), "42\n")));
    }

    @Test
    public void aFolderIsRenamedKeepingItsGroup() {
        shownTitles(2);
        chooseFolder("News");
        shownTitles(1);
        // Breadcrumb row 1 is the chosen folder.
        longPress(mPaths, 1);
        clickPopupMenuItem("Edit folder");
        // its own name is no clash: the dialog just closes
        submitFolderDialog("News");
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // Submitting the folder's own name must not raise the "name exists" toast.
        assertFalse(mContext.getString(R.string.msg_exist_folder_name).equals(ShadowToast.getTextOfLatestToast()));

        longPress(mPaths, 1);
        clickPopupMenuItem("Edit folder");
        submitFolderDialog("World");

        // The rename shows in the breadcrumb, and only World is left at the backend.
        waitFor(() -> "Top, World".equals(pathNames()));
        assertEquals("[World]", folderNames().toString());
    }

    @Test
    public void aFolderIsDeletedOnlyOnceItsBookmarksAreGone() throws Exception {
        shownTitles(2);
        chooseFolder("News");
        shownTitles(1);

        // The folder still holds a bookmark, so deleting it is refused with a toast and the folder
        // stays.
        deleteFolderOnBreadcrumb();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(mContext.getString(R.string.msg_cannot_delete_folder_not_empty), ShadowToast.getTextOfLatestToast());
        assertEquals("[News]", folderNames().toString());

        clickMenuButton(row(mBookmarks, 0, 800));
        clickPopupMenuItem("Delete");
        confirm();
        waitFor(() -> mBookmarks.getAdapter().getItemCount() == 0);
        // Deleting that bookmark leaves one bookmark at the backend, listed with a null folder.
        assertEquals(1, BookmarkSvc.init(mContext, AndroidUtil.getSecuredServiceUrl(mContext))
                .getBookmarkList(mUser.getId(), deviceId(), null, "default", 20, 0).execute().body().size());

        // With the folder now empty the delete goes through, and the breadcrumb falls back to "not
        // selected".
        deleteFolderOnBreadcrumb();
        waitFor(() -> ("Top, " + mContext.getString(R.string.text_bookmark_folder_not_selected)).equals(pathNames()));
        assertTrue(folderNames().isEmpty());
    }

    @Test
    public void aBookmarkEditedInItsDetailScreenIsSavedAndShown() throws Exception {
        shownTitles(2);
        clickMenuButton(row(mBookmarks, 1, 800));
        clickPopupMenuItem("Edit");

        // The edit screen is started for a result with mode 2.
        Intent edit = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        assertEquals(2, edit.getIntExtra("mode", 0));
        BookmarkDetailActivity detail = Robolectric.buildActivity(BookmarkDetailActivity.class, edit).setup().get();
        ((EditText) detail.findViewById(R.id.editTextBookmarkTitle)).setText("Budget, day two");
        detail.findViewById(R.id.buttonSave).performClick();
        waitFor(detail::isFinishing);
        // Robolectric does not pass results between activities built apart, so the detail screen's
        // result is handed to MainActivity here.
        shadowOf(mActivity).receiveResult(edit, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());

        assertEquals("Markets today, Budget, day two", shownTitles(2));
        // The backend lookup in folder 301 must return the edited bookmark with its custom title.
        Bookmark saved = BookmarkSvc.init(mContext, AndroidUtil.getSecuredServiceUrl(mContext))
                .getBookmarkList(mUser.getId(), deviceId(), 301L, "default", 20, 0).execute().body().get(0);
        assertEquals("Budget, day two", saved.getCustomTitle());
    }

    @Test
    public void aBookmarkEditedUnderAllBookmarksStaysInThatList() throws Exception {
        shownTitles(2);
        // After the edit under "All bookmarks" the list must still show both bookmarks, with the
        // new title.
        chooseFolder(mContext.getString(R.string.text_bookmark_folder_all_list));
        shownTitles(2);
        clickMenuButton(row(mBookmarks, 1, 800));
        clickPopupMenuItem("Edit");

        Intent edit = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        BookmarkDetailActivity detail = Robolectric.buildActivity(BookmarkDetailActivity.class, edit).setup().get();
        ((EditText) detail.findViewById(R.id.editTextBookmarkTitle)).setText("Budget, day two");
        detail.findViewById(R.id.buttonSave).performClick();
        waitFor(detail::isFinishing);
        shadowOf(mActivity).receiveResult(edit, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());

        assertEquals("Markets today, Budget, day two", shownTitles(2));
    }

    private String deviceId() {
        return mUser.getUserDevice().getDeviceId();
    }

    /** The names of the user's bookmark folders (group 10) at the backend. */
    private List<String> folderNames() {
        List<String> names = new ArrayList<>();
        try {
            for (Folder folder : FolderSvc.init(mContext, AndroidUtil.getSecuredServiceUrl(mContext))
                    .getFolderList(mUser.getId(), deviceId(), 10, null).execute().body()) {
                names.add(folder.getName());
            }
        } catch (IOException e) {
            // The IOException is wrapped so callers need no throws clause, and a failed call fails
            // the test.
            throw new AssertionError(e);
        }
        return names;
    }

    /** Taps the root of the breadcrumb, which opens the folder popup. */
    private PopupWindow openFolderPopup() {
        tap(mPaths, 0);
        waitFor(() -> {
            // The application's latest popup window is polled until it is showing.
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            return popup != null && popup.isShowing();
        });
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Chooses a folder in the folder popup. */
    private void chooseFolder(String name) {
        // The popup's list uses android.R.id.list, and its items are Folder objects matched by
        // name.
        ListView folders = (ListView) openFolderPopup().getContentView().findViewById(android.R.id.list);
        for (int i = 0; i < folders.getCount(); i++) {
            if (name.equals(((Folder) folders.getItemAtPosition(i)).getName())) {
                // The click passes a null view, with position and id both set to i.
                folders.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no folder " + name);
    }

    private void deleteFolderOnBreadcrumb() {
        // Old toasts are cleared so a wait for a non-null toast sees only the one from this
        // delete.
        ShadowToast.reset();
        longPress(mPaths, 1);
        clickPopupMenuItem("Delete folder");
        confirm();
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The looper is idled so the click handlers of the confirm button run before the method
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void submitFolderDialog(String name) {
        // The looper is idled first so the dialog is showing before getLatestDialog reads it.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText field = (EditText) dialog.findViewById(R.id.editTextFolderName);
        field.setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Waits until the bookmark list shows the given number of bookmarks (no loading row), and returns their titles. */
    private String shownTitles(int count) {
        // When count is 0 the row check is skipped. Otherwise the last row must have a title view,
        // which a loading row lacks.
        waitFor(() -> mBookmarks.getAdapter().getItemCount() == count
                && (count == 0 || row(mBookmarks, count - 1, 800).findViewById(R.id.textViewTitle) != null));
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < count; i++) {
            titles.append(i > 0 ? ", " : "").append(((TextView) row(mBookmarks, i, 800).findViewById(R.id.textViewTitle)).getText());
        }
        return titles.toString();
    }

    private String pathNames() {
        // The breadcrumb is laid out first so that each of its rows exists.
        layout(mPaths, 800);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < mPaths.getAdapter().getItemCount(); i++) {
            names.append(i > 0 ? ", " : "").append(((TextView) row(mPaths, i, 800).findViewById(R.id.textViewFolderName)).getText());
        }
        return names.toString();
    }

    private static void tap(RecyclerView list, int position) {
        touch(list, position, false);
    }

    private static void longPress(RecyclerView list, int position) {
        touch(list, position, true);
    }

    private static void touch(RecyclerView list, int position, boolean longPress) {
        // apart from the touch before, so that two taps are no double tap
        idle(ViewConfiguration.getDoubleTapTimeout() + 100);
        View item = row(list, position, 800);
        // The centre of the row, in the list's coordinates, is where both events land.
        float x = item.getLeft() + item.getWidth() / 2f;
        float y = item.getTop() + item.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // A hold past the long-press timeout (+200 ms) makes a long press; 50 ms makes a tap.
        idle(longPress ? ViewConfiguration.getLongPressTimeout() + 200 : 50);
        // The UP event keeps the DOWN event's downTime so both belong to one gesture.
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // Idling the looper runs the click or long-click handlers that the gesture posted.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
