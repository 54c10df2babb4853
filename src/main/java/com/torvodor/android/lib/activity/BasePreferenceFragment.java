/*
 * Preference fragment base that offers subclasses the JVM default locale and the application's
 * analytics tracker.
 */
package com.torvodor.android.lib.activity;

import android.annotation.SuppressLint;
import android.preference.PreferenceFragment;

import com.google.android.gms.analytics.Tracker;

import java.util.Locale;

/**
 * 환경설정 PreferenceFragment 클래스.
 */
@SuppressLint("NewApi")
public class BasePreferenceFragment extends PreferenceFragment {
  /**
   * 기본 로케일을 반환한다.
   *
   * @return 로케일
   */
  public Locale getDefaultLocale() {
    return Locale.getDefault();
  }

  /**
   * Needs an attached activity; when detached, getActivity() is null and this throws
   * NullPointerException.
   */
  protected synchronized Tracker getTracker() {
    Tracker tracker = ((MyApplication) getActivity().getApplication()).getTracker();
    return tracker;
  }
}
