/*
 * Reads a translation page's HTML with jsoup to fill a Vocabulary with the source text as
 * headword, a transliteration, a main translation and dictionary terms grouped by part of speech.
 * parseWord also stores its result in the mWord field, which parse reads after the definition
 * step, so parseWord must run first and an instance carries state between calls. Each extractor
 * catches its own exceptions and returns an empty value when page elements are missing.
 */
package com.torvodor.android.reader.parser.dic.google.v1;

import android.util.Log;

import com.google.gson.Gson;
import com.torvodor.android.reader.model.Vocabulary;
import com.torvodor.android.reader.parser.ParseException;
import com.torvodor.android.reader.parser.dic.AbstractDicParser;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class GoogleTranslateDicParser extends AbstractDicParser {

    /**
     * Holds the headword from the most recent parseWord call on this instance.
     */
    private String mWord = "";

    @Override
    public Vocabulary parse(Vocabulary vocabulary, String html) throws ParseException {

        Document doc = Jsoup.parse(html);

        String search = vocabulary.getWord();

        // headword
        String headword = parseWord(doc);
        if (!headword.equals("")) {
            vocabulary.setHeadword(headword);
        }

        // pronunciation
        Map<String, String> phoneticSymbol = parsePhoneticSymbols(doc);
        if (phoneticSymbol.size() > 0) {
            vocabulary.setPronunciation(new Gson().toJson(phoneticSymbol));
        }

        // definitions
        Map<String, String> definitions = parseDefinitions(doc);

        // The main translation is placed first, followed by the part-of-speech groups.
        StringBuilder sb = new StringBuilder();

        if (definitions.containsKey("default")) {
            sb.append(definitions.get("default")).append(" ");
        }

        // If the map is empty, nothing was appended to sb and the search word becomes the
        // headword.
        if (definitions.size() > 0) {

            for (Map.Entry<String, String> entry : definitions.entrySet()) {
                String partOfSpeech = entry.getKey();
                String definition = entry.getValue().trim();

                // Skipped because it was already prepended above.
                if (partOfSpeech.equals("default")) {
                    continue;
                }

                if (!partOfSpeech.equals("")) {
                    sb.append("[").append(partOfSpeech).append("]");
                }

                sb.append(definition).append(" ");
            }

            vocabulary.setDefinition(sb.toString().trim());
            // The attribute is the map itself, including any "default" entry.
            vocabulary.setAttribute("definitions", definitions);

            // mWord is the value parseWord returned earlier in this call.
            if (!mWord.equals("")) {
                vocabulary.setHeadword(mWord);
            }

        } else {
            // If there is no definition parsed, set the search word as the
            // default word
            vocabulary.setHeadword(search);
        }

        return vocabulary;
    }

    @Override
    protected String parseWord(Document doc) {
        String result = "";

        try {
            // A missing div.page or textarea makes first() return null, and the resulting
            // exception leaves the result as "".
            Element elm = doc.select("div.page").first().select("div.source-input")
                    .select("#input-wrap").select("textarea").first();
            result = elm.text().trim();

            Log.d(getClass().getSimpleName(), "word = " + result);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Assigned even on failure, so an empty result clears the value from the previous call.
        mWord = result;

        return result;
    }

    @Override
    protected Map<String, String> parsePhoneticSymbols(Document doc) {
        Map<String, String> result = new HashMap<String, String>();

        try {
            // A missing div.page throws and is caught; a missing transliteration returns through
            // the null check below.
            Element elm = doc.select("div.page").first().select("div.source-input")
                    .select("div.transliteration-source").first();

            if (elm == null) {
                return result;
            }

            String phoneticSymbol = elm.text().trim();
            if (!phoneticSymbol.equals("")) {
                // A single transliteration uses the same "US-UK" key as a lone pronunciation.
                result.put("US-UK", phoneticSymbol);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.d(getClass().getSimpleName(), "phoneticSymbol = " + result);

        return result;
    }

    @Override
    protected Map<String, String> parseDefinitions(Document doc) {
        Map<String, String> result = new LinkedHashMap<String, String>();

        String resultDefinition = "";
        Elements elms = null;

        try {
            // A missing div.page throws and returns an empty map; so does an empty selection.
            elms = doc.select("div.page").first().select("div.cllist")
                    .select("div.result-dict-wrapper");

            if (elms == null) {
                return result;
            }

            if (elms.isEmpty()) {
                return result;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return result;
        }

        try {
            // Takes the first translation across all wrappers. It is stored as "default" only if
            // non-empty.
            Element elmResultDefinition = elms.select("div.result").select("div.text-wrap")
                    .select("div.translation").first();
            resultDefinition = elmResultDefinition.text().trim();
            if (!resultDefinition.equals("")) {
                result.put("default", resultDefinition);
                Log.d(getClass().getSimpleName(), "default definition = " + resultDefinition);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Each div.pos becomes one entry. ownText gives its label without child text, and its
            // non-empty terms are joined with ", ", e.g. "noun" → "dog, hound".
            Elements elmPosDefinitions = elms.select("div.dictionary").select("div.pos");

            for (int i = 0; i < elmPosDefinitions.size(); i++) {
                Element elmPosDefinition = elmPosDefinitions.get(i);
                String partOfSpeech = elmPosDefinition.ownText();

                StringBuilder sbDefinitions = new StringBuilder();
                Elements elmsDefinition = elmPosDefinition.select("div.term");

                for (int j = 0; j < elmsDefinition.size(); j++) {
                    Element elmDefinition = elmsDefinition.get(j);
                    String definition = elmDefinition.text().trim();

                    if (!definition.equals("")) {
                        if (sbDefinitions.length() > 0) {
                            sbDefinitions.append(", ");
                        }

                        sbDefinitions.append(definition);
                        // When a part of speech has exactly one term equal, ignoring case, to the
                        // main translation, "default" is dropped so the same text does not appear
                        // twice. For example, translation "Hund" with the lone noun term "hund"
                        // removes it.
                        if (resultDefinition.equalsIgnoreCase(definition)
                                && elmsDefinition.size() == 1) {
                            result.remove("default");
                        }
                    }
                }

                // A part of speech with no non-empty terms is skipped. A repeated label overwrites
                // the earlier value but keeps its original position.
                if (sbDefinitions.length() > 0) {
                    result.put(partOfSpeech, sbDefinitions.toString());
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.d(getClass().getSimpleName(), "definitions = " + result);

        return result;
    }

}
