/*
 * Turns a bilingual dictionary page into a Vocabulary: parse builds one Jsoup document and fills
 * the headword, a JSON pronunciation map and a flattened definition from parseWord,
 * parsePhoneticSymbols and parseDefinitions. The translation table is walked row by row, grouping
 * translations by part of speech and joining those under one part of speech with slashes. The
 * mWord field is state shared between parseWord and parseDefinitions on the same instance, so
 * parseWord must run first. Helpers catch their own exceptions and return whatever they gathered.
 */
package com.torvodor.android.reader.parser.dic.wordreference.v1;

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

public class WordReferenceDicParser extends AbstractDicParser {

    /**
     * Headword form shared across calls: parseWord sets it, and parseDefinitions compares table
     * words against it and may replace it once per parse.
     */
    protected String mWord = "";

    @Override
    public Vocabulary parse(Vocabulary vocabulary, String html) throws ParseException {
        Document doc = Jsoup.parse(html);
        String search = vocabulary.getWord();
        // Must run before parseDefinitions, because it seeds mWord, which the definitions loop
        // compares against.
        String word = parseWord(doc);
        if (!word.equals("")) {
            vocabulary.setHeadword(word);
        }

        // Phonetic Symbols
        Map<String, String> phoneticSymbol = parsePhoneticSymbols(doc);
        if (phoneticSymbol.size() > 0) {
            vocabulary.setPronunciation(new Gson().toJson(phoneticSymbol));
        }

        // Definitions
        Map<String, String> definitions = parseDefinitions(doc);
        // Each entry becomes "[pos]translations" and entries are joined with spaces, for example
        // "[n]cat / kitty [v]purr".
        if (definitions.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> entry : definitions.entrySet()) {
                String partOfSpeech = entry.getKey();
                String definition = entry.getValue().trim();
                if (!partOfSpeech.equals("")) {
                    sb.append("[").append(partOfSpeech).append("]");
                }
                sb.append(definition).append(" ");
            }
            vocabulary.setDefinition(sb.toString().trim());
            vocabulary.setAttribute("definitions", definitions);
        } else {
            vocabulary.setHeadword(search); // Set headword with query word
        }

        return vocabulary;
    }

    @Override
    protected String parseWord(Document doc) {
        String result = "";

        try {
            Element elm = doc.select("#centercolumn").select("#articleHead").select("h3.headerWord").first();
            result = elm.text().trim();
            Log.d(getClass().getSimpleName(), "*** word = " + result);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Assigned even when empty, so a word from an earlier lookup does not linger in mWord.
        mWord = result;

        return result;
    }

    @Override
    protected Map<String, String> parsePhoneticSymbols(Document doc) {
        Map<String, String> result = new HashMap<String, String>();

        try {
            Element elm = doc.select("#centercolumn").select("#articleHead").select("#pronWR").first();
            // Pages without #pronWR give an empty map without raising an exception.
            if (elm == null) {
                return result;
            }

            String phoneticSymbol = elm.text().trim();
            phoneticSymbol = phoneticSymbol.replaceAll("/", "");
            if (!phoneticSymbol.equals("")) {
                // This parser files the single pronunciation under US only.
                result.put("US", phoneticSymbol);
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
            // table.WRD > tbody > tr
            Element elm = doc.select("#articleWRD").select("table.WRD").first();
            // Rows are walked in document order; prevPos carries the part of speech from the last
            // row that named one, because continuation rows have no FrWrd cell.
            Elements elmsTr = elm.select("tr");
            String prevPos = "";
            boolean wordChecked = false; // Gets only once when the definition is started
            for (int i = 0; i < elmsTr.size(); i++) {
                Element elmTr = elmsTr.get(i);
                // Section header rows hold no translations; stopping at the Additional section
                // means only rows before it are collected.
                if (elmTr.attr("class").equalsIgnoreCase("wrtopsection")) {
                    // Skip: Principal Translations
                    if (elmTr.select("td").attr("title").equalsIgnoreCase("Principal Translations")) {
                        continue;
                    }
                    // Break: Additional Translations
                    if (elmTr.select("td").attr("title").equalsIgnoreCase("Additional Translations")) {
                        break;
                    }
                } else if (elmTr.hasAttr("id") && elmTr.hasAttr("class")) {
                    // Word, Part-of-Speech (Optional), Definition
                    String partOfSpeech = prevPos;
                    if (elmTr.select("td.FrWrd") != null && !elmTr.select("td.FrWrd").isEmpty()) {
                        String word = elmTr.select("td.FrWrd").select("strong").first().text().trim();
                        Log.d(WordReferenceDicParser.class.getSimpleName(), "*** word[" + (i + 1) + "] = " + word);

                        // Changes the word of variations (inflection, spelling variation)
                        if (!wordChecked && !mWord.equals(word) && !word.equals("")) {
                            mWord = word;
                            wordChecked = true;
                        }

                        // If a FrWrd cell has no em.POS2, the NullPointerException ends the whole
                        // loop and only rows gathered so far are returned.
                        Element elmPos = elmTr.select("td.FrWrd").select("em.POS2").first().clone();
                        // The regex below removes an opening span, em or a tag and what follows it
                        // on that line, so "n <em>...</em>" leaves "n".
                        String htmlPos = elmPos.html();
                        // Removes unnecessary tags to get only part-of-speech
                        partOfSpeech = htmlPos.replaceAll("(<span|<em|<a).*$", "").trim();
                        Log.d(WordReferenceDicParser.class.getSimpleName(), "*** pos = " + partOfSpeech);
                        prevPos = partOfSpeech;
                    }

                    // A sense, when present, is placed directly before the translation with no
                    // separator.
                    String sense = "";
                    if (elmTr.select("span.dsense") != null && !elmTr.select("span.dsense").isEmpty()) {
                        sense = elmTr.select("span.dsense").first().text().trim();
                    }
                    if (elmTr.select("td.ToWrd") != null && !elmTr.select("td.ToWrd").isEmpty()) {
                        Element elmDefinition = elmTr.select("td.ToWrd").first().clone();
                        String htmlDefinition = elmDefinition.html();

                        // Removes unnecessary tags to get only the definition
                        String definition = htmlDefinition.replaceAll("(<span|<em|<a).*$", "").trim();
                        // Makes definition
                        if (!sense.equals("") && !definition.equals("")) {
                            definition = sense + definition;
                        }

                        Log.d(WordReferenceDicParser.class.getSimpleName(), "*** definition = " + definition);
                        // Rows with the same part of speech are joined with " / ", so translations
                        // "cat" and "kitty" under "n" give "cat / kitty"; empty translations are
                        // never stored.
                        if (result.containsKey(partOfSpeech)) { // Already exist the same part-of-speech in the result
                            String exitDefinition = result.get(partOfSpeech);
                            if (!definition.equals("")) {
                                definition = exitDefinition + " / " + definition;
                                result.put(partOfSpeech, definition);
                            }
                        } else { // Put Definition to Map
                            if (!definition.equals("")) {
                                result.put(partOfSpeech, definition);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.d(getClass().getSimpleName(), "*** definitions = " + result);

        return result;
    }
}
