/*
 * Static string checks: regex-based email and URL validation, extracting a shortened domain from
 * an http(s) URL, and a blank test that treats null or whitespace-only as empty.
 */
package com.torvodor.android.lib.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {
	private static Pattern PATTERN_EMAIL = Pattern.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
	private static Pattern PATTERN_URL = Pattern.compile("^(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]");
	private static Pattern PATTERN_DOMAIN = Pattern.compile("^http[s]{0,1}://([^/]+)*");
	
	public final static boolean validateEmail(String email) {
		Matcher matcher = PATTERN_EMAIL.matcher(email);
		return matcher.matches();
	}
	
	public final static boolean validateUrl(String url){
		// Strings of length 0 or 1 are rejected. Otherwise the method accepts about:blank, a
		// URL-pattern match at the start, or any string containing "://".
		if(url.length() > 1){
			if("about:blank".equals(url)) return true;
		
			Matcher matcher = PATTERN_URL.matcher(url);
		
			if(matcher.find() || url.contains("://")) return true;
			else return false;
		}else{
			return false;
		}
	}
	
	public final static String parseDomain(String url){
		String domain = null;
		if(url != null && !"".equals(url)){
			Matcher matcher = PATTERN_DOMAIN.matcher(url);
			if(matcher.find()){
				domain = matcher.group(1);
				
				String[] part = domain.split("\\.");
				if(part.length == 3){
					if("co".equals(part[1]) || "ac".equals(part[1])){
						domain = part[0] + "." + part[1] + "." + part[2];
					}else{
						domain = part[1] + "." + part[2];
					}
				}else if(part.length == 4){
					domain = part[1] + "." + part[2] + "." + part[3];
				}
			}
		}
		return domain;
	}

    public final static boolean isEmpty(String value){
        if(value == null || "".equals(value.trim())) return true;
        else return false;
    }

}
