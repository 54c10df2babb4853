/*
 * Contract for parsers that take a SmartDocument, fill it in and return it, failing with
 * ParseException.
 */
package com.torvodor.android.reader.parser.doc;

import com.torvodor.android.reader.model.SmartDocument;
import com.torvodor.android.reader.parser.ParseException;

public interface DocParser {
	public SmartDocument parse(SmartDocument smartDoc) throws ParseException;
}
