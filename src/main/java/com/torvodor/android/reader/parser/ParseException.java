/*
 * Checked exception that DicParser.parse declares for parse failures; extending IOException lets
 * callers that already handle I/O errors catch it too.
 */
package com.torvodor.android.reader.parser;

import java.io.IOException;

public class ParseException extends IOException {

    private static final long serialVersionUID = 0L;

    public ParseException() {
    	super();
	}
	
	public ParseException(String message) {
		super(message);
	}
	
	public ParseException(Throwable t) {
        initCause(t);
    }
	
	public ParseException(String message, Throwable t) {
		super(message);
        initCause(t);
    }
}
