/*
 * Base class for the dictionary parsers: subclasses supply headword, pronunciation and definition
 * extraction from a jsoup Document, and each subclass shown calls them from its own parse.
 */
package com.torvodor.android.reader.parser.dic;

import com.torvodor.android.reader.model.Vocabulary;
import com.torvodor.android.reader.parser.ParseException;

import java.util.Map;

import org.jsoup.nodes.Document;

public abstract class AbstractDicParser implements DicParser {

    protected abstract String parseWord(Document doc);

    protected abstract Map<String, String> parsePhoneticSymbols(Document doc);

    protected abstract Map<String, String> parseDefinitions(Document doc);

    @Override
    public abstract Vocabulary parse(Vocabulary vocabulary, String html) throws ParseException;
}
