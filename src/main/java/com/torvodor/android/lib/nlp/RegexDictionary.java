/*
 * Loads regex dictionaries, each a set of named categories compiled into one alternation pattern,
 * and keeps them in a static registry keyed by language and name. init() builds an instance once
 * per key, from an Android raw resource or from classpath resources or files, and getInstance()
 * returns it or null. getCounts() counts matches per category. match() records every match under a
 * "category\tstart\tend" key sorted by start, and matchPatterns() collapses those keys back to
 * category names.
 */
package com.torvodor.android.lib.nlp;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexDictionary {
	
	/**
	 * Keyed by language + "-" + name and accessed only through the synchronized static methods.
	 */
	static private Map<String, RegexDictionary> instances = new HashMap<>();
    private Map<String, Pattern> mPatternMap; // categories (keys) and their compiled regex patterns (values)
    private Context mContext;
    private String mLanguage;

	/**
	 * Reads patterns from a raw resource through mContext. Load errors are logged and rethrown, so
	 * init stores nothing for the key.
	 */
	private RegexDictionary(Context context, String language, int rawResourceId) throws IOException {
        this.mContext = context; 
        this.mLanguage = language;
        this.mPatternMap = new HashMap<String, Pattern>();

		try {
			Map<String, Pattern> dicMap = loadDictionary(rawResourceId);
			mPatternMap.putAll(dicMap);
			System.err.println("Regex dictionary loaded: " + dicMap.size() + " categories");
		} catch (IOException e) {
			System.err.println("Error: file " + rawResourceId + " doesn't exist");
			e.printStackTrace();
			throw e;
		} catch (NullPointerException e) {
			System.err.println("Error: feature dictionary file " + rawResourceId + " doesn't have the right format");
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Merges each file's categories into one map: a later file replaces same-named categories from
	 * an earlier one, and the first failing file aborts the rest.
	 */
	private RegexDictionary(String language, String... filenames) throws IOException {
        this.mLanguage = language;
        this.mPatternMap = new HashMap<>();

		for (String filename : filenames) {
			try {
				Map<String, Pattern> dicMap = loadDictionary(filename);
				mPatternMap.putAll(dicMap);
				System.err.println("Regex dictionary loaded: " + dicMap.size() + " categories");
			} catch (IOException e) {
				System.err.println("Error: file " + filename + " doesn't exist");
				e.printStackTrace();
				throw e;
			} catch (NullPointerException e) {
				System.err.println("Error: feature dictionary file " + filename + " doesn't have the right format");
				e.printStackTrace();
				throw e;
			}
		}
	}

    public synchronized static void init(Context context, String language, String name, int rawResourceId) throws IOException {
    	// An existing entry is kept, so a second init with the same key but other sources has no
    	// effect.
    	if(instances.get(language + "-" + name) == null) {
    		RegexDictionary instance = new RegexDictionary(context, language, rawResourceId);
    		instances.put(language + "-" + name, instance);
    	}
    }

    public synchronized static void init(String language, String name, String... filenames) throws IOException {
    	if(instances.get(language + "-" + name) == null) {
    		RegexDictionary instance = new RegexDictionary(language, filenames);
    		instances.put(language + "-" + name, instance);
    	}
    }
    
    public synchronized static RegexDictionary getInstance(String language, String name) {
        return instances.get(language + "-" + name);
    }

    private Map<String, Pattern> loadDictionary(int rawResourceId) throws IOException {
		InputStream is = mContext.getResources().openRawResource(rawResourceId);
        BufferedReader in = new BufferedReader(new InputStreamReader(is, "utf-8"));
		return loadDictionary(in);
    }
    
	private Map<String, Pattern> loadDictionary(String filename) throws IOException {
        BufferedReader in;
		// The classpath is tried first; a null stream falls back to opening the name as a file
		// path.
		InputStream is = getClass().getResourceAsStream(filename);
		if(is != null) { 
			in = new BufferedReader(new InputStreamReader(is, "utf-8"));
		} else {
			in = new BufferedReader(new InputStreamReader(new FileInputStream(filename), "utf-8"));
		}
		return loadDictionary(in);
	}
	
	private Map<String, Pattern> loadDictionary(BufferedReader in) throws IOException {
		Map<String, Pattern> wordLists = new LinkedHashMap<String, Pattern>();
        String line;
        String category = "";
        String catRegex = "";
        int wordCount = 0;
        boolean embraceWordBoundary = false;

        while((line = in.readLine()) != null) {
        	if(line.startsWith("#") || line.startsWith("//")) {
        		// skip comment
        	} else if(line.startsWith("@")) {
        		// Only EMBRACE_WORD_BOUNDARY is recognised, and it affects entries read after it;
        		// a line without "=" throws ArrayIndexOutOfBoundsException.
        		String param = line.split("=")[0].trim().replaceAll("@", "");
        		String value = line.split("=")[1].trim();
        		if(param.equalsIgnoreCase("EMBRACE_WORD_BOUNDARY")) {
        			embraceWordBoundary = Boolean.parseBoolean(value);
        		}
        	} else {
        		// Trailing whitespace is stripped before the line is classified, so a tab-only
        		// line becomes empty and matches neither branch.
        		line = line.replaceAll("\\s+$", "");
        		if(line.matches("^[\\w]+.*")) {
        			// save previous category pattern
        			if(!catRegex.equals("")) {
                        catRegex = catRegex.substring(0, (catRegex.length() - 1)); // eliminate trailing pipe
                        wordLists.put(category, Pattern.compile("" + catRegex));
    				}
        			
        			// start new category pattern
        			catRegex = "";
    				category = line.trim();
        		} else if(line.matches("\\t.+")) {
        			wordCount++;
        			String newPattern = line.split("\t")[1];
		            if(embraceWordBoundary) {
		            	catRegex += ("\\b" + newPattern + "\\b|");
		            } else {
		            	catRegex += (newPattern + "|");
		            }
        		}
        	}
        	
        }

        // save last category pattern
    	if(!catRegex.equals("")) {
            catRegex = catRegex.substring(0, (catRegex.length() - 1)); // eliminate trailing pipe
            wordLists.put(category, Pattern.compile("" + catRegex));
		}
    	
        in.close();
        System.out.println(wordCount + " words and " + wordLists.size() + " categories loaded in dictionary");
        System.out.println(wordLists);
        return wordLists;
	}
   
	/**
	 * Counts each category's non-overlapping matches with repeated find() calls. Categories with
	 * zero matches are left out, so an empty map means nothing matched.
	 */
	public Map<String, Double> getCounts(String text) {
		Map<String, Double> counts = new LinkedHashMap<String, Double>();
		for(String cat:mPatternMap.keySet()) {
			Pattern pattern = mPatternMap.get(cat);
			int catCount = 0;
			Matcher m = pattern.matcher(text);
		    while(m.find()) {
		     catCount++;
		    }
		    if(catCount > 0) counts.put(cat, new Double(catCount));
		}
		return counts;
	}

	public Map<String, Pattern> matchPatterns(String text) {
		Map<String, Pattern> patterns = new HashMap<String, Pattern>();
		Map<String, Pattern> matches = match(text);
		for(Map.Entry<String, Pattern> entry:matches.entrySet()) {
			// Drops the start and end suffix, so several matches of one category collapse to a
			// single entry with the same pattern.
			String key = entry.getKey().split("\t")[0];
			patterns.put(key, entry.getValue());
		}
		return patterns;
	}

	public Map<String, Pattern> match(String text) {
        Map<String, Pattern> map = new LinkedHashMap<String, Pattern>();

		for(String cat:mPatternMap.keySet()) {
			Pattern pattern = mPatternMap.get(cat);
			Matcher m = pattern.matcher(text);
		    while(m.find()) {
		    	System.out.println(cat + "\t[" + m.start() + "," + m.end() + "] = " + m.group());
		    	// The offsets make each match's key distinct, so every match of a category is
		    	// kept.
		    	map.put(cat + "\t" + m.start() + "\t" + m.end(), pattern);
		    }
		}
		
		map = sort(map, true);

		return map;
	}
	
	/**
	 * Orders entries by the start offset in the key's second tab field. Keys with equal starts
	 * keep their prior order because Collections.sort is stable.
	 */
	public Map<String, Pattern> sort(final Map<String, Pattern> map, boolean ascending) {
		List<String> mapKeys = new ArrayList<String>(map.keySet());
		Collections.sort(mapKeys, new KeyComparator(ascending));
		
	    LinkedHashMap<String, Pattern> sortedMap = new LinkedHashMap<String, Pattern>();
	 
	    Iterator<String> keyIt = mapKeys.iterator();
	    String prevKey = null;
	    while (keyIt.hasNext()) {
	    	String key = keyIt.next();
	    	int start = new Integer(key.split("\t")[1]);
	    	if(prevKey != null) {
	    		int prevStart = new Integer(prevKey.split("\t")[2]);
	    	}
	        sortedMap.put(key, map.get(key));
	        prevKey = key;
	    }
	 
	    return sortedMap;
	}
	  
	/**
	 * Compares start offsets as integers, not strings, so a start of 9 sorts before 10.
	 */
	class KeyComparator implements Comparator<String> {
		private boolean ascending = true;

		public KeyComparator(boolean ascending) {
			this.ascending = ascending;
		}

		@Override
		public int compare(String o1, String o2) {
			Integer start1 = new Integer(o1.split("\t")[1]);
			Integer start2 = new Integer(o2.split("\t")[1]);
			return (ascending == true) ? start1.compareTo(start2) : start2.compareTo(start1);
		}
	}

    /**
     * Loads dictionary files by path directly, bypassing the registry, and prints counts and
     * sorted matches for sample text.
     */
    public static void main(String[] args) throws Exception {
    	RegexDictionary idiomDic = new RegexDictionary("en", "/Users/developer/Documents/workspace/sample-reader/app/src/main/res/raw/idiomsen.dic");
        
        String text = "Of the three powers that did most of the fighting on the eastern front during the war \u2014 czarist Russia on one side, the Austro-Hungarian Empire and the German Empire of Kaiser Wilhelm II on the other \u2014 none survived the cataclysm. For Ukraine, however, World War I delivered not only catastrophic suffering but also its first modern experience as an not only independent but also state. It was an experiment that lasted only a few months and was scarred by anarchy and infighting, but it laid the foundations for Ukraine today.";
        System.out.println(text);
        Map<String, Double> counts = idiomDic.getCounts(text);
        System.out.println("*** matched idioms counts = " + counts);

        Map<String, Pattern> map = idiomDic.match(text);
        for(Map.Entry<String, Pattern> entry:map.entrySet()) {
        	Pattern pattern = entry.getValue();
        	System.out.println("*** " + entry.getKey() + " = " + pattern);
        }

        RegexDictionary stopwordDic = new RegexDictionary("en", "/Users/developer/Documents/workspace/sample-reader/app/src/main/res/raw/stopwordsen.dic");
        text = ".";
        counts = stopwordDic.getCounts(text);
        System.out.println("*** matched stopwords counts = " + counts);

        System.out.println("finished!");
    }

}
