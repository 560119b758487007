package com.gardaza.shared.nlp.english;

import android.text.TextUtils;

import com.gardaza.shared.GardaZaLog;
import com.gardaza.shared.nlp.NLEventParser;
import com.gardaza.shared.nlp.NLToken;
import com.gardaza.shared.nlp.NSDateComponents;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Singleton that runs the English event grammar and also acts as its lexer, feeding tokenList to
 * it through yylex.
 */
public class NLEventParser_en extends NLEventParser implements yyevent_en_Parser.Lexer {
	
	private static NLEventParser_en mSingleton;
	yyevent_en_Parser parser;
	private NLEventParser_en() {
		super();
		parser = new yyevent_en_Parser(this);
	}
	/**
	 * Created lazily on first call. All callers share one instance, so text, tokenList and
	 * parsedObjects are shared too.
	 */
	public static NLEventParser_en getInstance() {
		if (mSingleton == null) {
			mSingleton = new NLEventParser_en();
		}
		return mSingleton;
	}
	
	@Override
	public void preProcess() {
		// Extract and markerize specific tokens
		this.extractTextWithLabel("cal|calendar", "calendar");
		this.extractTextWithLabel("tag|tags", "tags");
		// Markerize text that should be ignored for processing
		this.swapIgnoreTextForMarker();
		// Extract and markerize recurrence
		this.handleRecurrenceWithFrequencyKey("repeatFrequency", "repeatInterval");
		// Map "next week" et. al. to explicit times
		this.swapCommonDates();
		// Normalize 24-hour times
		this.fix24HourTimes();
		// Swap numbers for times
		this.swapNumbersForTimes();
		// Swap "@" for "at"
		this.swapAtSign();
		// Swap single-digit dates
		this.swapSingleDigitDates();
		// Mask meals, so they aren't labeled as timeOfDay
		this.obfuscateMeals();
		// Done
		if (this.appLoggingLevel) {
			GardaZaLog.logInfo("PIA3", "[NLEventParser_en preProcess]  Pre-processing complete: "+ this.text);
		}
	}
	
	@Override
	public void tokenize() {
		NLToken origToken = NLToken.tokenWithString(this.text, 0, this.text.length(), 0);
		
		// Determine the list of tokens from the text
		this.tokenList = new ArrayList<NLToken>();
		this.tokenList.add(origToken);
		
		// Create dateTime tokens
		this.tokenizeDateTimeUsingTokenType(DATE, DURATION);
		
		// Create duration tokens
		this.tokenizeDurationUsingTokenType(DURATION);
		
		// Runs last. It copies already-typed tokens unchanged and splits only the type-0 tokens
		// into words.
		this.tokenizeText();
	}
	
	@Override
	public void parse() {
		
		if (this.appLoggingLevel) {
			GardaZaLog.logInfo("PIA3", "[NLEventParser_en parse]  About to parse, tokenList: " + this.tokenList);
		}
		
		// Parse from token list
		try {
			// The parser pulls tokens through yylex. An IOException is only printed, leaving
			// parsedObjects as the parse left it.
			yyevent_en_Parser parser = this.parser;
			parser.parse();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	@Override
	public void postProcess() {
		
		// Empty after a syntax error, since yyerror clears the map.
		if (this.parsedObjects.size() == 0) {
			return;
		}
		
		// Mark meal presence based on description or location
		if (!TextUtils.isEmpty((String) this.parsedObjects.get("description"))) {
			// Meal flags come from the first letter of the returned string, case-sensitive. The
			// else-if chain sets at most one flag.
			String description = this.unobfuscateMealsForKey("description");
			if (!TextUtils.isEmpty(description)) {
				// There should only be one meal type found
				if (description.startsWith("b")) {
					this.parsedObjects.put("breakfast", true);
				} else if (description.startsWith("l")) {
					this.parsedObjects.put("lunch", true);
				} else if (description.startsWith("d")) {
					this.parsedObjects.put("dinner", true);
				}
			}
			// Capitalize first letter of description
			String value = ((String) this.parsedObjects.get("description")).trim();
			if (value.length() > 0) {
				value = value.substring(0, 1).toUpperCase() + value.substring(1);
			}
			this.parsedObjects.put("description", value);
		}
		
		if (!TextUtils.isEmpty((String) this.parsedObjects.get("location"))) {
			// The returned string is unused here, so location never sets meal flags.
			this.unobfuscateMealsForKey("location");
			// Capitalize first letter of location
			String value = ((String) this.parsedObjects.get("location")).trim();
			if (value.length() > 0) {
				value = value.substring(0, 1).toUpperCase() + value.substring(1);
			}
			this.parsedObjects.put("location", value);
		}
		
		// Move ignoreText values into description
		String ignoreTexts = (String) this.parsedObjects.get("ignoreTexts");
		if (!TextUtils.isEmpty(ignoreTexts)) {
			// Must come before the marker replacement below, which works on description. For
			// example, "Meeting" plus "a b" gives "Meeting a b".
			Object description = this.parsedObjects.get("description");
			this.parsedObjects.put("description", description != null ? String.format("%s %s", description, ignoreTexts) : ignoreTexts);
		}
		
		// Replace __IgnoreText__ and remove "ignoreText" key
		this.replaceIgnoreTextAndRemoveMarkersForKeys(Arrays.asList("description", "location"));
		
		// If no endDate, add it to startDate using duration
		Date startDate = (Date) this.parsedObjects.get("startDate");
		Date endDate = (Date) this.parsedObjects.get("endDate");
		NSDateComponents duration = (NSDateComponents) this.parsedObjects.get("duration");
		// An explicit endDate always wins. The derived end takes its has-time flag from
		// startDateHasTime.
		if (endDate == null && startDate != null && duration != null) {
			this.parsedObjects.put("endDate", duration.dateByAddingTo(startDate));
			this.parsedObjects.put("endDateHasTime", this.parsedObjects.get("startDateHasTime"));
		}
		
	}
	
	//MARK: -
	
	private void tokenizeText() {
		// Look for discrete words excluding punctuation; type WORD is plain text, MARKER an ignore-text marker
		ArrayList<NLToken> resultsTokenList = new ArrayList<NLToken>();
		
		for (NLToken origToken : tokenList) {
			
			if (origToken.type != 0) {
				// Not an original (undefined) token
				resultsTokenList.add(origToken);
				continue;
			}
			
			// A word is a run with no whitespace or . , ! ? -, so "lunch, 2-3pm" yields "lunch",
			// "2" and "3pm".
			Pattern pattern = Pattern.compile("([^\\s.,!?-]+)");
			// Match offsets are relative to this substring, so rangeFrom is added back to index
			// the full string.
			Matcher matchInfo = pattern.matcher(origToken.string.substring(origToken.rangeFrom, origToken.rangeTo));
			
			NLToken lastAddedToken = null;
			while (matchInfo.find()) {
				// First, determine token type and adjust for multiple token patterns
				NLToken curProcessedToken = NLToken.tokenWithString(origToken.string, origToken.rangeFrom + matchInfo.start(), origToken.rangeFrom + matchInfo.end(), WORD);
				String curMatchValue = matchInfo.group().trim();
				boolean appendedToLast = false;
				// Keywords match case-insensitively and "@" matches exactly. A keyword never
				// reaches the switch below.
				if (curMatchValue.equalsIgnoreCase("at") || curMatchValue.equals("@")) {
					// "at" is (sometimes) a time prefix
					curProcessedToken.type = AT;
				} else if (curMatchValue.equalsIgnoreCase("on")) {
					// "on" is (sometimes) a date prefix
					curProcessedToken.type = ON;
				} else if (curMatchValue.equalsIgnoreCase("from")) {
					// "from" is (sometimes) a date/time prefix
					curProcessedToken.type = FROM;
				} else if (curMatchValue.equalsIgnoreCase("starting")) {
					// "starting" is (sometimes) a date/time prefix
					curProcessedToken.type = STARTING;
				} else if (curMatchValue.equalsIgnoreCase("to")) {
					// "to" is (sometimes) a date separator (as in "11am to 12:30pm") or part of an ignoreText phrase
					if (lastAddedToken == null || lastAddedToken.type != WORD) {
						// Only a separator when it doesn't follow plain text
						curProcessedToken.type = TO;
					}
				} else if (curMatchValue.equalsIgnoreCase("thru")) {
					// "thru" is (sometimes) a date separator (as in "monday thru friday") or part of an ignoreText phrase
					if (lastAddedToken == null || lastAddedToken.type != WORD) {
						// Only a separator when it doesn't follow plain text
						curProcessedToken.type = THRU;
					}
				} else if (curMatchValue.equalsIgnoreCase("through")) {
					// "through" is (sometimes) a date separator (as in "monday through friday") or part of an ignoreText phrase
					if (lastAddedToken == null || lastAddedToken.type != WORD) {
						// Only a separator when it doesn't follow plain text
						curProcessedToken.type = THROUGH;
					}
				} else if (curMatchValue.equalsIgnoreCase("until")) {
					// "until" is (sometimes) a date/time separator (as in "monday until friday") or part of an ignoreText phrase
					if (lastAddedToken == null || lastAddedToken.type != WORD) {
						// Only a separator when it doesn't follow plain text
						curProcessedToken.type = UNTIL;
					}
				} else if (curMatchValue.startsWith("__") && curMatchValue.endsWith("__")) {
					// A marker after plain text is merged into that WORD token, which is already in
					// the results. The new token drops to type 0, so it is not added twice.
					curProcessedToken.type = MARKER;
					// ignoreTexts might have preceded this token, so check for that and fix the last-added token
					if (lastAddedToken != null && lastAddedToken.type == WORD) {
						lastAddedToken.append(curProcessedToken);		// combine the tokens so its easy to get the string for "ignoreTexts" key
						curProcessedToken.type = 0;
					}
				} else {
					// After a marker, a plain word is merged into it and the pair becomes plain
					// text. After ON to UNTIL, the keyword is demoted to plain text, as in "on the
					// roof". AT is not listed, so "at" keeps its type.
					switch (lastAddedToken != null ? lastAddedToken.type : 0) {
						case MARKER:
							// needs to be appended to last-added token
							lastAddedToken.append(curProcessedToken);
							lastAddedToken.type = curProcessedToken.type;
							appendedToLast = true;
							break;
						case ON:
						case FROM:
						case STARTING:
						case TO:
						case THRU:
						case THROUGH:
						case UNTIL:
							lastAddedToken.type = WORD;
							break;
					}
				}
				
				// The new token becomes the last-added one unless it was merged into it
				NLToken previousToken = null;
				if (!appendedToLast) {
					previousToken = lastAddedToken;
					lastAddedToken = curProcessedToken;
				}
				
				// Types 0 and MARKER are never emitted; a marker reaches the parser only once merged
				// with plain text.
				if (lastAddedToken.type != 0 && lastAddedToken.type != MARKER) {
					resultsTokenList.add(lastAddedToken);
				}
				
				// Reached only when a marker is followed by a keyword or another marker, because
				// plain words merge instead. The marker's own text is saved.
				if (previousToken != null && previousToken.type == MARKER) {
					// Save ignoreText to parsedObjects so we don't lose it
					String matchValue = (String) parsedObjects.get("ignoreTexts");
					String markerValue = previousToken.string.substring(previousToken.rangeFrom, previousToken.rangeTo);
					if (!TextUtils.isEmpty(matchValue)) {
						matchValue = String.format("%s %s", matchValue, markerValue);
					} else {
						matchValue = markerValue;
					}
					parsedObjects.put("ignoreTexts", matchValue);
				}
			}
			
			// A marker that ends the segment is never emitted. Its own text is kept in ignoreTexts
			// instead.
			if (lastAddedToken != null && lastAddedToken.type == MARKER) {
				// Find rest of substring to append to "ignoreTexts" value
				String matchValue = (String) parsedObjects.get("ignoreTexts");
				if (!TextUtils.isEmpty(matchValue)) {
					matchValue = String.format("%s %s", matchValue, origToken.string.substring(lastAddedToken.rangeFrom, lastAddedToken.rangeTo));
				} else {
					matchValue = origToken.string.substring(lastAddedToken.rangeFrom, lastAddedToken.rangeTo);
				}
				parsedObjects.put("ignoreTexts", matchValue);
			}
		}
		
		this.tokenList = resultsTokenList;
	}
	
	//MARK: -
	//MARK: YYParser.Lexer implementation
	
	NLToken curToken;
	
	@Override
	public Object getLVal() {
		return this.curToken;
	}
	
	@Override
	public int yylex() throws IOException {
		NLToken curToken = this.nextToken();
		this.curToken = curToken;
		// Returning 0 tells the generated parser that input has ended.
		return curToken != null ? curToken.type : 0;
	}
	
	@Override
	public void yyerror(String msg) {
		// A syntax error discards everything parsed so far, which makes postProcess return early.
		parsedObjects.clear();
		if (this.appLoggingLevel) {
			GardaZaLog.logInfo("PIA3", "[NLEventGrammar_en.ym:yyerror()]  " + msg);
		}
	}
	
}
