/*
 * Picks a DocParser for a site id. Every overload returns a DefaultDocParser built from the given
 * dictionaries, whatever the id.
 */
package com.torvodor.android.reader.parser.doc;

import com.torvodor.android.lib.nlp.RegexDictionary;

public class DocParserFactory {

	  /**
	   * A null siteId throws NullPointerException from equals.
	   */
	  public static DocParser getParser(String siteId) {
	    if (siteId.equals("something")) {
	      return new DefaultDocParser();
	    } else {
	      return new DefaultDocParser();
	    }
	  }
	  
	  public static DocParser getParser(String siteId, RegexDictionary idiomDic) {
		    if (siteId.equals("something")) {
		      return new DefaultDocParser(idiomDic);
		    } else {
		      return new DefaultDocParser(idiomDic);
		    }
	  }

	  /**
	   * Either dictionary may be null, which turns off idiom tagging or stopword filtering.
	   */
	  public static DocParser getParser(String siteId, RegexDictionary idiomDic, RegexDictionary stopwordDic) {
		    if (siteId.equals("something")) {
		      return new DefaultDocParser(idiomDic, stopwordDic);
		    } else {
		      return new DefaultDocParser(idiomDic, stopwordDic);
		    }
	  }

}
