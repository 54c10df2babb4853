/*
 * Declares one operation that maps a character sequence to its stem.
 */
package com.torvodor.android.lib.nlp;

public interface Stemmer {
	   public CharSequence stem(CharSequence s);
	}
