/*
 * Tests the My vocabulary screen, using three words that setUp saves to the local vocabulary
 * database: two English-Korean and one English-Japanese, which gives two language pairs. The main
 * test walks one flow in order: list by pair, star, delete, upload, then star and delete already
 * uploaded words. Each later step depends on the state left by the earlier one. stored() reads the
 * server's copy through VocabularySvc so that local and remote state can be compared. A second
 * test checks that a signed-out upload goes to AuthActivity.
 */
package com.torvodor.android.reader.activity;

import static com.torvodor.android.reader.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.torvodor.android.lib.auth.User;
import com.torvodor.android.lib.util.AndroidUtil;
import com.torvodor.android.reader.R;
import com.torvodor.android.reader.TestSupport;
import com.torvodor.android.reader.dao.VocabularyDBHelper;
import com.torvodor.android.reader.dao.VocabularyManager;
import com.torvodor.android.reader.endpoint.VocabularySvc;
import com.torvodor.android.reader.model.Vocabulary;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyVocabularyTest {

    private Context mContext;

    @Before
    public void setUp() {
        TestSupport.freshState();
        mContext = RuntimeEnvironment.getApplication();
        // words saved from the reader: two English-Korean, one English-Japanese
        VocabularyManager.initializeInstance(new VocabularyDBHelper(mContext));
        VocabularyManager manager = VocabularyManager.getInstance();
        manager.openDatabase();
        manager.addVocabularyEntry(word("ko", "journey", "여행"));
        manager.addVocabularyEntry(word("ko", "climate", "기후"));
        manager.addVocabularyEntry(word("ja", "apple", "りんご"));
        // The database is closed after seeding, so the activity opens it again on its own.
        manager.closeDatabase();
    }

    /**
     * Word and headword are set to the same value, so rows (matched on textViewWord) can be found
     * by the word passed here. The source language is always en.
     */
    private static Vocabulary word(String target, String word, String definition) {
        Vocabulary vocabulary = new Vocabulary();
        vocabulary.setSourceLanguage("en");
        vocabulary.setTargetLanguage(target);
        vocabulary.setWord(word);
        vocabulary.setHeadword(word);
        vocabulary.setDefinition(definition);
        return vocabulary;
    }

    /**
     * Lays the list out at 800 so it has child views. Only laid-out children are searched, so the
     * wanted row must fit in that height. A missing row throws AssertionError and fails the test.
     */
    private static View row(ListView list, String headword) {
        TestSupport.layout(list, 800);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (headword.equals(((TextView) row.findViewById(R.id.textViewWord)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + headword);
    }

    @Test
    public void savedWordsAreListedByLanguagePairStarredDeletedAndTheRestUploaded() throws Exception {
        User user = TestSupport.signInDemoUser(mContext);
        MyVocabularyActivity activity = Robolectric.buildActivity(MyVocabularyActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ListView list = (ListView) activity.findViewById(R.id.listViewVocabulary);
        Spinner pairs = (Spinner) activity.findViewById(R.id.spinnerLanguagePair);
        // Two pairs (en-ko and en-ja). The first is selected, so its two Korean entries are
        // listed.
        assertEquals(2, pairs.getCount());
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("여행", ((TextView) row(list, "journey").findViewById(R.id.textViewDefinition)).getText().toString());

        row(list, "journey").findViewById(R.id.checkBoxStar).performClick();
        VocabularyManager manager = VocabularyManager.getInstance();
        // A star is written to the local database at once, with no upload needed.
        assertTrue(manager.getVocabularyEntry("en", "ko", "journey").isStarred());

        row(list, "climate").findViewById(R.id.buttonDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Deletion needs the dialog confirmed and the looper idled. The count then drops from 2 to
        // 1.
        assertEquals(1, list.getAdapter().getCount());
        assertNull(manager.getVocabularyEntry("en", "ko", "climate"));

        // Selection 1 is the en-ja pair, which lists only apple.
        pairs.setSelection(1);
        ShadowLooper.idleMainLooper();
        row(list, "apple");

        activity.findViewById(R.id.buttonUpload).performClick();
        // The expected toast is built from the same resource with count 2: journey (starred) and
        // apple. climate was deleted before the upload, so it is not sent.
        final String uploaded = mContext.getString(R.string.msg_success_upload_vocabulary, 2);
        waitFor(() -> uploaded.equals(ShadowToast.getTextOfLatestToast()));
        // After a successful upload, no entry is left pending.
        assertTrue(manager.getVocabularyEntryListToUpload().isEmpty());

        // Entries are formatted as word:definition:starred, and the whole list is the failure
        // message.
        List<String> stored = stored(user);
        assertTrue(stored.toString(), stored.contains("journey:여행:true") && stored.contains("apple:りんご:false"));
        assertEquals(2, stored.size());

        // an uploaded word starred or deleted here changes on the server too
        row(list, "apple").findViewById(R.id.checkBoxStar).performClick();
        // apple is starred while en-ja is selected. Switching back to pair 0 brings journey into
        // view for deletion.
        pairs.setSelection(0);
        ShadowLooper.idleMainLooper();
        row(list, "journey").findViewById(R.id.buttonDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The server ends with only apple, now starred. waitFor is used because these remote
        // updates finish asynchronously.
        waitFor(() -> stored(user).equals(Collections.singletonList("apple:りんご:true")));
    }

    /**
     * Fetches the user's entries for the device in one call with the arguments shown and formats
     * each one. An IOException becomes an AssertionError so callers need no throws clause.
     */
    private List<String> stored(User user) {
        List<String> stored = new ArrayList<String>();
        try {
            for (Vocabulary vocabulary : VocabularySvc.init(mContext, AndroidUtil.getSecuredServiceUrl(mContext))
                    .getVocabularyEntryList(user.getId(), user.getUserDevice().getDeviceId(), null, null, 20, 0).execute().body()) {
                stored.add(vocabulary.getWord() + ":" + vocabulary.getDefinition() + ":" + vocabulary.isStarred());
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return stored;
    }

    @Test
    public void uploadAsksASignedOutUserToSignIn() {
        // No user is signed in here, because setUp only resets state.
        MyVocabularyActivity activity = Robolectric.buildActivity(MyVocabularyActivity.class).setup().get();
        activity.findViewById(R.id.buttonUpload).performClick();

        assertEquals(AuthActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
