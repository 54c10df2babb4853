/*
 * Preference screen activity base that adds one helper, getTracker, reading the analytics tracker
 * from the application cast to MyApplication.
 */
package com.torvodor.android.lib.activity;

import android.preference.PreferenceActivity;

import com.google.android.gms.analytics.Tracker;

/**
 * 기본 PreferenceActivity 클래스.
 */
public class BasePreferenceActivity extends PreferenceActivity {
  protected synchronized Tracker getTracker() {
    Tracker tracker = ((MyApplication) getApplication()).getTracker();
    return tracker;
  }
}
