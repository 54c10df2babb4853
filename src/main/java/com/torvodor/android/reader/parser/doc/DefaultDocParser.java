/*
 * Parses a SmartDocument's HTML with Jsoup, takes the inner HTML of the first element with class
 * "full-art" as its content, and marks the document parsed so that repeat calls do nothing.
 * Helpers turn plain text into anchors that call searchDictionary. appendIdiomTag wraps idiom
 * matches first, then appendTag wraps each remaining alphabetic word that is not a stopword.
 * tagContent runs these over each text run between tags while leaving anchor and button text
 * alone. Either dictionary may be null, which turns off idiom tagging or stopword filtering.
 */
package com.torvodor.android.reader.parser.doc;

import com.torvodor.android.lib.nlp.RegexDictionary;
import com.torvodor.android.reader.model.SmartDocument;
import com.torvodor.android.reader.parser.ParseException;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class DefaultDocParser implements DocParser {

	/**
	 * Matches one opening, closing or self-closing tag, with optional attributes.
	 */
	protected static final Pattern HTML_TAG_PATTERN = Pattern.compile("<(/)?([a-zA-Z0-9]*)(\\s[a-zA-Z0-9]*=[^>]*)?(\\s)*(/)?>");
	/**
	 * Lazily matches a run of text that sits between a '>' and the next '<', or runs from the
	 * start of the input to the first '<', or is the whole input when there is no tag. For
	 * "a<b>cd</b><i>" the runs are "a", "cd", and an empty run between "</b>" and "<i>".
	 */
	protected static final Pattern CONTENT_PATTERN = Pattern.compile("(?<=>)([^<>]*?)(?=<)|(?<=^)([^<>]*?)(?=<)|(?<=^)([^<>]*?)(?=$)");
	protected static final Pattern ALPHABET_PATTERN = Pattern.compile("[a-zA-Z]");
	/**
	 * Group 1 is the word without surrounding quotes and trailing punctuation. For "world's," it
	 * is "world", because the apostrophe is not a word character.
	 */
	protected static final Pattern WORD_PATTERN = Pattern.compile("['\"]*([\\w]+[\\w\\-\\.]*[\\w]+|[\\w]+)['\",\\.\\?\\!]*");
	/**
	 * Checked against the text right after a run, so the text inside an anchor or button is
	 * skipped.
	 */
	protected static final Pattern IGNORE_START_TAG_PATTERN = Pattern.compile("^(<a |<script|<button)");
	protected static final Pattern IGNORE_END_TAG_PATTERN = Pattern.compile("^(</a>|</script>|</button>)");

	/**
	 * Null disables idiom tagging in appendIdiomTag.
	 */
	protected RegexDictionary mIdiomDic;
	/**
	 * Null means no token is treated as a stopword in appendTag.
	 */
	protected RegexDictionary mStopwordDic;

	public DefaultDocParser() { }

	public DefaultDocParser(RegexDictionary idiomDic) {
		this.mIdiomDic = idiomDic;
	}

	public DefaultDocParser(RegexDictionary idiomDic, RegexDictionary stopwordDic) {
		this.mIdiomDic = idiomDic;
		this.mStopwordDic = stopwordDic;
	}

	/**
	 * Returns the same instance it was given. Once isParseCompleted is true, the HTML is not
	 * parsed again.
	 */
	@Override
	public SmartDocument parse(SmartDocument smartDoc) throws ParseException {
		if(!smartDoc.isParseCompleted()){
			Document doc = Jsoup.parse(smartDoc.getHtml());
			parseContent(doc, smartDoc);
		}
		return smartDoc;
	}

	/**
	 * Only the first "full-art" element is used. A document without one fails with ParseException
	 * and stays unparsed.
	 */
	protected void parseContent(Document doc, SmartDocument smartDoc) throws ParseException {
		Elements contentElements = doc.getElementsByClass("full-art");
		if(contentElements.size() == 0){
			throw new ParseException("Content element[full-art] was not found!");
		}
		Element contentElement = contentElements.first();

		String contentHtml = contentElement.html();

		smartDoc.setContentHtml(contentHtml);

		smartDoc.setParseCompleted(true);
		System.err.println("*** tagged content = " + smartDoc.getTaggedContentHtml());
	}

	/**
	 * Returns the removed script and noscript HTML, then a space, then the tagged content. Every
	 * single quote in the result becomes \', including those in the added class attributes.
	 */
	protected String tagContent(Element contentElement) throws ParseException {
		try {
			// make hidden elements visible
			Elements hiddenElements = contentElement.getElementsByAttributeValue("style", "display: none;");
			hiddenElements.removeAttr("style");

			//process javascripts, noscript
			StringBuffer sbJavascripts = new StringBuffer();
			// Captured before removal so the scripts survive at the front of the result.
			sbJavascripts.append(contentElement.select("script").outerHtml());
			sbJavascripts.append(contentElement.select("noscript").outerHtml());

			contentElement.select("script").remove();
			contentElement.select("noscript").remove();

			String contentHtml = contentElement.html();
			// Newlines are dropped, not turned into spaces, so text split across lines is joined.
			contentHtml = contentHtml.replaceAll("\n", "");


			Matcher m = CONTENT_PATTERN.matcher(contentHtml);

			StringBuffer sbTaggedContent = new StringBuffer();

			// Set or cleared by the tag that follows each run. In "x<a>y</a>z", "x" and "z" are
			// tagged and "y" is not.
			boolean ignoreTagOpened = false;
			while (m.find()) {
				System.out.println("*** text["+m.start()+", "+m.end()+"] = " + m.group());
				//for detecting tags to ignore
				int end = m.end();
				String rightSide = contentHtml.substring(end);

				if(HTML_TAG_PATTERN.matcher(m.group()).find() == false){
					if(ignoreTagOpened == false){
						// An empty run between adjacent tags becomes a single space, because
						// appendTag returns " " for "". Runs that are skipped are not replaced, so
						// the next appendReplacement or appendTail copies their original text.
						String replacement = appendTag(m.group());
						// The placeholders are turned back into '$' and '\' after the loop, once
						// appendReplacement is done.
						replacement = replacement.replaceAll("\\$", "TAG_DOLLAR");	// appendReplacement treats $ as a group reference
						replacement = replacement.replaceAll("\\\\", "TAG_BACKSLASH");	// appendReplacement treats \ as an escape character
						m.appendReplacement(sbTaggedContent, replacement);
					}
				}

				// Looks only at the start of the remaining text, so only a tag directly after the
				// run changes the flag.
				Matcher ignoreStartTag = IGNORE_START_TAG_PATTERN.matcher(rightSide);
				Matcher ignoreEndTag = IGNORE_END_TAG_PATTERN.matcher(rightSide);
				if(ignoreStartTag.find()){
					ignoreTagOpened = true;
					System.err.println("*** ignore start tag = " + ignoreStartTag.group());
				}
				else if(ignoreEndTag.find()){
					ignoreTagOpened = false;
					System.err.println("*** ignore end tag = " + ignoreEndTag.group());
				}
			}
			// Copies the text after the last run, such as closing tags.
			m.appendTail(sbTaggedContent);

			// 최종적으로 contentHtml 구성
			contentHtml = sbJavascripts.toString() + " " + sbTaggedContent.toString();
			contentHtml = contentHtml.replaceAll("TAG_DOLLAR", "\\$");
			contentHtml = contentHtml.replaceAll("TAG_BACKSLASH", "\\\\");
			contentHtml = contentHtml.replaceAll("'", "\\\\'");	// ' 캐릭터 변환 문제 처리..
			return contentHtml;

		} catch (Exception e) {
			e.printStackTrace();
			throw new ParseException(e.getMessage(), e);
		}
	}


	/**
	 * Splits on each single whitespace character with limit -1, so empty tokens keep runs of
	 * spaces. "a  b" gives "a", "", "b" and is rebuilt as "a  b". Tokens inside an anchor, such as
	 * the idiom anchors from appendIdiomTag, are copied unchanged.
	 */
	protected final String appendTag(String plainText) throws ParseException {
		try {			
			StringBuilder sb = new StringBuilder();
			String idiomTaggedText = appendIdiomTag(plainText);
			
			boolean ignoreTagOpened = false;
			
			String[] tokens = idiomTaggedText.split("\\s", -1);

			for(String token: tokens){
				//for detecting tags to ignore
				if(token.indexOf("<a") >= 0){
					ignoreTagOpened = true;
				}
				
				String taggedToken = null;
				if(ignoreTagOpened == false){
					if(!token.equals("")){
						// Tokens with no ASCII letter, such as "$" or "1", are left as they are.
						if(ALPHABET_PATTERN.matcher(token).find()){
							// A token counts as a stopword when getCounts returns a non-empty
							// result.
							if(mStopwordDic == null || mStopwordDic.getCounts(token).size() == 0){
								String word = token;
								Matcher wordMatcher = WORD_PATTERN.matcher(token);
								if(wordMatcher.find()){
									word = wordMatcher.group(1);
								}
								// The call uses the cleaned word, while the link text keeps the
								// token's quotes and punctuation.
								taggedToken = "<a href=\"javascript:searchDictionary('" + word + "');\" class='tag-word'>" + token +  "</a>";
								System.out.println("*** tagged token = " + taggedToken);
							}
						}
					}					
				}
				
				// A space goes before every token except the first. An empty first token still
				// adds one, so spacing is kept.
				if(sb.toString().length() > 0 || token.equals("")){
					sb.append(" ");
				}
				if(taggedToken != null){
					sb.append(taggedToken);
				}
				else{
					sb.append(token);
				}
				
				// Cleared after the token is appended, so the closing token itself is never
				// tagged.
				if(token.indexOf("</a>") >= 0){
					ignoreTagOpened = false;
				}
			}
			
			return sb.toString();			
		} catch (Exception e) {
			e.printStackTrace();
			throw new ParseException("Error occurs in appendTag(String plainText) method: " + e.getMessage(), e);
		}
	}


	/**
	 * Each pattern that matchPatterns returns is run in turn over the output of the previous one,
	 * so later idioms see anchors that earlier ones added. The order follows the returned map.
	 */
	protected String appendIdiomTag(String plainText) throws ParseException {

		if(mIdiomDic != null){
			try {
				String taggedText = plainText;
				Map<String, Pattern> patternMap = mIdiomDic.matchPatterns(plainText);
				for(Map.Entry<String, Pattern> entry: patternMap.entrySet()){
					String idiomKey = entry.getKey();
					Pattern pattern = entry.getValue();
	
					Matcher m = pattern.matcher(taggedText);
					StringBuffer sbIdiomTaggedText = new StringBuffer();
					while(m.find()){
	                    int groupCount = m.groupCount();
	                    System.out.println("match = " + m.group());
	
	                    StringBuilder sbReplacement = new StringBuilder();
	                    int start = m.start();
	                    int prevGroupEnd = start;
	                    for(int group=1; group<=groupCount; group++){
	                        // Null groups, and groups that start or end with a space, are left as
	                        // plain text.
	                        if(m.group(group) != null && !m.group(group).startsWith(" ") && !m.group(group).endsWith(" ")){
	                            int groupStart = m.start(group);
	                            int groupEnd = m.end(group);
	                            // Text before the first wrapped group is copied from the match
	                            // start.
	                            if(groupStart > start && prevGroupEnd < groupStart){
	                                sbReplacement.append(taggedText.substring(prevGroupEnd, groupStart));
	                            }
	
	                            // groups already inside an anchor are left untagged
	                            int anchorOpened = taggedText.substring(0, groupStart).lastIndexOf("<a href");
	                            int anchorClosed = taggedText.substring(0, groupStart).lastIndexOf("</a>");
	                            if(anchorOpened >= anchorClosed && (anchorOpened >= 0 || anchorClosed >= 0)){
	                                sbReplacement.append(m.group(group));
	                            }
	                            else{
	                                sbReplacement.append("<a href=\"javascript:searchDictionary('" + idiomKey + "');\" class='tag-idiom'>" + m.group(group) + "</a>");
	                            }
	
	                            prevGroupEnd = groupEnd;
	                        }
	                    }
	                    // the text after the last wrapped group, or the whole match if no group
	                    // was wrapped
	                    sbReplacement.append(taggedText.substring(prevGroupEnd, m.end()));
	                    m.appendReplacement(sbIdiomTaggedText, sbReplacement.toString());
	
					}
					m.appendTail(sbIdiomTaggedText);
					// The next pattern works on this tagged text, not on the original input.
					taggedText = sbIdiomTaggedText.toString();
				}
				return taggedText;
				
			} catch (Exception e) {
				e.printStackTrace();
				throw new ParseException("Error occurs in appendIdiomTag(String plainText) method: " + e.getMessage(), e);
			}
		}
		else{
			return plainText;
		}
	}

	/**
	 * True when the selector matches at least one element under this one.
	 */
	protected boolean hasTag(Element element, String tagName){
		Elements tags = element.select(tagName);
		if(tags != null && tags.size() > 0){
			return true;
		}
		else{
			return false;
		}
	}

	/**
	 * Loads the idiom and stopword dictionaries from local files and runs parse on sample HTML.
	 * The sample has a "full-art" div holding idioms, '$', a backslash, quotes and an anchor.
	 */
	public static void main(String[] args) throws Exception {
		RegexDictionary.init("idiomsen", "/Users/sampleuser/Documents/workspace/torvodor-android-reader/app/src/main/res/raw/idiomsen.dic");
		RegexDictionary.init("stopwordsen", "/Users/sampleuser/Documents/workspace/torvodor-android-reader/app/src/main/res/raw/stopwordsen.dic");
		RegexDictionary idiomDic = RegexDictionary.getInstance("en", "idioms");
		RegexDictionary stopwordDic = RegexDictionary.getInstance("en", "stopwords");

		DefaultDocParser parser = new DefaultDocParser(idiomDic, stopwordDic);

		String html = "<html><head><script>...</script></head>" +
				"<body><script>adsfasdf </script> <div class=\"full-art\">" +
				"Hello's on his own not only world's oh, but also country in test1 in test2 in front of test3<a href=\"www.news.com\">test</a> $ 1 For Ukrainians, however, the battle nearly a century ago was a singular event not only in World War I, but also in a longer conflict with Russia that rumbles on today at the eastern end of their country." +
				"<p>\u201cNow <span>Graphic</span>aaa" +
				"<span>" +
				"In \\Iraq - $Crisis a Tangle of Alliances and Enmities" +
				"</span>" +
				"<i class=\"icon icon-share\"></i><span>Share</span></a>" +
				"footer</div></body></html>";

		SmartDocument smartDoc = new SmartDocument();
		smartDoc.setHtml(html);

		try {
			parser.parse(smartDoc);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
}
