/*
 * Contract for filling a Vocabulary from a page's HTML, failing with ParseException.
 */
package com.torvodor.android.reader.parser.dic;

import com.torvodor.android.reader.model.Vocabulary;
import com.torvodor.android.reader.parser.ParseException;

public interface DicParser {

    public Vocabulary parse(Vocabulary vocabulary, String html) throws ParseException;
}
