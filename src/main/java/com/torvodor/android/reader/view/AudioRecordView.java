/*
 * Shows a scrollable text with three toggle buttons: one speaks the text through TextToSpeech, one
 * records the microphone into a 3GP file on external storage, and one plays that file back. Each
 * button has a boolean flag that says whether its next click starts or stops, and the button icon
 * follows that flag. setSourceLanguage must be called before the speak button is used, because it
 * creates the TextToSpeech engine. The host drives onResume, onPause and onDestroy, or show and
 * hide. While recording, a Handler ticks every second to show the elapsed time, and clicks are
 * reported as events to the Tracker of the hosting BaseActivity.
 */
package com.torvodor.android.reader.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v7.app.AlertDialog;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.torvodor.android.lib.activity.BaseActivity;
import com.torvodor.android.lib.util.AndroidUtil;
import com.torvodor.android.reader.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

public class AudioRecordView extends LinearLayout {
	
	private static final String TAG = "AudioRecordView";
	
	/**
	 * Static, so every instance shares one path; each constructor sets it again, and each
	 * recording overwrites the file that playback reads.
	 */
	private static String mFileName = null;

	private MediaRecorder mRecorder = null;
	private MediaPlayer mPlayer = null;

	/**
	 * True means the next click on the matching button starts its action; false means it stops it.
	 */
	private boolean mStartTextToSpeech = true;
	private boolean mStartRecording = true;
	private boolean mStartPlaying = true;
	
	/**
	 * Reset to 0 when recording starts and counted up by the timer handler; on stop it is sent as
	 * the analytics event value.
	 */
	private int mRunningTime = 0; // in seconds
	
	private TextView mTextViewContent;
	private TextToSpeech mTextToSpeech;
	private String mSourceLanguage;
	private TextView mTextViewTimer;
	private ImageButton mButtonTextToSpeech;
	private ImageButton mButtonRecord;
	private ImageButton mButtonPlay;
	/**
	 * Read from the view's XML attributes and used as the prefix of every analytics event
	 * category, as in "<screen>.AudioRecordView".
	 */
	private String mParentScreenName;
	private boolean mIsSentence;
	
	public AudioRecordView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	    TypedArray styledAttrs = context.getTheme().obtainStyledAttributes(
	    		attrs, R.styleable.AudioRecordView, 0, 0);
        try {
	        // Index 0 is the first attribute declared in the AudioRecordView styleable; the
	        // finally block recycles the TypedArray even if the read throws.
	        mParentScreenName = styledAttrs.getString(0);
		} finally {
		    styledAttrs.recycle();
		}		
        setupView();
        
		String appName = "ScanNews";
		String dirPath = AndroidUtil.mkdirsToExternalStorage(appName);
		mFileName = dirPath + "/audiorecord.3gp";
	}
	
	private void setupView() {
        LayoutInflater inflater = (LayoutInflater) getContext().
        		getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the layout's children are added to this view and the returned
        // root is this view itself.
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.view_audio_record, this, true);
        
        mTextViewContent = (TextView) layout.findViewById(R.id.textViewContent);
        mTextViewContent.setMovementMethod(new ScrollingMovementMethod());
        mTextViewTimer = (TextView) layout.findViewById(R.id.textViewTimer);
        
        mButtonTextToSpeech = (ImageButton) layout.findViewById(R.id.buttonTextToSpeech);
        mButtonTextToSpeech.setOnClickListener(mTextToSpeechButtonClickListener);
        
        mButtonRecord = (ImageButton) layout.findViewById(R.id.buttonRecord);
        mButtonRecord.setOnClickListener(mRecordButtonClickListener);
        
        mButtonPlay = (ImageButton) layout.findViewById(R.id.buttonPlay);
        mButtonPlay.setOnClickListener(mPlayButtonClickListener);
	}
	
	public void setSourceLanguage(String sourceLanguage) {
		mSourceLanguage = sourceLanguage;
		setupTextToSpeech(sourceLanguage);
	}
	
	private void setupTextToSpeech(final String sourceLanguage) {
		// An engine made for an earlier language is stopped and shut down before it is replaced,
		// so repeated calls keep only one engine.
		if (mTextToSpeech != null) {
			try {
				mTextToSpeech.stop();
				mTextToSpeech.shutdown();
			} catch (Exception e) {
	        	Log.e(TAG, e.getMessage(), e);
	        }
		}
        mTextToSpeech = new TextToSpeech(getContext(), 
				new TextToSpeech.OnInitListener() {
					@Override
					public void onInit(int status) {
						if (status == TextToSpeech.SUCCESS) {
							// Any code starting with "zh", such as "zh-TW", maps to
							// Locale.CHINESE; any other code, such as "fr", becomes new
							// Locale(code).
							Locale langLocale = Locale.ENGLISH;
							if (sourceLanguage.startsWith("zh"))
								langLocale = Locale.CHINESE;
							else
								langLocale = new Locale(sourceLanguage);
							// The language is set only when the result is exactly LANG_AVAILABLE;
							// any other result, including the country-level matches, leaves the
							// engine's default language in place.
							if (mTextToSpeech.isLanguageAvailable(langLocale) == 
									TextToSpeech.LANG_AVAILABLE) {
								mTextToSpeech.setLanguage(langLocale);
								Log.d(TAG, "*** Text To Speech is set to language: " + langLocale);
							} else {
								Log.e(TAG, "*** Text To Speech does not support language: " + langLocale);
							}
						} else {
							Log.e(TAG, "*** Sorry! Text To Speech failed...");
						}
					}
		});
        
        // Runs right after construction, before onInit has reported, so the listener is in place
        // before the first speak call.
        setTTSUtteranceProgressListener();
	}
	
	private void setTTSUtteranceProgressListener() {
		// UtteranceProgressListener exists from API 15, so older devices use the deprecated
		// completion listener instead.
		if (Build.VERSION.SDK_INT >= 15) {
			int listenerResult = mTextToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
				@Override
				public void onDone(String utteranceId) {
					Log.d(TAG, "*** OnUtteranceProgressListener:onDone("+utteranceId+")");
					// Only the id given in the speak click triggers the reset. Callbacks come off
					// the UI thread, so the icon change is posted to it, which requires the
					// context to be an Activity.
					if (utteranceId.equals("utteranceIdFromAudioRecordView")) {
						((Activity)getContext()).runOnUiThread(new Runnable(){
							@Override
							public void run() {
								onTextToSpeechCompleted();
							}
						});	
					}
				}
				@Override
				public void onError(String utteranceId) {
					Log.d(TAG, "*** OnUtteranceProgressListener:onError("+utteranceId+")");
					if (utteranceId.equals("utteranceIdFromAudioRecordView")) {
						((Activity)getContext()).runOnUiThread(new Runnable(){
							@Override
							public void run() {
								onTextToSpeechCompleted();
							}
						});	
					}
				}
				@Override
				public void onStart(String utteranceId) {
					Log.d(TAG, "*** OnUtteranceProgressListener:onStart("+utteranceId+")");
				}
			});
			if (listenerResult != TextToSpeech.SUCCESS) {
				Log.e(TAG, "Failed to add utterance progress listener");
			}
		} else {
			@SuppressWarnings("deprecation")
			int listenerResult = mTextToSpeech.setOnUtteranceCompletedListener(
				new TextToSpeech.OnUtteranceCompletedListener() {
					@Override
					public void onUtteranceCompleted(String utteranceId) {
						Log.d(TAG, "*** OnUtteranceCompletedListener:onUtteranceCompleted("+utteranceId+")");
						if (utteranceId.equals("utteranceIdFromAudioRecordView")) {
							((Activity)getContext()).runOnUiThread(new Runnable(){
								@Override
								public void run() {
									onTextToSpeechCompleted();
								}
							});	
						}
					}
			});
			if (listenerResult != TextToSpeech.SUCCESS) {
				Log.e(TAG, "Failed to add utterance completed listener");
			}
		}
	}
	
	/**
	 * Sentences are left-aligned in normal weight and single words are centered in bold;
	 * mIsSentence later chooses "sentence" or "word" in analytics labels.
	 */
	public void setText(String text, boolean isSentence) {
		mTextViewContent.setText(text);
		if (isSentence) {
			mIsSentence = true;
			mTextViewContent.setGravity(Gravity.LEFT);
			mTextViewContent.setTypeface(Typeface.create(mTextViewContent.getTypeface(), Typeface.NORMAL));
		} else {
			mIsSentence = false;
			mTextViewContent.setGravity(Gravity.CENTER_HORIZONTAL);
			mTextViewContent.setTypeface(Typeface.create(mTextViewContent.getTypeface(), Typeface.BOLD));
		}
	}
	
	/**
	 * Creates a fresh player and recorder; startRecording and startPlaying replace them with new
	 * instances anyway.
	 */
	public void onResume() {
		Log.d(TAG, "*** onResume");
		mPlayer = new MediaPlayer();
		mRecorder = new MediaRecorder();
	}
	
	/**
	 * The recorder is released without stop(), so an in-progress recording ends here. The timer
	 * handler is cleared, and the toggle flags keep their values.
	 */
	public void onPause() {
		Log.d(TAG, "*** onPause");
		// What value 1 is the timer tick, so this ends the once-per-second loop.
		mHandlerTimer.removeMessages(1);
		if (mTextToSpeech != null) {
			mTextToSpeech.stop();
		}
		
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }
        if (mPlayer != null) {
	        mPlayer.release();
	        mPlayer = null;
        }
	}
	
	public void onDestroy() {
		Log.d(TAG, "*** onDestroy");
		if (mTextToSpeech != null) {
			mTextToSpeech.stop();
	        mTextToSpeech.shutdown();
		}
	}
	
	/**
	 * show and hide pair the visibility change with onResume and onPause, so a hidden view holds
	 * no player or recorder.
	 */
	public void show() {
		this.setVisibility(View.VISIBLE);
		this.onResume();
	}
	public void hide() {
		this.setVisibility(View.GONE);
		this.onPause();
	}
	
	/**
	 * Runs on the UI thread when an utterance ends or fails, and returns the speak button to its
	 * start state.
	 */
	public void onTextToSpeechCompleted() {
		mButtonTextToSpeech.setImageResource(R.drawable.ic_speaker1);
		mStartTextToSpeech = true;
	}
	
	OnClickListener mTextToSpeechButtonClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
        	// The timer belongs only to recording, so speaking hides it.
        	mTextViewTimer.setVisibility(View.INVISIBLE);
        	
        	String text = mTextViewContent.getText().toString().trim();
        	Log.d(TAG, "TextToSpeech button clicked: " + text);
            // Blank or whitespace-only text makes the click do nothing, and the flag is left
            // unchanged.
            if (!text.equals("")) {
	            if (mStartTextToSpeech) {
	                HashMap<String, String> myHashAlarm = new HashMap<String, String>();
	        		String utteranceID = "utteranceIdFromAudioRecordView";
	        		myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceID);
	        		// QUEUE_FLUSH drops anything still queued. The params map carries the
	        		// utterance id that the progress listeners match.
	        		mTextToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, myHashAlarm);
	            } else {
	            	mTextToSpeech.stop();
	            }
	            
	            // The flag is still its pre-click value: true means speech just started, so the
	            // stop icon is shown and an event is sent.
	            if (mStartTextToSpeech) {
	            	mButtonTextToSpeech.setImageResource(R.drawable.ic_stop_play);
	            	
	            	String searchMode = "word";
	            	if (mIsSentence)
	            		searchMode = "sentence";
	        		Tracker t = ((BaseActivity)getContext()).getTracker();
	        		t.send(new HitBuilders.EventBuilder()
	        			.setCategory(mParentScreenName + "." + TAG)
	        			.setAction("textToSpeechButtonClicked")
	        			.setLabel(searchMode + ": " + mSourceLanguage + "-" + 
	        					AndroidUtil.getUserLanguage(getContext()))
	        			.build()
	        		);
	            } else {
	            	mButtonTextToSpeech.setImageResource(R.drawable.ic_speaker1);
	            }
	            
	            // Flipped only for non-blank text, after both branches have read the old value.
	            mStartTextToSpeech = !mStartTextToSpeech;
            }
        }
    };
    
    OnClickListener mPlayButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // startPlaying may flip mStartPlaying itself. On a failed start with the flag true, it
            // flips to false, the else branch shows the play icon, and the flip below returns it
            // to true, ready to start.
            onPlay(mStartPlaying);
            
            if (mStartPlaying) {
            	mButtonPlay.setImageResource(R.drawable.ic_stop_play);
            } else {
            	mButtonPlay.setImageResource(R.drawable.ic_play);
            }
            mStartPlaying = !mStartPlaying;
        }
    };
    
    OnClickListener mRecordButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The icon and flag change only when onRecord succeeds, so a failed start leaves the
            // button ready to start again.
            boolean ok = onRecord(mStartRecording);
            
            if (ok) {
	            if (mStartRecording) {
	            	mButtonRecord.setImageResource(R.drawable.ic_stop_record);
	            } else {
	            	mButtonRecord.setImageResource(R.drawable.ic_microphone1);
	            }
	            mStartRecording = !mStartRecording;
            }
        }
    };
    
    // Updates the recording timer once per second and re-posts itself
    private Handler mHandlerTimer = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    		int what = msg.what;
    		
    	    // For example, mRunningTime 75 gives m 1 and s 15, shown as "01 : 15".
    	    int m = (mRunningTime/60);
    	    int s = (mRunningTime%60);
    		String strTime = String.format("%02d : %02d", m, s);
    		
    		// The next tick is queued before the display is updated; the chain continues until
    		// removeMessages(1) is called.
    		sendEmptyMessageDelayed(what, 1000);
    		
    		mTextViewTimer.setText(strTime);
    		mTextViewTimer.invalidate();
    		
    		// Incremented after display, so the first tick shows 00 : 00 and the value ends one
    		// above the last shown second.
    		mRunningTime++;
    	}
    };
    
    /**
     * When starting, returns the result of startRecording; the stop branch always returns true.
     */
    private boolean onRecord(boolean start) {
        boolean ok = true;
    	
    	if (start) {
            ok = startRecording();
        } else {
            // The timer stops before the recorder. mRunningTime keeps its last count so it can be
            // sent as the event value.
            mHandlerTimer.removeMessages(1);
            stopRecording();
            
            String searchMode = "word";
        	if (mIsSentence)
        		searchMode = "sentence";
    		Tracker t = ((BaseActivity)getContext()).getTracker();
    		t.send(new HitBuilders.EventBuilder()
    			.setCategory(mParentScreenName + "." + TAG)
    			.setAction("recordButtonClicked")
    			.setLabel(searchMode + ": " + mSourceLanguage + "-" + 
    					AndroidUtil.getUserLanguage(getContext()))
    			.setValue(mRunningTime)
    			.build()
    		);
        }
    	
    	return ok;
    }

    /**
     * Only a start sends an analytics event; a stop just releases the player.
     */
    private void onPlay(boolean start) {
        mTextViewTimer.setVisibility(View.INVISIBLE);
    	
    	if (start) {
            startPlaying();
            
            String searchMode = "word";
        	if (mIsSentence)
        		searchMode = "sentence";
    		Tracker t = ((BaseActivity)getContext()).getTracker();
    		t.send(new HitBuilders.EventBuilder()
    			.setCategory(mParentScreenName + "." + TAG)
    			.setAction("playButtonClicked")
    			.setLabel(searchMode + ": " + mSourceLanguage + "-" + 
    					AndroidUtil.getUserLanguage(getContext()))
    			.build()
    		);
    	} else {
            stopPlaying();
        }
    }

    private void startPlaying() {
    	// Any earlier player is released before a new one is made, so repeated plays hold only one
    	// player.
    	if (mPlayer != null) {
    		mPlayer.release();
    	}
    	mPlayer = new MediaPlayer();
	    // When playback ends on its own, the icon and flag return to the start state without a
	    // click.
	    mPlayer.setOnCompletionListener(new OnCompletionListener(){
	        @Override
	        public void onCompletion(MediaPlayer mp) {
	        	mButtonPlay.setImageResource(R.drawable.ic_play);
	            mStartPlaying = !mStartPlaying;
	        }
	    });
    	
        try {
            // prepare is synchronous; an IOException from setDataSource or prepare, for example
            // when no recording exists yet, resets the icon and flag like a completion.
            mPlayer.setDataSource(mFileName);
            mPlayer.prepare();
            mPlayer.start();
        } catch (IOException e) {
            Log.e(TAG, "*** MediaPlayer prepare() failed!", e);
            mButtonPlay.setImageResource(R.drawable.ic_play);
            mStartPlaying = !mStartPlaying;
        }
    }

    private void stopPlaying() {
        mPlayer.release();
        mPlayer = null;
    }

    /**
     * Returns false only when configuring or starting throws a RuntimeException; prepare failures
     * are logged, and start is still tried.
     */
    private boolean startRecording() {
        boolean ok = true;
        
        try {
	    	// The setters run in the order MediaRecorder requires: source, output format, encoder,
	    	// then file. A RuntimeException here, for example when audio recording permission is
	    	// missing, shows the permission message.
	    	mRecorder = new MediaRecorder();
	        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
	        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
	        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
	        mRecorder.setOutputFile(mFileName);
        } catch (RuntimeException e) {
        	alert(TAG, this.getContext().getString(R.string.dialog_message_permit_audio_record_permission));
        	Log.e(TAG, "*** MediaRecorder setAudioSource() failed!", e);
        	ok = false;
        	return ok;
        }
        
        try {
            mRecorder.prepare();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        	Log.e(TAG, "*** MediaRecorder prepare() failed!", e);
        } catch (IOException e) {
        	Log.e(TAG, "*** MediaRecorder prepare() failed!", e);
        }
        
        try {
        	mRecorder.start();
        } catch (RuntimeException e) {
        	alert(TAG, this.getContext().getString(R.string.dialog_message_permit_audio_record_permission));
        	Log.e(TAG, "*** MediaRecorder start() failed!", e);
        	ok = false;
        	return ok;
        }
        
        // The counter resets and the timer starts only after start() succeeds, so a failed start
        // shows no timer.
        mRunningTime = 0;
        mTextViewTimer.setVisibility(View.VISIBLE);
		mHandlerTimer.sendEmptyMessage(1);
		
		return ok;
    }

    private void stopRecording() {
    	try {
	        // stop() throws RuntimeException if no valid data was recorded, and it is caught
	        // here.
	        mRecorder.stop();
	        // Release and clearing the field happen only when stop() succeeds.
	        mRecorder.release();
	        mRecorder = null;
    	} catch (RuntimeException e) {
    		Log.e(TAG, e.getMessage(), e);
    	}
    }
    
    /**
     * The dialog has one neutral OK button with no listener, which just closes it; callerTag is
     * used only for the log line.
     */
    private void alert(String callerTag, String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this.getContext());
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(callerTag, "Showing alert dialog: " + message);
        bld.create().show();
    }
}
