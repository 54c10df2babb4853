/*
 * Builds a Vocabulary from a result page, reading every field from the first li under ul.li3.
 * parse takes the headword from parseWord and the phonetic symbols, keyed "US", "UK" or "US-UK",
 * from parsePhoneticSymbols as Gson JSON. It takes the meaning list from parseDefinitions,
 * flattens it into the definition string and keeps it as the "definitions" attribute. When no
 * definition is found, the headword is reset to the searched word, replacing any page headword set
 * earlier. Every helper catches its own exceptions, so a missing element becomes an empty string
 * or an empty map.
 */
package com.torvodor.android.reader.parser.dic.naver.v1;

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

/**
 * NAVER(네이버) 영한사전 정의
 */
public class NaverEnKoDicParser extends AbstractDicParser {

    @Override
    public Vocabulary parse(Vocabulary vocabulary, String html) throws ParseException {
        Document doc = Jsoup.parse(html);

        String search = vocabulary.getWord();

        String headword = parseWord(doc);
        // An empty result means no headword link was found, so setHeadword is skipped here.
        if (!headword.equals("")) {
            vocabulary.setHeadword(headword);
        }

        Map<String, String> phoneticSymbol = parsePhoneticSymbols(doc);
        if (phoneticSymbol.size() > 0) {
            vocabulary.setPronunciation(new Gson().toJson(phoneticSymbol));
        }

        Map<String, String> definitions = parseDefinitions(doc);
        // parseDefinitions yields at most one entry, keyed "", so the flattened text is just that
        // entry trimmed, with no bracket prefix.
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
        }
        else {
            // This runs after the page headword was applied, so a result with no meanings ends
            // with the searched word as its headword.
            vocabulary.setHeadword(search);
        }

        return vocabulary;
    }


    @Override
    protected String parseWord(Document doc) {
        // "" is returned whenever the chain below meets a missing element: first() yields null,
        // the next call throws, and the catch absorbs it.
        String result = "";

        try {
            // The headword is the text of the first linked anchor in span.tx6 of the first result
            // item.
            Element elm = doc.select("ul.li3").select("li").first()
                    .select("span.tx6").select("a[href]").first();

            result = elm.text().trim();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }


    @Override
    protected Map<String, String> parsePhoneticSymbols(Document doc) {
        Map<String, String> result = new HashMap<>();

        Element elmType;
        String phoneticSymbol;

        try {
            Element elmLi = doc.select("ul.li3").select("li").first();

            // Pairs the first span.sort label with the first span.sym in the same item. 미 maps to
            // "US", 영 to "UK" and 미·영 to "US-UK"; any other label is dropped.
            elmType = elmLi.select("span.sort").first();

            Element elmSym = elmLi.select("span.sym").first();
            phoneticSymbol = elmSym.text().trim();

            // A missing label or symbol span makes a null dereference above or here, which is
            // caught, and no entry is added.
            if (elmType.text().trim().equalsIgnoreCase("미")) {
                result.put("US", phoneticSymbol);
            }
            else if (elmType.text().trim().equalsIgnoreCase("영")) {
                result.put("UK", phoneticSymbol);
            }
            else if (elmType.text().trim().equalsIgnoreCase("미·영")) {
                result.put("US-UK", phoneticSymbol);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }


        try {
            Element elmLi = doc.select("ul.li3").select("li").first();

            // The second label and symbol pair of the same item is picked by index 1; if its label
            // matches the first pair's, it overwrites that entry.
            elmType = elmLi.select("span.sort").eq(1).first();

            Element elmSym = elmLi.select("span.sym").eq(1).first();
            // A missing second symbol is skipped without an exception; a symbol with no matching
            // label still throws and is caught.
            if (elmSym != null) {
                phoneticSymbol = elmSym.text().trim();

                if (elmType.text().trim().equalsIgnoreCase("미")) {
                    result.put("US", phoneticSymbol);
                } else if (elmType.text().trim().equalsIgnoreCase("영")) {
                    result.put("UK", phoneticSymbol);
                } else if (elmType.text().trim().equalsIgnoreCase("미·영")) {
                    result.put("US-UK", phoneticSymbol);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    @Override
    protected Map<String, String> parseDefinitions(Document doc) {
        Map<String, String > result = new LinkedHashMap<>();

        try {
            // All li elements of the first ul.dic_meanlist are read, and their texts are combined
            // into one string.
            Elements elmsMean = doc.select("ul.li3").select("li").first()
                    .select("ul.dic_meanlist").first()
                    .select("li");

            String definitions = elmsMean.text().trim();

            // A list with no items still gives an entry whose value is ""; only a missing result
            // item or list leaves the map empty.
            result.put("", definitions);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

}
