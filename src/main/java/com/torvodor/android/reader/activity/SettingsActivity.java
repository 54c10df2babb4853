/*
 * Shows the settings screen by placing one SettingsFragment in the container and hands the sign-in
 * result back to that fragment.
 */
package com.torvodor.android.reader.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.torvodor.android.lib.activity.BaseActivity;
import com.torvodor.android.reader.R;

/**
 * Hosts SettingsFragment, a framework PreferenceFragment. The fragment starts sign-in on this
 * activity (request 30), so that result is passed on to it.
 */
public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // On recreation the fragment manager restores the fragment by itself, so adding it again
        // would stack a second copy in the container.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.container, new SettingsFragment()).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SettingsFragment.REQUEST_CODE_SIGN_IN) {
            // Only the sign-in request is forwarded, and the fragment in the container is the one
            // added in onCreate.
            getFragmentManager().findFragmentById(R.id.container).onActivityResult(requestCode, resultCode, data);
        }
    }
}
