/*
 * Builds a settings dialog from the "title" and "description" arguments, with OK and Cancel
 * buttons plus three font-size buttons, each forwarding its click to a listener. The listener is
 * registered through setCallbackContainer and held only weakly, so every handler fetches it
 * through getListener and skips the call if it was never set or has been collected. setTitle works
 * only after onCreateDialog has built the dialog.
 */
package com.torvodor.android.reader.webview;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torvodor.android.reader.R;

import java.lang.ref.WeakReference;

public class WebViewSettingsDialogFragment extends DialogFragment
{
	public interface WebViewSettingsDialogListener
	{
		void onDialogPositiveClick(WebViewSettingsDialogFragment dialog);
		void onDialogNegativeClick(WebViewSettingsDialogFragment dialog);
		void onFontSizeNormal(WebViewSettingsDialogFragment dialog);
		void onFontSizeLarger(WebViewSettingsDialogFragment dialog);
		void onFontSizeSmaller(WebViewSettingsDialogFragment dialog);
	}
	
	/**
	 * Casts the container to the listener interface and wraps it weakly; a container that does not
	 * implement it gets a ClassCastException naming the container. A null container casts without
	 * error and yields a reference whose get returns null, so all clicks are then ignored.
	 */
	public void setCallbackContainer(Object callbackContainer)
	{
		try
		{
			mListenerRef = new WeakReference<WebViewSettingsDialogListener>((WebViewSettingsDialogListener)callbackContainer);
		}
		catch (ClassCastException e)
		{
			// The container doesn't implement the interface, throw exception
			throw new ClassCastException(callbackContainer.toString() + " must implement WebViewSettingsDialogListener");
		}
	}
	
	// Use this instance of the interface to deliver action events
	private WeakReference<WebViewSettingsDialogListener> mListenerRef;
	/**
	 * Kept so setTitle can retitle the dialog after creation.
	 */
	private Dialog mDialog;
	private TextView mTextViewDescription;

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
	}
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Both values come from the fragment arguments, so the arguments Bundle must be set before
		// the dialog is shown; a missing key gives a null title or description.
		String title = getArguments().getString("title");
		String description = getArguments().getString("description");
		
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		View contentView = getActivity().getLayoutInflater().inflate(R.layout.fragment_webview_settings, null);
		builder.setView(contentView)
			.setTitle(title)
			.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					WebViewSettingsDialogListener listener = getListener();
					if (listener != null)
						listener.onDialogPositiveClick(WebViewSettingsDialogFragment.this);
				}
			})
			.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					// Cancels the dialog first, then notifies the listener.
					WebViewSettingsDialogFragment.this.getDialog().cancel();
					WebViewSettingsDialogListener listener = getListener();
					if (listener != null)
						listener.onDialogNegativeClick(WebViewSettingsDialogFragment.this);
				}
			});

		// Create the AlertDialog object and return it
		mDialog = builder.create();
		
		mTextViewDescription = (TextView)contentView.findViewById(R.id.textViewDescription);
		mTextViewDescription.setText(description);
		
		// These buttons belong to the inflated layout, not the dialog's button bar, so clicking
		// them notifies the listener without closing the dialog.
		Button buttonFontSizeNormal = (Button)contentView.findViewById(R.id.buttonFontSizeNormal);
		buttonFontSizeNormal.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				WebViewSettingsDialogListener listener = getListener();
				if (listener != null)
					listener.onFontSizeNormal(WebViewSettingsDialogFragment.this);
			}
		});
		
		Button buttonFontSizeLarger = (Button)contentView.findViewById(R.id.buttonFontSizeLarger);
		buttonFontSizeLarger.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				WebViewSettingsDialogListener listener = getListener();
				if (listener != null)
					listener.onFontSizeLarger(WebViewSettingsDialogFragment.this);
			}
		});
		
		Button buttonFontSizeSmaller = (Button)contentView.findViewById(R.id.buttonFontSizeSmaller);
		buttonFontSizeSmaller.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				WebViewSettingsDialogListener listener = getListener();
				if (listener != null)
					listener.onFontSizeSmaller(WebViewSettingsDialogFragment.this);
			}
		});
		return mDialog;
	}
	
	private WebViewSettingsDialogListener getListener()
	{
		return mListenerRef != null ? mListenerRef.get() : null;
	}
	
	/**
	 * Throws a NullPointerException if called before onCreateDialog has assigned mDialog.
	 */
	public void setTitle(String title)
	{
		mDialog.setTitle(title);
	}
}
