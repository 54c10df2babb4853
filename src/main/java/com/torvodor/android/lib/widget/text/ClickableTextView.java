/*
 * Shows text in a TextView whose words or HTML links become clickable spans. setPlainText passes
 * the string to TextParser.parseText, joins the resulting tokens with spaces into a
 * SpannableStringBuilder, and wraps each token in a StyleClickableSpan that hands clicks, with the
 * token, to the listener set on the view. Tokens with a TAG_ID attribute also get the link color,
 * size and style read from XML attributes. setHtmlText converts HTML with Html.fromHtml and swaps
 * each URLSpan for a ClickableSpan that only logs the URL. Every constructor installs
 * LinkMovementMethod, which is what delivers touches to these spans.
 */
package com.torvodor.android.lib.widget.text;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.torvodor.android.reader.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Text View with bindable/clickable tokens(Link management), HTML content management
 *
 * @see android.widget.TextView
 */
public class ClickableTextView extends TextView {

    /**
     * Key under which TextParser stores a link's id. buildSpannableString styles a token as a link
     * whenever this key is present, even if its value is null.
     */
    public static final String ATTR_KEY_TAG_ID = "TAG_ID";
    private static final String TAG = ClickableTextView.class.getSimpleName();

    /**
     * Styling values for tagged tokens, where -1 and null mean the paint is left unchanged. The
     * one-argument constructor reads no XML and keeps these defaults.
     */
    private int mLinkTextColor = -1;
    private float mLinkTextSize = -1;
    private String mLinkTextStyle;
    /**
     * Per instance, held for as long as this view.
     */
    private OnClickListener mOnClickListener;


    public ClickableTextView(Context context) {
        super(context, null, 0);
        init();
    }

    /**
     * Overloads View's setter with the token-aware listener type. Each span copies the listener
     * when setPlainText builds it, so set it first: text built earlier keeps the listener it had,
     * possibly null.
     */
    public void setOnClickListener(OnClickListener l) {
        mOnClickListener = l;
    }

    public ClickableTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClickableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Values are read by index within the ClickableTextView styleable array, and the
        // TypedArray is recycled once they are read.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ClickableTextView, defStyleAttr, 0);
        // 0xFFFFFFFF equals -1 as an int, so with no color attribute the span keeps the paint's
        // color, and an explicit opaque white behaves the same.
        mLinkTextColor = ta.getColor(0, 0xFFFFFFFF);
        // The fallback 14 is taken as pixels, so tagged tokens are drawn at 14px when no size
        // attribute is given.
        mLinkTextSize = ta.getDimension(1, 14);
        mLinkTextStyle = ta.getString(2);
        ta.recycle();
        init();
    }

    private void init() {
        setMovementMethod(LinkMovementMethod.getInstance()); //This is required to make link clickable
    }

    /**
     * For plain text
     *
     * @see #setText(CharSequence)
     */
    public void setPlainText(String text) {
        setText(buildSpannableString(text), BufferType.SPANNABLE);
    }

    /**
     * To fill HTML links
     *
     * @see #setText(CharSequence)
     */
    public void setHtmlText(String text) {
        // Links from HTML only log their URL when clicked; the view's OnClickListener is not
        // attached to them.
        setText(buildHtmlSpannableString(text), BufferType.SPANNABLE);
    }

    /**
     * To handle HTML links
     */
    private SpannableStringBuilder buildHtmlSpannableString(String text) {
        CharSequence sequence = Html.fromHtml(text);
        SpannableStringBuilder ssb = new SpannableStringBuilder(sequence);
        // Html.fromHtml represents anchor links as URLSpans. All of them across the whole text are
        // collected before the loop replaces them.
        URLSpan[] urls = ssb.getSpans(0, sequence.length(), URLSpan.class);
        for (URLSpan span : urls) {
            makeLinkClickable(ssb, span);
        }
        return ssb;
    }

    /**
     * Links Ready to be clicked
     */
    protected void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span) {
        // The replacement span takes the same start, end and flags, so it covers exactly the link
        // text.
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            public void onClick(View view) {
                Log.d(ClickableTextView.class.getSimpleName(), "*** html clicked: " + span.getURL());
            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
        // Removing the URLSpan keeps its own click behaviour from firing alongside the logging
        // span.
        strBuilder.removeSpan(span);
    }

    /**
     * To handle Bindable/Clickable links
     */
    private SpannableStringBuilder buildSpannableString(String text) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        Token prevToken = null;
        List<Token> tokens = TextParser.parseText(text);
        for (int i = 0; i < tokens.size(); ++i) {
            Token token = tokens.get(i);
            // A space goes before every token except the first, an END_SYMBOL token, or a token
            // that follows a START_SYMBOL token. Example: tokens '(', 'hi', ')' join as '(hi)',
            // while 'hi' and 'there' join as 'hi there'.
            if (ssb.length() > 0
                    && !token.containsAttribute("END_SYMBOL")    // do not separate using ' '
                    && prevToken != null && !prevToken.containsAttribute("START_SYMBOL") // do not separate using ' '
                    ) {
                ssb.append(" ");
            }
            // prevToken is still null at i == 0, so the first token gets the <START> marker
            // instead. The last token gets <END> below.
            String strPrevToken = (i == 0) ? "<START>" : prevToken.getToken(); //<START>지정
            String strNextToken = "<END>";
            if (i < tokens.size() - 1) {
                Token nextToken = tokens.get(i + 1);
                strNextToken = (nextToken != null) ? nextToken.getToken() : null;
            }
            Map<String, Object> linguisticContext = new HashMap<String, Object>(); //Tokens 사이의 관계 정의
            linguisticContext.put("backwardToken", strPrevToken);
            linguisticContext.put("forwardToken", strNextToken);
            // Stored on the token so a click listener can read the neighbouring words from the
            // Token it receives.
            token.addAttribute("linguisticContext", linguisticContext);
            // The span covers only the token text, so the separating space stays outside every
            // span.
            int start = ssb.length();
            String strToken = token.getToken();
            ssb.append(strToken);
            int end = ssb.length();
            // Every token gets a clickable span, whether linked or not. A null listener makes
            // clicks do nothing.
            StyleClickableSpan clickableSpan = new StyleClickableSpan(token);
            clickableSpan.setOnClickListener(mOnClickListener);
            if (token.containsAttribute(ClickableTextView.ATTR_KEY_TAG_ID)) {
                // Only tokens carrying a TAG_ID get the link color, size and style.
                clickableSpan.setColor(mLinkTextColor);
                clickableSpan.setTextSize(mLinkTextSize);
                clickableSpan.setTextStyle(mLinkTextStyle);
            }
            // The span is exclusive on both edges, so text inserted at a span boundary is not
            // absorbed into it.
            ssb.setSpan(clickableSpan, start, end, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
            prevToken = token;
        }
        return ssb;
    }

    /**
     * Holds a word plus a free-form attribute map. TextParser sets flags such as START_SYMBOL,
     * END_SYMBOL, START_OF_SENTENCE, END_OF_SENTENCE and TAG_ID, and buildSpannableString adds
     * linguisticContext.
     */
    public static class Token {
        private String token;
        private Map<String, Object> attributes = new HashMap<String, Object>();

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }

        public Map<String, Object> getAttributes() {
            return attributes;
        }

        /**
         * Replaces the map outright. A null map makes containsAttribute, getAttribute and
         * addAttribute throw NullPointerException.
         */
        public void setAttributes(Map<String, Object> attributes) {
            this.attributes = attributes;
        }

        public boolean containsAttribute(String key) {
            return attributes.containsKey(key);
        }

        public Object getAttribute(String key) {
            return attributes.get(key);
        }

        public void addAttribute(String key, Object value) {
            attributes.put(key, value);
        }

        @Override
        public String toString() {
            return "Token{" +
                    "token='" + token + '\'' +
                    ", attributes=" + attributes +
                    '}';
        }
    }

    /**
     * ClickableSpan bound to one Token. Clicks hand the view and the token to its listener, and
     * drawing applies any color, size or style override that was set.
     */
    public static class StyleClickableSpan extends ClickableSpan {
        private Token token;

        /**
         * -1 and null mean no override, so updateDrawState leaves that paint value as it is.
         */
        private int color = -1;
        private float textSize = -1;
        private String textStyle = null;
        /**
         * One per span, held strongly.
         */
        private OnClickListener mOnClickListener;

        public StyleClickableSpan(Token token) {
            this.token = token;
        }

        public Token getToken() {
            return token;
        }

        public void setColor(int color) {
            this.color = color;
        }

        public void setTextSize(float textSize) {
            this.textSize = textSize;
        }

        public void setTextStyle(String textStyle) {
            this.textStyle = textStyle;
        }

        public void setOnClickListener(OnClickListener l) {
            mOnClickListener = l;
        }

        @Override
        public void onClick(View view) {
            // Uses the listener held strongly by this span.
            if(mOnClickListener != null)
                mOnClickListener.onClick(view, token);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Underline is removed for every token, styled or not.
            ds.setUnderlineText(false);
            if (color != -1) {
                ds.setColor(color);
            }

            if (textSize != -1) {
                ds.setTextSize(textSize);
            }

            // Matching ignores case. Any other value, such as 'bold italic' with a space, leaves
            // the typeface unchanged.
            if (textStyle != null) {
                if (textStyle.equalsIgnoreCase("normal")) {
                    // Typeface.create keeps the current family and changes only its style.
                    ds.setTypeface(Typeface.create(ds.getTypeface(), Typeface.NORMAL));

                } else if (textStyle.equalsIgnoreCase("bold")) {
                    ds.setTypeface(Typeface.create(ds.getTypeface(), Typeface.BOLD));

                } else if (textStyle.equalsIgnoreCase("italic")) {
                    ds.setTypeface(Typeface.create(ds.getTypeface(), Typeface.ITALIC));

                } else if (textStyle.equalsIgnoreCase("bold|italic") || textStyle.equalsIgnoreCase("italic|bold")) {
                    ds.setTypeface(Typeface.create(ds.getTypeface(), Typeface.BOLD_ITALIC));
                }
            }
        }
    }

    /**
     * Receives the clicked view and the Token under the touch, with all its attributes.
     */
    public interface OnClickListener {
        void onClick(View v, Token token);
    }
}
