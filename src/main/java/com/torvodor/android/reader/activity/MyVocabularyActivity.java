/*
 * Lists the vocabulary of the local database for the language pair chosen in a spinner, and lets
 * the user star, delete and upload words. onCreate opens the VocabularyManager singleton, which
 * stays open until onDestroy closes it, and every action writes the database first. Edits to a
 * word already uploaded are then sent to the server through sendUploadedEntryChange.
 * uploadVocabulary sends the pending words in one call and marks them uploaded both in the
 * database and in the rows on screen. Server failures are only logged or shown as a toast, and
 * local changes are never rolled back.
 */
package com.torvodor.android.reader.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.torvodor.android.lib.activity.BaseActivity;
import com.torvodor.android.lib.auth.User;
import com.torvodor.android.lib.auth.UserSession;
import com.torvodor.android.lib.auth.UserSessionManager;
import com.torvodor.android.lib.util.AndroidUtil;
import com.torvodor.android.reader.R;
import com.torvodor.android.reader.dao.VocabularyDBHelper;
import com.torvodor.android.reader.dao.VocabularyManager;
import com.torvodor.android.reader.endpoint.VocabularySvc;
import com.torvodor.android.reader.endpoint.VocabularySvcApi;
import com.torvodor.android.reader.model.LanguagePair;
import com.torvodor.android.reader.model.Vocabulary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * The words saved on this device, one language pair at a time: star or delete a word, and upload
 * the words the server does not have yet (signed-in users).
 */
public class MyVocabularyActivity extends BaseActivity {
    private static final String TAG = MyVocabularyActivity.class.getSimpleName();

    private static final String SCREEN_NAME = "MyVocabulary";

    private VocabularyManager mVocabularyManager;

    /**
     * Same order as the spinner entries, so a spinner position indexes this list directly.
     */
    private List<LanguagePair> mLanguagePairs;

    private VocabularyListAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_vocabulary);
        setTitle(R.string.title_activity_my_vocabulary);

        // The singleton is initialised with a new helper on each creation; a failed open is only
        // logged and the screen goes on.
        VocabularyManager.initializeInstance(new VocabularyDBHelper(getApplicationContext()));
        mVocabularyManager = VocabularyManager.getInstance();
        try {
            mVocabularyManager.openDatabase();
        } catch (Exception e) {
            Log.e(TAG, "VocabularyManager failed to open!", e);
        }

        mAdapter = new VocabularyListAdapter(this);
        ListView listView = (ListView) findViewById(R.id.listViewVocabulary);
        // textViewEmpty is shown instead of the list while the adapter has no rows.
        listView.setEmptyView(findViewById(R.id.textViewEmpty));
        listView.setAdapter(mAdapter);

        mLanguagePairs = mVocabularyManager.getLanguagePairs();
        // Each spinner entry is the pair formatted through text_vocabulary_language_pair, source
        // first, then target.
        ArrayAdapter<String> pairAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item);
        pairAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        for (LanguagePair pair : mLanguagePairs) {
            pairAdapter.add(getString(R.string.text_vocabulary_language_pair,
                    pair.getSourceLanguage(), pair.getTargetLanguage()));
        }

        Spinner spinnerLanguagePair = (Spinner) findViewById(R.id.spinnerLanguagePair);
        spinnerLanguagePair.setAdapter(pairAdapter);
        spinnerLanguagePair.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                LanguagePair pair = mLanguagePairs.get(position);
                // Clearing first keeps rows of the previous pair out of the new list.
                mAdapter.clear();
                // A negative limit lists every word of the pair.
                mAdapter.addAll(mVocabularyManager.getVocabularyEntryList(pair.getSourceLanguage(),
                        pair.getTargetLanguage(), null, -1, 0));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        findViewById(R.id.buttonUpload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                uploadVocabulary();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        getTracker().setScreenName(SCREEN_NAME);
        getTracker().send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Closed after super.onDestroy, so the database stays open for the whole life of the
        // screen.
        mVocabularyManager.closeDatabase();
    }

    /**
     * Sends the words not uploaded yet, or changed since, and marks them uploaded.
     */
    private void uploadVocabulary() {
        Context context = getApplicationContext();
        UserSession userSession = UserSessionManager.getInstance(context).getSession();
        // Without a signed-in user the sign-in screen opens and nothing is sent.
        if (!userSession.isSignedIn()) {
            startActivity(new Intent(context, AuthActivity.class));
            return;
        }

        // The manager decides which words are pending; an empty answer ends here with a toast.
        final List<Vocabulary> entries = mVocabularyManager.getVocabularyEntryListToUpload();
        if (entries.isEmpty()) {
            Toast.makeText(this, R.string.msg_no_vocabulary_to_upload, Toast.LENGTH_SHORT).show();
            return;
        }

        User user = userSession.getUser(context);
        // One request carries every pending word with the user id, username and device id.
        VocabularySvc.init(context, AndroidUtil.getSecuredServiceUrl(context))
                .uploadVocabularyEntries(user.getId(), user.getUsername(), user.getUserDevice().getDeviceId(), entries)
                .enqueue(new retrofit2.Callback<String>() {
            @Override
            public void onResponse(Response<String> response) {
                // isSuccess holds for a 2xx status; any other status marks nothing, so the same
                // words are still pending on the next try.
                if (response.isSuccess()) {
                    for (Vocabulary entry : entries) {
                        // Each sent word is flagged in the database by its id.
                        mVocabularyManager.updateUploaded(entry.getId(), true);
                    }
                    // every word is on the server now, the listed ones too
                    for (int i = 0; i < mAdapter.getCount(); i++) {
                        mAdapter.getItem(i).setUploaded(true);
                    }
                    Toast.makeText(MyVocabularyActivity.this,
                            getString(R.string.msg_success_upload_vocabulary, entries.size()), Toast.LENGTH_SHORT).show();
                } else {
                    Log.e(TAG, "*** RetrofitError: " + response.code() + " - " + response.message());
                    Toast.makeText(MyVocabularyActivity.this, R.string.msg_fail_upload_vocabulary,
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Throwable t) {
                // Network or conversion failures land here; nothing is flagged.
                Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);
                Toast.makeText(MyVocabularyActivity.this, R.string.msg_fail_upload_vocabulary,
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Sends the new star (or, when starred is null, the deletion) of a word the server already
     * holds, for a signed-in user. A word not uploaded yet stays local.
     */
    private void sendUploadedEntryChange(Vocabulary vocabulary, Boolean starred) {
        Context context = getApplicationContext();
        UserSession userSession = UserSessionManager.getInstance(context).getSession();
        if (!vocabulary.isUploaded() || !userSession.isSignedIn()) {
            return;
        }

        User user = userSession.getUser(context);
        String deviceId = user.getUserDevice().getDeviceId();
        VocabularySvcApi svc = VocabularySvc.init(context, AndroidUtil.getSecuredServiceUrl(context));
        // A deletion sends a one-element id list to the batch delete; a star change sends the
        // single id and the new value.
        Call<String> call = starred == null
                ? svc.deleteVocabularyEntries(user.getId(), deviceId, Collections.singletonList(vocabulary.getId()))
                : svc.updateVocabularyEntryStarred(user.getId(), deviceId, vocabulary.getId(), starred);
        // The outcome is only logged, so the local change stands even when the server rejects it.
        call.enqueue(new retrofit2.Callback<String>() {
            @Override
            public void onResponse(Response<String> response) {
                if (!response.isSuccess()) {
                    Log.e(TAG, "*** RetrofitError: " + response.code() + " - " + response.message());
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);
            }
        });
    }

    private void showDeleteConfirmDialog(final Vocabulary vocabulary) {
        new AlertDialog.Builder(this)
                .setMessage(R.string.dialog_message_confirm_delete)
                .setNegativeButton(R.string.button_cancel, null)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The database row goes first, but the Vocabulary object still holds its
                        // id and uploaded flag, which sendUploadedEntryChange reads before the row
                        // leaves the adapter.
                        mVocabularyManager.deleteVocabularyEntry(vocabulary.getId());
                        sendUploadedEntryChange(vocabulary, null);
                        mAdapter.remove(vocabulary);
                        Toast.makeText(MyVocabularyActivity.this, R.string.msg_success_delete,
                                Toast.LENGTH_SHORT).show();
                    }
                })
                .show();
    }

    /**
     * A row: the star, the word and its definition, and the delete button.
     */
    private class VocabularyListAdapter extends ArrayAdapter<Vocabulary> {

        VocabularyListAdapter(Context context) {
            // A new ArrayList backs the adapter, so clear, addAll and remove can change it.
            super(context, R.layout.list_item_vocabulary, new ArrayList<Vocabulary>());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Only a missing convertView inflates a new row; recycled rows are rebound below.
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.list_item_vocabulary, parent, false);
            }

            final Vocabulary vocabulary = getItem(position);
            ((TextView) view.findViewById(R.id.textViewWord)).setText(vocabulary.getHeadword());
            ((TextView) view.findViewById(R.id.textViewDefinition)).setText(vocabulary.getDefinition());

            CheckBox checkBoxStar = (CheckBox) view.findViewById(R.id.checkBoxStar);
            // A recycled row keeps its listener: it is removed before the state is set.
            checkBoxStar.setOnCheckedChangeListener(null);
            checkBoxStar.setChecked(vocabulary.isStarred());
            checkBoxStar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    // The database, the model object and the server are updated in that order; the
                    // model update keeps the checkbox right when the row is bound again.
                    mVocabularyManager.updateStarred(vocabulary.getId(), isChecked);
                    vocabulary.setStarred(isChecked);
                    sendUploadedEntryChange(vocabulary, isChecked);
                }
            });

            // Each bind sets a new listener, so a recycled row deletes the word it now shows.
            view.findViewById(R.id.buttonDelete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDeleteConfirmDialog(vocabulary);
                }
            });

            return view;
        }
    }
}
