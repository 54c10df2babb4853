/*
 * A layout-backed view that renders one dictionary entry as styled HTML inside a scrolling text
 * view. The constructor reads a styled attribute and inflates the layout, which makes the scroll
 * and text views available to setDictionary. setDictionary converts a WordEntry into an HTML
 * string and then into a span. show and hide toggle visibility between visible and gone.
 */
package com.torvodor.android.reader.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torvodor.android.lib.widget.text.HtmlTagHandler;
import com.torvodor.android.reader.R;
import com.torvodor.android.reader.model.WordDefinition;
import com.torvodor.android.reader.model.WordEntry;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DictionaryView extends LinearLayout {

	/**
	 * Constants
	 */
	private static final String TAG = "DictionaryView";

	/**
	 * Callbacks
	 */
	public interface DictionaryCallbacks {
		
	}

	/**
	 * Held weakly, so this view does not keep its callback container reachable.
	 */
	private WeakReference<DictionaryCallbacks> mCallbackRef;

	/**
	 * A container that does not implement DictionaryCallbacks is rejected with a
	 * ClassCastException whose message names the container.
	 */
	public void setCallbackContainer(Object container) {
		try {
			mCallbackRef = new WeakReference<DictionaryCallbacks>(
					(DictionaryCallbacks) container);
		} catch (ClassCastException e) {
			throw new ClassCastException(container.toString()
					+ " must implement DictionaryCallbacks");
		}
	}
	
	/**
	 * Global instance variables
	 */
	private String mParentScreenName;
	private ScrollView mScrollView;
	private TextView mTextViewWord;

	/**
	 * Constructor
	 */
	public DictionaryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.DictionaryView, 0, 0);
		try {
			// Attribute index 0 of the DictionaryView styleable is read as the parent screen name.
			// The array is recycled even if reading fails.
			mParentScreenName = a.getString(0);
		} finally {
			a.recycle();
		}
		setupView();
	}

	private void setupView() {
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.view_dictionary, this, true);

		mScrollView = (ScrollView) view.findViewById(R.id.scrollView);
		mTextViewWord = (TextView) view.findViewById(R.id.textViewWord);
	}
	
	/**
	 * Custom methods
	 */
	public void setDictionary(WordEntry wordEntry) {
		// Scrolling back to the top happens even for a null entry. In that case the previously
		// shown text stays in place.
		mScrollView.scrollTo(0, 0);
		if (wordEntry != null) {
			String html = buildDictionaryHtml(wordEntry);
			// Html.fromHtml hands tags it does not handle itself to HtmlTagHandler, which matters
			// for the list tags this builder emits.
			CharSequence span = Html.fromHtml(html, null, new HtmlTagHandler());
			mTextViewWord.setText(span);
		}
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}

	/**
	 * Private methods
	 */
	private static String buildDictionaryHtml(WordEntry wordEntry) {
		StringBuilder sbHtml = new StringBuilder();

		wordEntry.getId();
		String word = wordEntry.getWord();
		wordEntry.getType();
		Map<String, String> mapPronunciation = wordEntry.getPronunciation();
		LinkedHashMap<String, List<WordDefinition>> mapDefinitions = wordEntry
				.getDefinitions();

		// The word heading is always emitted first, even when there are no definitions.
		sbHtml.append("<h4><font color=#005fc1>").append(word)
				.append("</font></h4>");

		int mapDefIndex = 0;
		// With a null definition map, the output is only the heading plus "No definition!", and
		// the pronunciation section is skipped.
		if (mapDefinitions == null) {
			sbHtml.append("No definition!");
			return sbHtml.toString();
		}

		int mapDefSize = mapDefinitions.size();
		for (Map.Entry<String, List<WordDefinition>> entry : mapDefinitions
				.entrySet()) {
			String pos = entry.getKey();
			List<WordDefinition> definitions = entry.getValue();
			int defSize = definitions.size();

			// Parts of speech other than "word" and "idiom" get a bold upper-cased label. The
			// first label opens the outer list, and later labels are separated by a line break.
			if (mapDefIndex == 0) {
				if (!pos.equalsIgnoreCase("word") && !pos.equalsIgnoreCase("idiom")) {
					sbHtml.append("<ul>");
					sbHtml.append("<li><b>").append(pos.toUpperCase()).append("</b>");
				}
			} else {
				if (mapDefIndex <= mapDefSize - 1 && !pos.equalsIgnoreCase("word")
						&& !pos.equalsIgnoreCase("idiom")) {
					sbHtml.append("<br><li><b>").append(pos.toUpperCase())
							.append("</b>");
				}
			}

			// Only when there is exactly one part of speech with exactly one definition is that
			// definition written inline after a colon. For example, "noun" with one sense yields a
			// NOUN heading followed by ": definition".
			if (mapDefSize == 1 && defSize == 1) {
				for (WordDefinition definition : definitions) {
					List<WordDefinition.Example> examples = definition.getExamples();
					if (!pos.equalsIgnoreCase("word") && !pos.equalsIgnoreCase("idiom")) {
						sbHtml.append(": ");
					}
					sbHtml.append(definition.getDefinition());

					if (examples != null && examples.size() > 0) {
						// Only the first example is shown. Its translation is appended in
						// parentheses when non-empty.
						WordDefinition.Example firstExample = examples.get(0);
						String translation = firstExample.getTranslation();
						sbHtml.append("<br><font color=#888888>").append(
								firstExample.getExample());
						if (translation != null && !translation.equals("")) {
							sbHtml.append(" (").append(translation).append(")");
						}
						sbHtml.append("</font>");
					}
				}

			} else {
				// Every other shape lists each definition as a numbered item under its part of
				// speech.
				sbHtml.append("<ol>");
				for (WordDefinition definition : definitions) {
					List<WordDefinition.Example> examples = definition.getExamples();

					sbHtml.append("<li>").append(definition.getDefinition());

					if (examples != null && examples.size() > 0) {
						WordDefinition.Example firstExample = examples.get(0);
						String translation = firstExample.getTranslation();
						sbHtml.append("<br><font color=#888888>").append(
								firstExample.getExample());
						if (translation != null && !translation.equals("")) {
							sbHtml.append(" (").append(translation).append(")");
						}
						sbHtml.append("</font>");
					}

					sbHtml.append("</li>");
				}

				sbHtml.append("</ol>");
			}

			// The outer list is closed only after the last entry, and only when that entry's part
			// of speech is not "word" or "idiom".
			if (mapDefIndex == (mapDefSize - 1)) {
				if (!pos.equalsIgnoreCase("word") && !pos.equalsIgnoreCase("idiom")) {
					sbHtml.append("</li>");
					sbHtml.append("</ul>");
				}
			}

			mapDefIndex++;
		} // End of Map Entry iteration

		if (mapPronunciation != null && mapPronunciation.size() > 0) {
			sbHtml.append("<br><b><font color=#888888>");
			for (Map.Entry<String, String> entry : mapPronunciation.entrySet()) {
				String pronKey = entry.getKey();
				String pronVal = entry.getValue();
				// Keys default, us and uk get a short label prefix. Any other key still prints its
				// bracketed value, just without a label.
				if (pronKey.equalsIgnoreCase("default")) {
					sbHtml.append("미·영 ");
				} else if (pronKey.equalsIgnoreCase("us")) {
					sbHtml.append("미 ");
				} else if (pronKey.equalsIgnoreCase("uk")) {
					sbHtml.append("영 ");
				}
				sbHtml.append("[").append(pronVal).append("]").append(" ");
			}
			sbHtml.append("</font></b>");
		}

		return sbHtml.toString();
	}

}
