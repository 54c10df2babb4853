/*
 * Extracts the headword, pronunciations and translated definitions from a dictionary page with
 * jsoup and writes them into the given Vocabulary. parse runs the three extractors in turn. Each
 * extractor catches its own exceptions and returns an empty value, so missing page elements leave
 * fields unset instead of throwing. Pronunciations are stored as Gson JSON, and definitions as a
 * flat string plus a JSONObject attribute.
 */
package com.torvodor.android.reader.parser.dic.cambridge.v1;

import android.util.Log;

import com.google.gson.Gson;
import com.torvodor.android.reader.model.Vocabulary;
import com.torvodor.android.reader.parser.ParseException;
import com.torvodor.android.reader.parser.dic.AbstractDicParser;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class CambridgeDicParser extends AbstractDicParser {

    @Override
    public Vocabulary parse(Vocabulary vocabulary, String html) throws ParseException {

        Document doc = Jsoup.parse(html);

        // The searched word becomes the headword when no definition is found, replacing any
        // headword parsed just below.
        String search = vocabulary.getWord();

        // word
        String word = parseWord(doc);
        // An empty string means no headword was found, so the headword is left unset.
        if (!word.equals("")) {
            vocabulary.setHeadword(word);
        }

        // pronunciation
        Map<String, String> phoneticSymbol = parsePhoneticSymbols(doc);
        // Only a non-empty map is stored, for example {"UK":"x","US":"y"} as JSON.
        if (phoneticSymbol.size() > 0) {
            Log.d(getClass().getSimpleName(), "*** phoneticSymbol *** = " + phoneticSymbol);
            vocabulary.setPronunciation(new Gson().toJson(phoneticSymbol));
        }

        // definition
        Map<String, String> meanings = parseDefinitions(doc);
        if (meanings.size() > 0) {
            StringBuilder sb = new StringBuilder();
            // parseDefinitions puts only the key "", so no [part-of-speech] tag is added and the
            // output is its numbered text, e.g. "1. a 2. b".
            for (Map.Entry<String, String> entry : meanings.entrySet()) {
                String partOfSpeech = entry.getKey();
                String meaning = entry.getValue().trim();

                if (!partOfSpeech.equals("")) {
                    sb.append("[").append(partOfSpeech).append("]");
                }
                sb.append(meaning).append(" ");
            }
            vocabulary.setDefinition(sb.toString().trim());
            // The attribute keeps the untrimmed values.
            vocabulary.setAttribute("definitions", new JSONObject(meanings));

        } else {
            // If there is no definition parsed, set the search word as the
            // headword
            vocabulary.setHeadword(search);
        }

        return vocabulary;
    }

    @Override
    protected String parseWord(Document doc) {
        String result = "";

        try {
            // When no h2.di-title exists, first() returns null and text() throws; the catch leaves
            // the result as "".
            Element elm = doc.select("h2.di-title").first();
            result = elm.text().trim();

            Log.d(getClass().getSimpleName(), "*** word = " + result);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    protected Map<String, String> parsePhoneticSymbols(Document doc) {
        Map<String, String> result = new HashMap<String, String>();

        try {
            Elements elms = doc.select("span.pron");

            if (elms == null) {
                return result;
            }

            // Position decides the label. A single span is stored as "US-UK". With several spans,
            // index 0 is stored as "UK" and index 1 as "US", and later spans are ignored. Empty
            // spans are skipped, so their label is simply absent.
            for (int i = 0; i < elms.size(); i++) {
                Element elm = elms.get(i);
                // Slashes are stripped, so "/wɜːd/" becomes "wɜːd".
                String phoneticSymbol = elm.text().trim().replaceAll("/", "");

                if (elms.size() == 1 && i == 0 && !phoneticSymbol.equals("")) {
                    result.put("US-UK", phoneticSymbol);
                } else if (elms.size() > 1 && i == 0 && !phoneticSymbol.equals("")) {
                    result.put("UK", phoneticSymbol);
                } else if (i == 1 && !phoneticSymbol.equals("")) {
                    result.put("US", phoneticSymbol);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.d(getClass().getSimpleName(), "*** phoneticSymbol = " + result);

        return result;
    }

    @Override
    protected Map<String, String> parseDefinitions(Document doc) {
        Map<String, String> result = new LinkedHashMap<String, String>();

        try {
            // Only the first sense-block is read. If there is none, the exception is caught and an
            // empty map is returned.
            Elements elmsDefBlock = doc.select("div.sense-block").first()
                    .select("span.sense-body > div.def-block");
            StringBuilder sbMeanings = new StringBuilder();

            for (int i = 0; i < elmsDefBlock.size(); i++) {
                // Each def-block contributes its first span.trans. A block without one throws, and
                // the put below never runs, so earlier blocks are lost as well.
                String strDef = elmsDefBlock.get(i).select("span.def-body").select("span.trans")
                        .first().text();

                // Numbers are added only when there are several blocks, e.g. "1. a 2. b "; a
                // single block gives "a ".
                if (elmsDefBlock.size() > 1) {
                    sbMeanings.append(i + 1).append(". ");
                }

                sbMeanings.append(strDef).append(" ");
            }

            // With zero def-blocks this still stores an empty value, so parse writes an empty
            // definition instead of falling back to the search word.
            result.put("", sbMeanings.toString());

        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.d(getClass().getSimpleName(), "*** definition = " + result);

        return result;
    }
}
