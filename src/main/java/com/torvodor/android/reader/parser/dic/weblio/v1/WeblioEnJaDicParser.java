/*
 * Reads an English–Japanese dictionary page into a Vocabulary with the same flow as the other
 * dictionary parsers: parse builds one Jsoup document and fills the headword, a JSON pronunciation
 * map and a flattened definition from parseWord, parsePhoneticSymbols and parseDefinitions. Every
 * lookup starts from the first div.subDivision inside the first div.division2 under #content.
 * parseDefinitions calls the private parsePartOfSpeech to key its single map entry. Each helper
 * swallows its exceptions, so a layout mismatch gives empty results and parse falls back to the
 * searched word as headword.
 */
package com.torvodor.android.reader.parser.dic.weblio.v1;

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

public class WeblioEnJaDicParser extends AbstractDicParser {

    @Override
    public Vocabulary parse(Vocabulary vocabulary, String html) throws ParseException {
        Document doc = Jsoup.parse(html);
        String search = vocabulary.getWord();
        String headword = parseWord(doc);
        if (!headword.equals("")) {
            vocabulary.setHeadword(headword);
        }

        // Phonetic Symbols
        Map<String, String> phoneticSymbol = parsePhoneticSymbols(doc);
        if (phoneticSymbol.size() > 0) {
            vocabulary.setPronunciation(new Gson().toJson(phoneticSymbol));
        }

        // Definitions
        Map<String, String> definitions = parseDefinitions(doc);
        // The map holds at most one entry here, so the text becomes "[pos]definition", or just the
        // definition when no part of speech was found.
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
            // Any missing step makes first() return null; the NullPointerException is caught and
            // the headword stays empty.
            result = doc.select("#content").select("div.division2").first().select("div.subDivision")
                    .first().select("h3.ttl1").first().text().trim();

            System.out.println("word = " + result);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    protected Map<String, String> parsePhoneticSymbols(Document doc) {
        Map<String, String> result = new HashMap<String, String>();

        try {
            String phoneticSymbol = doc.select("#content").select("div.division2").first().select("div.subDivision")
                    .first().select("div.Kejje").select("b.KejjeHt")
                    .first().text().trim().replaceAll("/", "");
            // Slashes are stripped first, then the text is split on the full-width bar: one part
            // is stored whole under US-UK, two parts become US and UK in that order, and three or
            // more parts store nothing.
            String[] arr = phoneticSymbol.split("｜");
            if (arr.length == 1) {
                result.put("US-UK", phoneticSymbol);
            } else if (arr.length == 2) {
                result.put("US", arr[0]);
                result.put("UK", arr[1]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        System.out.println("phoneticSymbol = " + result);

        return result;
    }

    /**
     * Takes the label from the Kejje block's first dt, or else from the Hypej block, and strips
     * the 【 and 】 brackets around it; pages matched only by the Liscj or Kkkge branches of
     * parseDefinitions get an empty label.
     */
    private String parsePartOfSpeech(Document doc) {
        String result = "";

        try {
            Element elm = doc.select("#content").select("div.division2").first().select("div.subDivision").first();
            if (elm.select("div.Kejje") != null && !elm.select("div.Kejje").isEmpty()) {
                result = elm.select("div.Kejje").select("dt").first()
                        .select("h4.ttl2").select("span.txtBox1").text().trim();
            } else if (elm.select("div.Hypej") != null && !elm.select("div.Hypej").isEmpty()) {
                result = elm.select("div.Hypej").select("h4.ttl2").select("span.txtBox1").text().trim();
            }

            result = result.replaceAll("【", "").replaceAll("】", "");

            System.out.println("partOfSpeech = " + result);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    protected Map<String, String> parseDefinitions(Document doc) {
        Map<String, String> result = new LinkedHashMap<String, String>();

        try {
            Element elm = doc.select("#content").select("div.division2").first().select("div.subDivision").first();
            StringBuilder sbDefinition = new StringBuilder();
            // The four layouts are tried in this order and only the first one present contributes
            // text.
            if (elm.select("div.Kejje") != null && !elm.select("div.Kejje").isEmpty()) {
                Elements elmsDt = elm.select("div.Kejje > dt");
                for (int i = 0; i < elmsDt.size(); i++) {
                    Element elmDt = elmsDt.get(i);
                    String definition = elmDt.text().trim();
                    // The dt text starts with the part-of-speech label, which becomes the map key
                    // instead; String.replace removes every occurrence of that label, not only the
                    // leading one.
                    if (elmDt.select("span.txtBox1") != null && !elmDt.select("span.txtBox1").isEmpty()) {
                        String partOfSpeechBox = elmDt.select("span.txtBox1").text().trim();
                        if (definition.startsWith(partOfSpeechBox)) {
                            definition = definition.replace(partOfSpeechBox, "");
                        }
                    }
                    sbDefinition.append(definition).append(" ");
                }
            } else if (elm.select("div.Hypej") != null && !elm.select("div.Hypej").isEmpty()) {
                Elements elmsDt = elm.select("div.Hypej > dt");
                for (int i = 0; i < elmsDt.size(); i++) {
                    Element elmDt = elmsDt.get(i);
                    // Only dt rows holding a cross-reference link count as definitions; the others
                    // are skipped.
                    Elements elmsAnchor = elmDt.select("a.linkCross");
                    if (elmsAnchor == null || elmsAnchor.isEmpty()) {
                        continue;
                    }
                    String definition = elmDt.text();
                    sbDefinition.append(definition).append(" ");
                }
            } else if (elm.select("div.Liscj") != null && !elm.select("div.Liscj").isEmpty()) {
                // Liscj and Kkkge pages contribute one block of text each rather than per-row
                // text.
                String definition = elm.select("div.Liscj").select("div.definition").text().trim();
                sbDefinition.append(definition);
            } else if (elm.select("div.Kkkge") != null && !elm.select("div.Kkkge").isEmpty()) {
                String definition = elm.select("div.Kkkge").text().trim();
                sbDefinition.append(definition);
            }

            String strDefinition = sbDefinition.toString().trim();
            // Runs after the text is built and re-walks the same selectors; its own failures are
            // caught inside it and give an empty key.
            String partOfSpeech = parsePartOfSpeech(doc);

            // Even when no layout matched, this stores an entry with empty text, so parse sees a
            // non-empty map and does not fall back to the searched word.
            result.put(partOfSpeech, strDefinition);

            System.out.println("definitions = " + result);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

}
