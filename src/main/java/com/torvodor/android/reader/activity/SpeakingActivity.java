/*
 * Reads a language, a text and a text type from the launching intent, hands them to an
 * AudioRecordView, and shows that view. The activity forwards its resume, pause and destroy
 * callbacks to the view, so the view's own lifecycle follows the screen. Each resume also reports
 * a "Speaking" screen view to the analytics tracker, and the action bar's home button closes the
 * activity.
 */
package com.torvodor.android.reader.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.torvodor.android.lib.activity.BaseActivity;
import com.torvodor.android.reader.R;
import com.torvodor.android.reader.view.AudioRecordView;

/**
 * Activity for speaking practice.
 */
public class SpeakingActivity extends BaseActivity {
    private static final String TAG = SpeakingActivity.class.getSimpleName();
    private static final String SCREEN_NAME = "Speaking";

    /**
     * Assigned in onCreate and used by every later lifecycle method, which relies on Android
     * calling onCreate before onResume, onPause or onDestroy.
     */
    private AudioRecordView mViewAudioRecord;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String language = intent.getStringExtra("language");
        String text = intent.getStringExtra("text");
        String textType = intent.getStringExtra("textType");
        boolean isSentence = false;
        // Only a text type of "sentence", in any letter case, marks the text as a sentence; any
        // other value leaves isSentence false.
        if (textType.equalsIgnoreCase("sentence")) {
            isSentence = true;
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The layout must be set before findViewById, or the record view lookup below finds
        // nothing.
        setContentView(R.layout.activity_speaking);

        mViewAudioRecord = (AudioRecordView) findViewById(R.id.viewAudioRecord);
        mViewAudioRecord.setSourceLanguage(language);
        mViewAudioRecord.setText(text, isSentence);
        mViewAudioRecord.show();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "*** onResume");
        super.onResume();

        mViewAudioRecord.onResume();

        // set screen name
        Tracker mTracker = getTracker();
        mTracker.setScreenName(SCREEN_NAME);
        mTracker.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public void onPause() {
        Log.d(TAG, "*** onPause");
        super.onPause();

        mViewAudioRecord.onPause();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "*** onDestroy");
        super.onDestroy();

        mViewAudioRecord.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            default:
                break;
        }
        // Returns true for every item, so the event counts as handled even when the switch takes
        // the default branch.
        return true;
    }

}
