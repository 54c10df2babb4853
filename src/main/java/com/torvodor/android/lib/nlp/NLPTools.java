/*
 * Finds which idiom category, if any, a word belongs to within a sentence, using the "idioms"
 * RegexDictionary registered for the language; without a prior init it returns null. For each
 * category whose pattern matches, only the first match is tested. The word must sit inside a
 * capture group with no leading or trailing space, and the match must contain "backwardWord word"
 * or "word forwardWord". The first category that passes is returned, in HashMap iteration order.
 */
package com.torvodor.android.lib.nlp;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NLPTools {
    
    public static final String findIdiom(String language, String word, String backwardWord, String forwardWord, String sentence) {
        RegexDictionary idiomDic = RegexDictionary.getInstance(language, "idioms");
        if(idiomDic != null) {
			Map<String, Pattern> candidates = idiomDic.matchPatterns(sentence);
			for(Map.Entry<String, Pattern> entry:candidates.entrySet()) {
				String key = entry.getKey();
				Pattern pattern = entry.getValue();
				Matcher m = pattern.matcher(sentence);
		    	if(m.find()) {
		    		String rawIdiom = m.group();
		        	StringBuilder backwardBigram = new StringBuilder().append(backwardWord).append(" ").append(word);
		        	StringBuilder forwardBigram = new StringBuilder().append(word).append(" ").append(forwardWord);

		        	boolean isPartOfIdiom = false;
		        	// Groups are numbered from 1; group 0 is the whole match, already held in
		        	// rawIdiom.
		        	for(int ii = 1; ii <= m.groupCount(); ii++) {
		        		String idiomPart = m.group(ii);
		        		if(idiomPart != null && !idiomPart.startsWith(" ") && !idiomPart.endsWith(" ") && idiomPart.contains(word))
		        			isPartOfIdiom = true;
		        	}
		    		if(isPartOfIdiom && (rawIdiom.contains(backwardBigram.toString()) || rawIdiom.contains(forwardBigram.toString()))) {
		    	        return key;
		    	    }
		    	}
			}
        }
    	return null;
    }

    public static void main(String[] args) throws Exception {
    	RegexDictionary.init("en", "idioms", "/Users/developer/Documents/workspace/sample-reader/app/src/main/res/raw/idiomsen.dic");
        
        String word = "only";
        String backwardWord = "not";
        String forwardWord = "kind";
        String sentence = "not only kind he is, but also he is rich.";
        
        String idiom = findIdiom("en", word, backwardWord, forwardWord, sentence);
        System.out.println("idiom = " + idiom);
    }
}
