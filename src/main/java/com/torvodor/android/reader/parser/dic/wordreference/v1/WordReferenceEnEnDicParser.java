/*
 * Specialises the bilingual parser for an English definition page: it keeps the inherited parse
 * flow and mWord field but reads the headword, pronunciation and definitions from the first
 * div.superentry's div.entry under #article. Definitions are grouped by the span.gramcat blocks,
 * with numbered senses per part of speech. Each method catches its own exceptions and returns what
 * it gathered.
 */
package com.torvodor.android.reader.parser.dic.wordreference.v1;

import android.util.Log;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class WordReferenceEnEnDicParser extends WordReferenceDicParser {

    @Override
    protected String parseWord(Document doc) {
        String result = "";

        try {
            Element elm = doc.select("#centercolumn").select("#article").select("div.superentry")
                    .select("div.entry").select("span.hwblk").select("strong.hw").first();
            // Returns before mWord is assigned, so when no headword element exists mWord keeps its
            // earlier value.
            if (elm == null) {
                return result;
            }

            result = elm.text().trim();
            Log.d(getClass().getSimpleName(), "*** word = " + result);
        } catch (Exception e) {
            e.printStackTrace();
        }

        mWord = result;

        return result;
    }


    @Override
    protected Map<String, String> parsePhoneticSymbols(Document doc) {
        Map<String, String> result = new HashMap<String, String>();

        try {
            Element elm = doc.select("#centercolumn").select("#article").select("div.superentry")
                    .select("div.entry").select("span.hwblk").select("span.prongrp").select("span.pron").first();
            if (elm == null) {
                return result;
            }

            String phoneticSymbol = elm.text().trim();
            phoneticSymbol = phoneticSymbol.replaceAll("/", "");
            if (!phoneticSymbol.equals("")) {
                // Filed under UK, where the parent files its pronunciation under US.
                result.put("UK", phoneticSymbol);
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
            // Only the first div.entry is read; each span.gramcat inside it is one part-of-speech
            // group.
            Elements elms = doc.select("#centercolumn").select("#article").select("div.superentry")
                    .select("div.entry").first().select("span.gramcat");
            for (int i = 0; i < elms.size(); i++) {
                Element elm = elms.get(i);
                // A group without span.subjarea throws here, ending the loop with only the earlier
                // groups kept.
                String partOfSpeech = elm.select("span.subjarea").first().text().trim();
                StringBuilder sbDefinition = new StringBuilder();
                Elements elmsDefinition = elm.select("ol.senses").select("li.sense");
                for (int j = 0; j < elmsDefinition.size(); j++) {
                    String definition = elmsDefinition.get(j).select("span.definition").text().trim();
                    // Numbers follow position, so empty senses still use up a number: senses "a",
                    // empty, "c" give "1. a 3. c".
                    int num = j + 1;
                    if (!definition.equals("")) {
                        sbDefinition.append(num).append(". ").append(definition).append(" ");
                    }
                }
                // Every "informal" substring is removed from the label; groups with an empty label
                // or no definitions are dropped, and a repeated label overwrites the earlier text
                // while keeping its first position in the LinkedHashMap.
                partOfSpeech = partOfSpeech.replaceAll("informal", "").trim();
                if (!partOfSpeech.equals("") && !sbDefinition.toString().trim().equals("")) {
                    result.put(partOfSpeech, sbDefinition.toString().trim());
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.d(getClass().getSimpleName(), "*** definitions = " + result);

        return result;
    }

    /**
     * Pairs the i-th span.rh_empos with the i-th ol that directly follows such a span, reading
     * numbered span.rh_def text after removing span.rh_ex examples from a cloned set; a failing
     * list item is skipped without ending its group. Fewer ol lists than labels makes get(i)
     * throw, and the outer catch then returns the groups built so far.
     */
    @Deprecated
    protected Map<String, String> __parseDefinitions(Document doc) {
        Map<String, String> result = new LinkedHashMap<String, String>();

        try {
            Element elm = doc.select("div.entryRH").first();
            Elements elmsPos = elm.select("span.rh_empos");
            Elements elmsDefinition = elm.select("span.rh_empos + ol");
            for (int i = 0; i < elmsPos.size(); i++) {
                Element elmPos = elmsPos.get(i);
                StringBuilder sbDefinition = new StringBuilder();
                Element elmDefinition = elmsDefinition.get(i);
                Elements elmsLiDefinition = elmDefinition.select("li");
                for (int j = 0; j < elmsLiDefinition.size(); j++) {
                    try {
                        Element elmLiDefinition = elmsLiDefinition.get(j);
                        if (elmLiDefinition != null) {
                            Elements elmsDef = elmLiDefinition.select("span.rh_def");
                            if (elmsDef != null && !elmsDef.isEmpty()) {
                                Elements elmsDefCloned = elmsDef.clone();
                                elmsDefCloned.select("span.rh_ex").remove();
                                String definition = elmsDefCloned.text();
                                int num = j + 1;
                                sbDefinition.append(num + ". " + definition).append(" ");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                String partOfSpeech = elmPos.ownText();
                String strDefinition = sbDefinition.toString().trim();
                if (!strDefinition.equals("")) {
                    result.put(partOfSpeech, strDefinition);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
}
