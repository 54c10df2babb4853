/*
 * Splits text on spaces into Token objects for ClickableTextView, reading inline markup along the
 * way. <s> and </s> mark sentence starts and ends, and <t:id>…</t> wraps a link phrase whose id
 * becomes the TAG_ID attribute. Runs of punctuation at a word's edges are split off as separate
 * START_SYMBOL or END_SYMBOL tokens. parseText carries state from word to word: the Token being
 * filled, whether it is inside a multi-word link (catchingChunk), and the phrase gathered so far
 * in sbTemp. A phrase opened by <t:id> is collected word by word until a word ending in </t>
 * closes it into one token.
 */
package com.torvodor.android.lib.widget.text;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Token Parser for ClickableTextView
 *
 * @see com.torvodor.android.lib.widget.text.ClickableTextView
 */
public class TextParser {

    private static final String TAG = TextParser.class.getSimpleName();

    //'<s>': Sentence tag(start)
    public static final Pattern SENTENCE_START_TAG_PATTERN = Pattern.compile("(<s>)(.*)");
    //'</s>': Sentence tag(end)
    public static final Pattern SENTENCE_END_TAG_PATTERN = Pattern.compile("(.*)(</s>)");

    /**
     * The id is one or more characters other than ':', '>' or whitespace, and may be absent, as in
     * '<t:>word</t>', which stores a null TAG_ID. Group 2 is greedy and runs to the last </t>.
     */
    public static final Pattern LINK_TAG_PATTERN = Pattern.compile("<t:([^:>\\s]+)?>(.*)</t>");
    /**
     * Matches a word that opens a link phrase without closing it; group 2 is the first word of the
     * phrase.
     */
    public static final Pattern LINK_START_TAG_PATTERN = Pattern.compile("<t:([^:>\\s]+)?>(.*)"); //Link tag(start)
    /**
     * Group 1 is the text before the last </t> in the word.
     */
    public static final Pattern LINK_END_TAG_PATTERN = Pattern.compile("(.*)</t>"); //Link tag(end)
    /**
     * Group 1 is the leading run of the punctuation set . ? ! , : " ' ( ) [ ] and group 2 is the
     * rest, so '(hello' splits into '(' and 'hello'.
     */
    public static final Pattern SYMBOL_START_PATTERN = Pattern.compile("^([\\.\\?!,:\"'\\(\\)\\[\\]]+)(.*)");
    /**
     * Group 1 must end in a non-punctuation character, so a word made only of punctuation never
     * matches. 'hi?!' splits into 'hi' and '?!'.
     */
    public static final Pattern SYMBOL_END_PATTERN = Pattern.compile("(.*[^\\.\\?!,:\"'\\(\\)\\[\\]]+)([\\.\\?!,:\"'\\(\\)\\[\\]]+)$");
    /**
     * Matches only strings made entirely of that punctuation set.
     */
    public static final Pattern SYMBOL_PATTERN = Pattern.compile("^[\\.\\?!,:\"'\\(\\)\\[\\]]+$");


    /**
     * Returns false for the empty string, since the pattern needs at least one character.
     */
    public static final boolean isSymbol(String s) {
        Matcher matcher = SYMBOL_PATTERN.matcher(s);
        return matcher.find();
    }

    /**
     * Main parsing method
     */
    public static final List<ClickableTextView.Token> parseText(String text) {
        List<ClickableTextView.Token> tokens = new ArrayList<ClickableTextView.Token>();
        // Null text yields an empty list.
        if (text != null) {
            // Splits on the space character only. Runs of spaces produce no empty words, but tabs
            // and newlines stay inside words.
            StringTokenizer tokenizer = new StringTokenizer(text, " ");

            //For links
            String token;
            // True between a word that opens a link phrase and the word that closes it.
            boolean catchingChunk = false;

            StringBuilder sbTemp = new StringBuilder();
            // The Token being filled. It is replaced by a fresh one each time one is added to the
            // list.
            ClickableTextView.Token myToken = new ClickableTextView.Token();
            while (tokenizer.hasMoreTokens()) {
                token = tokenizer.nextToken();
                myToken.setToken(token);


                // Set when a sentence or link-start tag was stripped; such words skip punctuation
                // splitting.
                boolean mightBeTag = false;
                Matcher matcher;

                //Start Of Sentence<s>
                matcher = SENTENCE_START_TAG_PATTERN.matcher(token);
                // Sentence tags are stripped first, so '<s><t:7>word</t>' still reaches the link
                // checks as '<t:7>word</t>'.
                if (matcher.find()) {
                    token = matcher.group(2);
                    myToken.setToken(token);
                    myToken.addAttribute("START_OF_SENTENCE", true);
                    mightBeTag = true;
                }
                //End Of Sentence</s>
                matcher = SENTENCE_END_TAG_PATTERN.matcher(token);
                if (matcher.find()) {
                    token = matcher.group(1);
                    myToken.setToken(token);
                    myToken.addAttribute("END_OF_SENTENCE", true);
                    mightBeTag = true;
                }
                //Link(Complete)<t></t>=> <t:>을 파싱하여 TAG_ID가져옴
                matcher = LINK_TAG_PATTERN.matcher(token);
                if (matcher.find()) //Complete token, single word
                {
                    // A link opened and closed within one word: '<t:7>word</t>' becomes token
                    // 'word' with TAG_ID '7'.
                    String tagId = matcher.group(1);
                    token = matcher.group(2);
                    myToken.setToken(token);
                    myToken.addAttribute(ClickableTextView.ATTR_KEY_TAG_ID, tagId);
                    tokens.add(myToken);
                    //init
                    catchingChunk = false;
                    sbTemp = new StringBuilder();
                    myToken = new ClickableTextView.Token();
                    //next
                    continue;
                }
                //Link(Start)<t>=>START Of phrase
                matcher = LINK_START_TAG_PATTERN.matcher(token);
                // Opens a phrase: the first word goes into sbTemp, and the tag id goes onto the
                // Token that will hold the whole phrase.
                if (matcher.find()) {
                    String tagId = matcher.group(1);
                    token = matcher.group(2);
                    myToken.addAttribute(ClickableTextView.ATTR_KEY_TAG_ID, tagId);
                    sbTemp.append(token);
                    catchingChunk = true;
                    mightBeTag = true;
                }
                //Link(End)</t>
                matcher = LINK_END_TAG_PATTERN.matcher(token);
                // Closes the phrase, so '<t:7>New' followed by 'York</t>' yields one Token 'New
                // York' with TAG_ID '7'.
                if (matcher.find()) {
                    token = matcher.group(1);
                    if (catchingChunk) {
                        sbTemp.append(" ").append(token);
                    }
                    myToken.setToken(sbTemp.toString());
                    tokens.add(myToken);


                    //init
                    catchingChunk = false;
                    sbTemp = new StringBuilder();
                    myToken = new ClickableTextView.Token();
                    continue;
                }
                // Middle words of a phrase are appended with a single space.
                if (catchingChunk && !mightBeTag) {
                    sbTemp.append(" ").append(token);
                } else if (!catchingChunk && mightBeTag) {
                    tokens.add(myToken);
                    myToken = new ClickableTextView.Token();
                }
                //Symbol
                else if (!mightBeTag) {
                    boolean tokenized = false;
                    boolean symbolAtStart = false;
                    boolean symbolAtEnd = false;
                    //Word with starting symbols
                    matcher = SYMBOL_START_PATTERN.matcher(token);
                    // Leading punctuation becomes its own START_SYMBOL token, and the rest of the
                    // word moves on to the ending check.
                    if (matcher.find()) {
                        tokenized = true; //Symbol or Word with starting symbol?
                        symbolAtStart = true;
                        String startSymbol = matcher.group(1);
                        token = matcher.group(2);
                        myToken = new ClickableTextView.Token();
                        myToken.addAttribute("START_SYMBOL", true);
                        myToken.setToken(startSymbol);
                        tokens.add(myToken);
                    }
                    //Word with ending symbols
                    matcher = SYMBOL_END_PATTERN.matcher(token);
                    // Trailing punctuation becomes an END_SYMBOL token after the word, so
                    // '(hello)' gives '(', 'hello' and ')'.
                    if (matcher.find()) {
                        tokenized = true; //Symbol or Word with ending symbol?
                        symbolAtEnd = true;
                        String word = matcher.group(1);
                        String symbolAtEndOfPhrase = matcher.group(2);

                        //word
                        myToken = new ClickableTextView.Token();
                        myToken.setToken(word);
                        tokens.add(myToken);


                        //Ending symbols
                        myToken = new ClickableTextView.Token();
                        myToken.addAttribute("END_SYMBOL", true);
                        myToken.setToken(symbolAtEndOfPhrase);
                        tokens.add(myToken);
                        myToken = new ClickableTextView.Token();
                    }
                    //Word with only starting symbols
                    if (symbolAtStart && !symbolAtEnd) {
                        //word
                        myToken = new ClickableTextView.Token();
                        // With no trailing punctuation, what remains after the leading symbols is
                        // added as a plain word.
                        myToken.setToken(token);
                        tokens.add(myToken);
                        myToken = new ClickableTextView.Token();
                    } else if (!tokenized) {
                        // A word with no punctuation at either edge is added as the Token it was
                        // set on at the top of the loop.
                        tokens.add(myToken);
                        myToken = new ClickableTextView.Token();
                    }
                }
            }
        }
        return tokens;
    }
}
