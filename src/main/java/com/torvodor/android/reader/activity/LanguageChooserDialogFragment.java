package com.torvodor.android.reader.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.torvodor.android.reader.R;

import java.lang.ref.WeakReference;

/**
 * Single-choice language dialog; expects a "selectedLanguageCode" argument and reports the chosen
 * code and name to a listener set through setListener.
 */
public class LanguageChooserDialogFragment extends DialogFragment {

	/* The container that creates an instance of this dialog fragment must
	 * implement this interface in order to receive event callbacks. */
	public interface LanguageChooserDialogListener {
		public void onLanguageSelected(String languageCode, String languageName);
	}

	private WeakReference<LanguageChooserDialogListener> mListenerRef;
	private String[] mLanguageNames;
	private String[] mLanguageCodes;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	public void setListener(Object listener) {
		// Verify that the container implements the callback interface
		try {
			mListenerRef = new WeakReference<LanguageChooserDialogListener>((LanguageChooserDialogListener) listener);
		} catch (ClassCastException e) {
			// The container doesn't implement the interface, throw exception
			throw new ClassCastException(listener.toString() + " must implement LanguageChooserDialogListener");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Throws if no arguments bundle was supplied; a missing or unknown code leaves nothing
		// preselected.
		String selectedLanguageCode = getArguments().getString("selectedLanguageCode");
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.dialog_title_select_page_language);

		loadData();

		int selectedPosition = getPosition(selectedLanguageCode);
		// A null click listener means a tap only moves the check mark; the choice is read when OK
		// is pressed.
		builder.setSingleChoiceItems(mLanguageNames, selectedPosition, null);

		builder.setPositiveButton(R.string.button_ok, mPositiveListener);
		builder.setNegativeButton(R.string.button_cancel, null);

		// Create the AlertDialog object and return it
		AlertDialog dialog = builder.create();
		return dialog;
	}

	DialogInterface.OnClickListener mPositiveListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			AlertDialog alert = (AlertDialog) dialog;
			// Reads the checked row from the dialog's list, since the tap itself is not recorded.
			int position = alert.getListView().getCheckedItemPosition();
			// nothing checked
			if (position < 0) {
				return;
			}

			LanguageChooserDialogListener callbackActivity = mListenerRef == null ? null : mListenerRef.get();
			// Codes and names are parallel arrays, so position indexes both; the listener may
			// be gone because only a weak reference is kept.
			if (callbackActivity == null) {
				return;
			}
			callbackActivity.onLanguageSelected(mLanguageCodes[position], mLanguageNames[position]);
		}
	};

	/**
	 * Both arrays must have the same length and order for the code-to-name pairing to hold.
	 */
	private void loadData() {
		mLanguageNames = getResources().getStringArray(R.array.pref_languages_entries);
		mLanguageCodes = getResources().getStringArray(R.array.pref_languages_values);
	}

	/**
	 * Returns the first index whose code equals languageCode, or -1 when none matches or
	 * languageCode is null.
	 */
	private int getPosition(String languageCode) {
		for (int i = 0; i < mLanguageCodes.length; i++) {
			if (mLanguageCodes[i].equals(languageCode)) {
				return i;
			}
		}

		return -1;
	}
}
