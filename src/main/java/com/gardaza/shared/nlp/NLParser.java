/*
 * Base class for natural-language parsers. parseText resets the per-parse state and then runs four
 * hooks in order: preProcess, tokenize, parse and postProcess. Subclasses override these hooks; in
 * this class only postProcess does anything. The public helpers work on shared fields. Some
 * rewrite `text`, turning spoken dates, times, recurrence phrases and bracketed text into forms
 * that later steps can match. Others split `tokenList` into typed tokens, where type 0 marks a
 * span not yet claimed. Results collect in `parsedObjects` under keys the caller supplies.
 * swapIgnoreTextForMarker must run before replaceIgnoreTextAndRemoveMarkersForKeys, because the
 * second method reads the marker map the first one builds.
 */
package com.gardaza.shared.nlp;

import android.text.TextUtils;
import android.text.format.Time;

import com.gardaza.shared.GardaZaLog;
import com.gardaza.shared.UtilsDate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * @class NLParser
 * @brief Superclass for natural language parsers
 * 
 */
public class NLParser
{
	/**
	 * @brief Parse the given text
	 * @param text
	 *            Text to parse
	 * @return a HashMap representing the parsed object
	 */
	public HashMap<String, Object> parseText (String text)
	{
		// Logging depends on this instance flag, which starts out true, so every parse is logged
		// unless a subclass turns it off.
		if (appLoggingLevel)
		{
			GardaZaLog.logInfo ("PIA3", "[NLParser parseText:]  ****** Starting a new parse ******");
			GardaZaLog.logInfo ("PIA3", "[NLParser parseText:]  Parsing text: " + text);
			if (preferredDate != null) GardaZaLog.logInfo ("PIA3", "[NLParser parseText:]  Preferred date: " + preferredDate);
		}

		// All per-parse fields are reset here, so one instance can parse many texts. preferredDate
		// is not reset, so a preferred date set once applies to every later parse. ignoreTextDict
		// is rebuilt only by swapIgnoreTextForMarker.
		this.text = text;
		currentTokenIndex = 0;
		tokenList = new ArrayList<NLToken> ();
		parsedObjects = new HashMap<String, Object> ();
		// This is the default suffix swapNumbersForTimes adds to a bare hour.
		// handleRecurrenceWithFrequencyKey changes it to "am" after "morning" and to "pm" after
		// "afternoon", "evening" or "night", so "every evening at 7" ends up with "7 pm".
		amPmAffinity = "o'clock";

		// The stages pass data only through text, tokenList and parsedObjects, so each stage sees
		// what the one before it left there.
		preProcess();
		tokenize();
		parse();
		postProcess();

		if (appLoggingLevel)
		{
			GardaZaLog.logInfo ("PIA3", "[NLParser parseText:]  Done parsing, parsedObjects: " + parsedObjects);
		}

		return parsedObjects;
	}
	
	public static final String NLP_IGNORE_TEXTS = "ignoreTexts";

	/** Log flag, when set to true will emit debug messages. */
	protected boolean appLoggingLevel = true;
	/** Variable to track the current token index. */
	int currentTokenIndex;
	/** HashMap which represents the parsed objects. */
	public HashMap<String, Object> parsedObjects;
	/** List to store the recognized tokens. */
	public ArrayList<NLToken> tokenList;
	/** Date which represents the preferred (default) date */
	Date preferredDate;

	/** The text to parse. */
	public String text;
	/** This variable allows us to handle missing a.m. or p.m. designations. */
	String amPmAffinity;
	/** Text used in handleRecurrence to replace the recurrence text. */
	String replacementString;
	/** Map of markers to the ignored text they stand for (see swapIgnoreTextForMarker) */
	HashMap<String, String> ignoreTextDict;
	
	/**
	 * These empty classes are only markers. A recurrence frequency is stored in parsedObjects as
	 * an instance, and its kind is told by its class. The weekday and weekend variants extend the
	 * weekly class, so an instanceof check for weekly matches them as well.
	 */
	public static class CalRecurrenceType
	{
	}

	public static class CalRecurrenceDaily extends CalRecurrenceType
	{
	}

	public static class CalRecurrenceWeekly extends CalRecurrenceType
	{
	}

	public static class CalRecurrenceMonthly extends CalRecurrenceType
	{
	}

	public static class CalRecurrenceYearly extends CalRecurrenceType
	{
	}
	
	public static class NLP_REPEAT_FREQUENCY_WEEKDAYS extends CalRecurrenceWeekly
	{
	}
	
	public static class NLP_REPEAT_FREQUENCY_WEEKENDS extends CalRecurrenceWeekly
	{
	}
	
	/**
	 * @brief Returns the next token from tokenList, or null when none remain
	 * @return a NLToken
	 */
	public NLToken nextToken ()
	{
		// The index is post-incremented, so each call uses up one token. After the last token
		// every call returns null until parseText resets the index to 0.
		if (tokenList != null && currentTokenIndex < tokenList.size ()) return tokenList.get (currentTokenIndex++);
		return null;
	}

	/**
	 * @brief This method allows subclasses to perform any pre-processing on the text
	 */
	protected void preProcess ()
	{
	}

	/**
	 * @brief This method allows subclasses to tokenize the text
	 */
	protected void tokenize ()
	{
	}

	/**
	 * @brief This method allows subclasses to parse the tokenized text, using the knowledge of their language rules
	 */
	protected void parse ()
	{
	}

	/**
	 * @brief This method allows subclasses to perform any post-processing on the text
	 */
	protected void postProcess ()
	{
		// Even if a subclass cleared the map, parseText still returns a map and never null.
		if (parsedObjects == null) parsedObjects = new HashMap<String, Object> ();
	}

	/**
	 * @brief Returns the digit such as 1 to 9 from its textual form such as 'one' to 'nine'
	 * @param number
	 *            Numeric textual form
	 * @return the digit, or 0 if the word is not recognized
	 */
	public int digitFromWord (String number)
	{
		// Null input and unknown words both give 0, which callers such as floatFromText read as
		// "no number".
		if (number == null) return 0;
		number = number.toLowerCase();

		if (number.equals ("one")) return 1;
		if (number.equals ("two")) return 2;
		if (number.equals ("three")) return 3;
		if (number.equals ("four")) return 4;
		if (number.equals ("five")) return 5;
		if (number.equals ("six")) return 6;
		if (number.equals ("seven")) return 7;
		if (number.equals ("eight")) return 8;
		if (number.equals ("nine")) return 9;

		return 0;
	}

	/**
	 * The text is parsed as a float first. Only a positive value is returned directly. Zero,
	 * negative values and non-numeric text fall through to digitFromWord. Examples: "2.5" gives
	 * 2.5; "three" makes Float.valueOf throw, prints the stack trace, and gives 3; "0" and "-4"
	 * give 0.
	 */
	public float floatFromText (String text)
	{
		float num;
		try
		{
			num = Float.valueOf (text);
			if (num > 0) return num;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return digitFromWord (text);
	}

	/**
	 * @brief Returns the full lowercase weekday name from a weekday abbreviation
	 * @return string
	 */
	public String weekdayForAbbreviation (String dayAbbreviation)
	{
		if (dayAbbreviation == null) return null;
		dayAbbreviation = dayAbbreviation.toLowerCase();
		
		// Only the first two letters are checked, so any word starting with "fr" maps to friday.
		// weekdayForString checks the full spelling before it calls this method.
		if (dayAbbreviation.startsWith ("su")) return "sunday";
		if (dayAbbreviation.startsWith ("mo")) return "monday";
		if (dayAbbreviation.startsWith ("tu")) return "tuesday";
		if (dayAbbreviation.startsWith ("we")) return "wednesday";
		if (dayAbbreviation.startsWith ("th")) return "thursday";
		if (dayAbbreviation.startsWith ("fr")) return "friday";
		if (dayAbbreviation.startsWith ("sa")) return "saturday";
		return null;
	}

	public String weekdayForString (String day)
	{
		if (day == null) return null;
		day = day.toLowerCase();

		// The pattern accepts every form from the two-letter prefix up to the full name, with an
		// optional apostrophe and plural s. Examples are "tues", "thurs", "fridays" and
		// "wednesday's". Because matches() is used, the whole word must fit the pattern, so "the"
		// is rejected.
		Pattern regex = Pattern.compile ("(su(n(day(')?(s)?)?)?" + "|mo(n(day(')?(s)?)?)?" + "|tu(e(s(day(')?(s)?)?)?)?" + "|we(d(nesday(')?(s)?)?)?"
				+ "|th(ur(s(day(')?(s)?)?)?)?" + "|fr(i(day(')?(s)?)?)?" + "|sa(t(urday(')?(s)?)?)?)");
		// weekday Regex

		Matcher matcher = regex.matcher (day);
		// Once the spelling has passed the check, the two-letter prefix is enough to pick the day.
		if (matcher.matches ()) return weekdayForAbbreviation (day);
		return null;
	}
	
	public String monthNameForAbbreviation (String monthAbbreviation)
	{
		if (monthAbbreviation == null) return null;
		monthAbbreviation = monthAbbreviation.toLowerCase();

		// A three-letter prefix picks the month. monthNameForString checks the full spelling
		// first.
		if (monthAbbreviation.startsWith ("jan")) return "january";
		if (monthAbbreviation.startsWith ("feb")) return "february";
		if (monthAbbreviation.startsWith ("mar")) return "march";
		if (monthAbbreviation.startsWith ("apr")) return "april";
		if (monthAbbreviation.startsWith ("may")) return "may";
		if (monthAbbreviation.startsWith ("jun")) return "june";

		if (monthAbbreviation.startsWith ("jul")) return "july";
		if (monthAbbreviation.startsWith ("aug")) return "august";
		if (monthAbbreviation.startsWith ("sep")) return "september";
		if (monthAbbreviation.startsWith ("oct")) return "october";
		if (monthAbbreviation.startsWith ("nov")) return "november";
		if (monthAbbreviation.startsWith ("dec")) return "december";

		return null;
	}

	public String monthNameForString (String month)
	{
		if (month == null) return null;
		month = month.toLowerCase();

		// The pattern accepts a three-letter abbreviation or the full name, and also "sept". May
		// has a single form. The match must cover the whole word.
		Pattern regex = Pattern.compile ("(jan(uary)?" + "|feb(ruary)?" + "|mar(ch)?" + "|apr(il)?" + "|may" + "|jun(e)?" + "|jul(y)?" + "|aug(ust)?"
				+ "|sep(t(ember)?)?" + "|oct(ober)?" + "|nov(ember)?" + "|dec(ember)?)");
		// we're permissive

		Matcher m = regex.matcher (month);
		// A non-month word returns null. swapNumbersForTimes relies on this to tell a month before
		// a number apart from any other word.
		if (m.matches ()) return monthNameForAbbreviation (month);
		return null;
	}

	public String thisDayName ()
	{
		Date date = new Date();
		// A fixed US English locale keeps the weekday name in English whatever the device locale
		// is. The "Sat"/"Sun" prefix checks below depend on that.
		SimpleDateFormat formatter = new SimpleDateFormat("EEEE", new Locale("en", "US", "POSIX"));
		return formatter.format(date);
	}

	// Parsing-related convenience methods
	public String nextWeekday ()
	{
		// The result is a phrase that later date detection will read. On Saturday or Sunday the
		// next weekday is Monday; on any other day, today counts. The trailing space keeps it
		// apart from the text it is spliced into.
		String thisDay = thisDayName();
		if (thisDay.startsWith ("Sat") || thisDay.startsWith ("Sun")) return "next Monday ";
		return "today ";
	}

	public String nextWeekendDay ()
	{
		String thisDay = thisDayName();
		// This mirrors nextWeekday: a Saturday or Sunday is itself a weekend day, and otherwise
		// the next weekend day is Saturday.
		if (thisDay.startsWith ("Sat") || thisDay.startsWith ("Sun")) return "today ";
		return "next Saturday ";
	}

	/**
	 * `string` is the matched phrase and `parsedDate` is the date found for it. The result keeps
	 * parsedDate's time of day but moves it onto preferredDate's year, month and day.
	 */
	public Date preferredDateForString (String string, Date parsedDate)
	{
		// A preferred date overrides the date found by NSDataDetector: keep the h/min/sec components from NSDataDetector, but use the Y/M/D of preferredDate if one exists
		if (preferredDate == null) return parsedDate;

		// However, keep the parsed date when the text names an explicit date, a month or a weekday
		Pattern regex = Pattern.compile ("[0-9]{4}-[0-9]{2}-[0-9]{2}|[0-9]{2}/[0-9]{2}/[0-9]{2}|jan|feb|mar|apr|may|jun|jul|aug|sep|oct|nov|dec|[a-z]day", Pattern.CASE_INSENSITIVE);
		// If the phrase names a date, a month or a day, the parsed date is kept. For example,
		// "friday at 3pm" and "today at 3pm" both match `[a-z]day`. "lunch at 3pm" matches
		// nothing, so its 3pm is moved onto the preferred day.
		Matcher matcher = regex.matcher (string);
		if (matcher.find()) return parsedDate;

		// Get our two pieces of data
		Time customDate = new Time();
		// android.text.format.Time splits milliseconds into calendar fields in the default time
		// zone, so both dates are compared in local time.
		customDate.set (preferredDate.getTime());
		Time parsedDateTimeComponents = new Time();
		parsedDateTimeComponents.set (parsedDate.getTime());
		
		// Overwrite preferredDate with the time components from parsedDate
		customDate.hour = parsedDateTimeComponents.hour;
		// Only the hour, minute and second are copied. The year, month and day of preferredDate
		// are left as they are before the value is turned back into milliseconds.
		customDate.minute = parsedDateTimeComponents.minute;
		customDate.second = parsedDateTimeComponents.second;
		
		// Return the preferred date
		return new Date(customDate.toMillis (true));
	}

	// Share these formatters for faster computation
	SimpleDateFormat sDateFormat;
	/**
	 * Both formatters are created on first use and then cached for this instance. The plain date
	 * pattern gives a two-digit month and day and a four-digit year; swapCommonDates and
	 * handleRecurrenceWithFrequencyKey splice that form into text.
	 */
	SimpleDateFormat sDateTimeFormat;

	public SimpleDateFormat sharedDateFormatter ()
	{
		if (sDateFormat == null)
		{
			sDateFormat = new SimpleDateFormat ("MM/dd/yyyy", new Locale ("en", "US", "POSIX"));
		}
		return sDateFormat;
	}

	public SimpleDateFormat sharedDateTimeFormatter ()
	{
		if (sDateTimeFormat == null)
		{
			// "hh:mma" gives a 12-hour clock with the AM/PM marker attached, in the form
			// "03:05PM".
			sDateTimeFormat = new SimpleDateFormat ("MM/dd/yyyy hh:mma", new Locale ("en", "US", "POSIX"));
		}
		return sDateTimeFormat;
	}

	/**
	 * @brief Extract a string from a label. First looks for the label, then finds the : and takes up to the next label or the end of the text. A label is anything that precedes a colon, for
	 *        example "Notes:" "Note:" Desc:" 'Description : "
	 */
	public void extractTextWithLabel(String label, String key)
	{
		// An empty label would leave only the colon part of the pattern, which would match at any
		// colon, so it is rejected here.
		if (label.length() == 0)
		{
			return;
		}

		// The label is inserted as regex syntax, so alternation and metacharacters in it take
		// effect. Group 1 is everything before the label, group 4 is the value up to trailing
		// spaces, and group 6 is the next "word:" section or nothing at the end. Example: "Call
		// Bob Notes: bring file Desc: x" with label "notes" gives group 4 "bring file" and group 6
		// "Desc: x".
		Pattern r = Pattern.compile(String.format("(.* *)(%s)( *: *)(.*?)( *)(([^ ]* *:.*)|$)", label), Pattern.CASE_INSENSITIVE);
		Matcher m = r.matcher(text);
		if (m.find())
		{
			try
			{
				// Only a non-empty value is stored. For "Notes:" with nothing after it, the key
				// stays unset, but the label is still removed from text below.
				String labeltext = m.group(4);
				if (!TextUtils.isEmpty (labeltext))
				{
					parsedObjects.put (key, labeltext);
				}
			}
			catch (Exception e)
			{
			}

			String startOfText;
			String endOfText = "";
			try
			{
				// Joining what came before the label with the following labelled section removes
				// this label and its value. In the example above, text becomes "Call Bob Desc: x".
				startOfText = m.group(1);
				if (TextUtils.isEmpty(startOfText))
				{
					startOfText = "";
				}
			}
			catch (Exception e)
			{
				startOfText = "";
			}

			try {
				endOfText = m.group(6);
				if (TextUtils.isEmpty(endOfText))
				{
					endOfText = "";
				}
			}
			catch (Exception e)
			{
			}

			text = startOfText + endOfText;
		}
	}

	public void handleRecurrenceWithFrequencyKey (String freqKey, String freqEnumKey)
	{
		// `number` is the repeat interval: 1 by default, 2 after "other", or an explicit integer.
		// The two indexes mark where the recurrence phrase starts and ends in text; -1 means not
		// found yet.
		int lastIndexBeforeString = -1, lastIndexAfterString = -1, number = 1, number2;
		boolean shouldInvalidateThisMatch;
		String todayString;

		if (preferredDate != null)
		{
			// When preferredDate is set, the phrase is replaced by that date instead of "today",
			// so later date detection is anchored on the preferred day.
			todayString = sharedDateFormatter().format (preferredDate) + " ";
		}
		else
		{
			todayString = "today ";
		}

		// The first recognized frequency word ends the scan
		String[] words = text.split ("\\s+");
		// Words come from splitting on whitespace. Each word's position is then found with
		// text.indexOf, which returns the first place that spelling occurs in text.
		for (String word : words)
		{
			shouldInvalidateThisMatch = false;
			final String lowerCased = word.toLowerCase();
			try
			{
				// Anything that is not an integer gives 0, which the number branch below ignores.
				// So "0" never changes the interval.
				number2 = Integer.valueOf (lowerCased);
			}
			catch (Exception e)
			{
				number2 = 0;
			}

			// we have detected repeat. everything after "repeat" is for determining the frequency, before is for determining the end condition
			if (lowerCased.startsWith ("repeat"))
			{
				// This records only where the phrase starts. A later frequency word sets where it
				// ends.
				lastIndexBeforeString = text.indexOf (word);
			}
			else if (lowerCased.equals ("daily"))
			{
				parsedObjects.put (freqKey, new CalRecurrenceDaily ());
				replacementString = todayString;
				if(lastIndexBeforeString<0)
					lastIndexBeforeString = text.indexOf (word);
				// Searching from the phrase start finds the occurrence of the word inside the
				// phrase. Example: in "repeat daily at 9", the span "repeat daily" is replaced by
				// "today ", giving "today  at 9".
				lastIndexAfterString = text.indexOf (word, lastIndexBeforeString) + word.length ();
				break;
			}
			else if (lowerCased.equals ("weekly"))
			{
				parsedObjects.put (freqKey, new CalRecurrenceWeekly ());
				replacementString = todayString;
				if(lastIndexBeforeString<0)
					lastIndexBeforeString = text.indexOf (word);
				lastIndexAfterString = text.indexOf (word, lastIndexBeforeString) + word.length ();
				break;
			}
			else if (lowerCased.startsWith ("monthly"))
			{
				parsedObjects.put (freqKey, new CalRecurrenceMonthly ());
				replacementString = todayString;
				if(lastIndexBeforeString<0)
					lastIndexBeforeString = text.indexOf (word);
				lastIndexAfterString = text.indexOf (word, lastIndexBeforeString) + word.length ();
				break;
			}
			else if (lowerCased.equals ("yearly"))
			{
				parsedObjects.put (freqKey, new CalRecurrenceYearly ());
				replacementString = todayString;
				if(lastIndexBeforeString<0)
					lastIndexBeforeString = text.indexOf (word);
				lastIndexAfterString = text.indexOf (word, lastIndexBeforeString) + word.length ();
				break;
			}
			else if (lowerCased.equals ("every"))
			{
				// may be repeat every week or every tuesday, we want to keep replacement string and lastIndexBeforeString variables
				if(lastIndexBeforeString<0)
					lastIndexBeforeString = text.indexOf (word);
			}
			else if (lastIndexBeforeString >= 0 && lowerCased.equals ("other"))
			{
				// "other" and numbers count only after "repeat" or "every". So "every other week"
				// gives 2, and "every 3 months" gives 3.
				number = 2;
			}
			else if (lastIndexBeforeString >= 0 && number2 != 0)
			{
				number = number2;
			}
			else if (lowerCased.startsWith ("weekday"))
			{
				// A singular "weekday" needs "repeat" or "every" before it. The plural "weekdays"
				// is accepted alone, and "every weekday" is replaced by today or next Monday.
				if (lastIndexBeforeString >= 0 || lowerCased.endsWith ("days"))
				{ // same here, as with every so far

					parsedObjects.put (freqKey, new NLP_REPEAT_FREQUENCY_WEEKDAYS ());
					replacementString = nextWeekday ();
					if(lastIndexBeforeString<0)
						lastIndexBeforeString = text.indexOf (word);
					lastIndexAfterString = text.indexOf (word, lastIndexBeforeString) + word.length ();
					break;
				}
				else
				{
					// A lone singular "weekday" cancels any phrase in progress, through the reset
					// at the end of the loop.
					shouldInvalidateThisMatch = true;
				}
			}
			else if (lowerCased.startsWith ("weekend"))
			{
				if (lastIndexBeforeString >= 0 || lowerCased.endsWith ("ends"))
				{ // same here, as with every so far

					parsedObjects.put (freqKey, new NLP_REPEAT_FREQUENCY_WEEKENDS ());
					replacementString = nextWeekendDay ();
					if(lastIndexBeforeString<0)
						lastIndexBeforeString = text.indexOf (word);
					lastIndexAfterString = text.indexOf (word, lastIndexBeforeString) + word.length ();
					break;
				}
				else
				{
					shouldInvalidateThisMatch = true;
				}
			}
			else if (lastIndexBeforeString >= 0 && lowerCased.startsWith ("day"))
			{
				// This branch and the next four need "repeat" or "every" already seen, so
				// lastIndexBeforeString is already set. "every day" becomes daily and is replaced
				// by a single space.
				parsedObjects.put (freqKey, new CalRecurrenceDaily ());
				replacementString = " ";
				lastIndexAfterString = text.indexOf (word, lastIndexBeforeString) + word.length ();
				break;
			}
			else if (lastIndexBeforeString >= 0 && lowerCased.startsWith ("morning"))
			{
				parsedObjects.put (freqKey, new CalRecurrenceDaily ());
				replacementString = todayString;
				// Setting the affinity here makes later bare hours read as morning, so "every
				// morning at 7" later gives "7 am".
				amPmAffinity = "am";
				lastIndexAfterString = text.indexOf (word, lastIndexBeforeString) + word.length ();
				break;
			}
			else if (lastIndexBeforeString >= 0
					&& (lowerCased.startsWith ("afternoon") || lowerCased.startsWith ("evening") || lowerCased.startsWith ("night")))
			{
				parsedObjects.put (freqKey, new CalRecurrenceDaily ());
				replacementString = " ";
				amPmAffinity = "pm";
				lastIndexAfterString = text.indexOf (word, lastIndexBeforeString) + word.length ();
				break;
			}
			else if (lastIndexBeforeString >= 0 && lowerCased.startsWith ("week"))
			{
				// This test comes after the "weekday", "weekend" and "weekly" checks, so it only
				// sees forms such as "week" or "weeks".
				parsedObjects.put (freqKey, new CalRecurrenceWeekly ());
				replacementString = todayString;
				lastIndexAfterString = text.indexOf (word, lastIndexBeforeString) + word.length ();
				break;
			}
			else if (lastIndexBeforeString >= 0 && lowerCased.startsWith ("month"))
			{
				parsedObjects.put (freqKey, new CalRecurrenceMonthly ());
				replacementString = todayString;
				lastIndexAfterString = text.indexOf (word, lastIndexBeforeString) + word.length ();
				break;
			}
			else if (lastIndexBeforeString >= 0 && lowerCased.startsWith ("year"))
			{
				parsedObjects.put (freqKey, new CalRecurrenceYearly ());
				replacementString = todayString;
				lastIndexAfterString = text.indexOf (word, lastIndexBeforeString) + word.length ();
				break;
			}
			else
			{
				// Any other word counts as a weekday if it follows a starter or is plural.
				// Examples: "every tue" and "tuesdays" both become weekly and are replaced by
				// "next tuesday ". Any word that is not a weekday cancels the pending phrase.
				String weekday = weekdayForString (lowerCased);
				if(weekday == null || (lastIndexBeforeString<0 && !lowerCased.endsWith ("days") && !lowerCased.endsWith ("day's")))
				{
					shouldInvalidateThisMatch = true;
				}
				else
				{ // starting with weekday and its abbreviations

					parsedObjects.put (freqKey, new CalRecurrenceWeekly ());
					replacementString = String.format ("next %s ", weekday);
					if(lastIndexBeforeString<0)
						lastIndexBeforeString = text.indexOf (word);
					lastIndexAfterString = text.indexOf (word, lastIndexBeforeString) + word.length ();
					break;
				}
			}

			// The reset means a starter word must be followed directly by its frequency words. In
			// "repeat the report weekly", "the" cancels the pending "repeat", so only "weekly" is
			// replaced.
			if (shouldInvalidateThisMatch)
			{
				replacementString = null;
				lastIndexBeforeString = -1;
				number = 1;
			}
		}
		
		// If we found and successfully parsed an input, replace it in text
		if (lastIndexBeforeString >= 0 && lastIndexAfterString>=0)
		{
			parsedObjects.put (freqEnumKey, number);
			// replacementString may be a single space from the "day"/"afternoon" branches. A null
			// or empty value removes the span without putting anything in its place.
			text = text.substring(0, lastIndexBeforeString) + ((!TextUtils.isEmpty(replacementString) ? replacementString : "")) + text.substring(lastIndexAfterString);
			if (appLoggingLevel)
				GardaZaLog.logInfo ("PIA3", "[NLTaskParser_en handleRecurrence]  Text: " + text);
		}
	}

	public void swapIgnoreTextForMarker()
	{
		// Replace the text within parentheses by a marker, e.g. __0__, and store the markers and their values in ignoreTextDict
		ignoreTextDict = new HashMap<String, String>();
		// Parenthesised groups come first. Square brackets are used only when the text has no "("
		// group at all. An unclosed bracket runs to the end of the text.
		Pattern regex = Pattern.compile ("\\([^)]*(\\)|$)", Pattern.CASE_INSENSITIVE);
		Matcher matcher = regex.matcher(text);
		
		// Otherwise try with square brackets
		if (!matcher.find())
		{
			regex = Pattern.compile ("\\[[^]]*(\\]|$)", Pattern.CASE_INSENSITIVE);
			matcher = regex.matcher(text);
		}

		String marker;
		// The find() in the check above used up the first match, so the matcher starts again from
		// the beginning.
		matcher.reset();
		while (matcher.find())
		{
			// Markers are numbered by the map size, so they run __0__, __1__ and so on. Example:
			// "Lunch (team) (room 4)" becomes "Lunch __0__ __1__", with each marker mapped to its
			// text including the brackets.
			marker = String.format ("__%d__", ignoreTextDict.size());
			ignoreTextDict.put (marker, text.substring (matcher.start(), matcher.end()));
			text = text.substring (0, matcher.start()) + marker + text.substring (matcher.end());
			// Each pass rebuilds the matcher on the rewritten text. Markers contain no brackets,
			// so every pass moves on to the next group that has not been replaced.
			matcher = regex.matcher(text);
		}
	}

	public void swapExpr (String expr, String repl)
	{
		// The leading (.*) is greedy, so only the last whole-word match of expr is replaced. expr
		// is used as a regex. Example: swapExpr("noon", "12PM") turns "lunch at noon" into "lunch
		// at 12PM".
		Matcher matcher = Pattern.compile (String.format ("(.*)(\\b%s\\b)(.*)", expr), Pattern.CASE_INSENSITIVE).matcher (text);
		if (matcher.find ())
		{
			Integer start = matcher.start (2);
			Integer end = matcher.end (2);
			text = text.substring (0, start) + repl + text.substring (end);
		}
	}

	public void swapCommonDates ()
	{
		Date rightNow = new Date();
		Date tomorrow = new Date(UtilsDate.addDays(rightNow.getTime(), 1));

		// "now" becomes a full date and time, while "today" and "tomorrow" become only a date.
		// This leaves numeric forms for later date detection.
		swapExpr ("now", sharedDateTimeFormatter ().format (rightNow));
		swapExpr ("midnight", "12AM");
		swapExpr ("noon", "12PM");
		swapExpr ("today", sharedDateFormatter ().format (rightNow));
		swapExpr ("tomorrow", sharedDateFormatter ().format (tomorrow));

		// Group 1 needs at least one character and a space, so a day name at the very start of the
		// text is never matched. Group 2 is an optional last/this/next, group 3 is the day or its
		// abbreviation with an optional period, and the day must be followed by a space, a comma
		// or the end of the text.
		Pattern regex = Pattern.compile ("(.*? +)" + "(last +|this +|next +)?"
				+ "(mo(n(day)?)?\\.?|tu(e(s(day)?)?)?\\.?|we(d(nesday)?)?\\.?|th(u(r(s(day)?)?)?)?\\.?|fr(i(day)?)?\\.?|sa(t(urday)?)?\\.?)" + "([ ,]|$)(.*)",
				Pattern.CASE_INSENSITIVE);
		
		String extra, dayName;
		Matcher matcher = regex.matcher (text);
		while (matcher.find ())
		{
			extra = null;
			try
			{
				// When the optional group took no part in the match, group(2) returns null, so
				// extra stays null.
				extra = matcher.group(2);
			}
			catch (Exception e)
			{
				// found no extra word before the abbreviation
			}
			dayName = matcher.group(3);
			String weekdayName = weekdayForAbbreviation (dayName);
			if (extra != null)
			{
				// With a qualifier the abbreviation is expanded where it stands, so "lunch next
				// fri" becomes "lunch next friday".
				text = text.substring (0, matcher.start(2)) + extra + weekdayName + text.substring (matcher.end(3));
			}
			else
			{
				// tricky for Wednesday, because "we" could be we or week, so we skip this
				if (dayName.equalsIgnoreCase ("sun") || dayName.equalsIgnoreCase ("we") || dayName.equalsIgnoreCase ("wed"))
				{
					// skip it
				}
				else
				{
					// Without a qualifier "next " is inserted, so "call tue" becomes "call next
					// tuesday".
					text = text.substring (0, matcher.start(3)) + "next " + weekdayName + text.substring (matcher.end(3));
				}
			}
		}
		
		// in 4 hours, in 30 minutes -> date and time; in 3 days, in 2 weeks, in 2 months, in 5 years -> MM/dd/yyyy
		regex = Pattern.compile ("( +in +)([^ ]+)( *)((min(ute)?|hr|hour|day|wk|week|mo(nth)?|yr|year)s?\\.?)", Pattern.CASE_INSENSITIVE);
		matcher = regex.matcher(text);
		if (matcher.find ())
		{
			// The amount may be digits or a word, so "in two hours" gives 2. Zero and unknown
			// words give 0 and leave the text as it is.
			float number = this.floatFromText (matcher.group(2));
			if (number > 0)
			{
				String timeUnit = matcher.group(4).toLowerCase();
				Time userTime = new Time();
				userTime.set (rightNow.getTime());
				SimpleDateFormat formatter = null;

				if (timeUnit.startsWith ("mi"))
				{
					formatter = sharedDateTimeFormatter ();
					// Time fields may go past their normal range here; toMillis normalizes them,
					// so minute 75 becomes the next hour and 15 minutes.
					userTime.minute += (int)number;
				}
				else if (timeUnit.startsWith ("h"))
				{
					formatter = sharedDateTimeFormatter ();

					// A fractional hour becomes minutes, so "in 1.5 hours" adds 90 minutes. A
					// whole number of hours is added to the hour field.
					if (number == (int)number) userTime.hour += (int)number;
					else userTime.minute += (int)(number * 60);
				}
				else if (timeUnit.startsWith ("d"))
				{
					if (number == (int)number)
					{
						formatter = sharedDateFormatter ();
						userTime.monthDay += (int)number;
					}
					else
					{
						formatter = sharedDateTimeFormatter ();
						// A fractional day becomes minutes and keeps the time of day: 0.5 days
						// adds 720 minutes and is written with date and time.
						userTime.minute += (int)(number * 1440);
					}
				}
				else if (timeUnit.startsWith ("w"))
				{
					formatter = sharedDateFormatter ();
					// The cast happens before the multiplication, so "in 1.5 weeks" adds 7 days.
					userTime.monthDay += (int)number * 7;
				}
				else if (timeUnit.startsWith ("mo"))
				{
					formatter = sharedDateFormatter ();
					userTime.month += (int)number;
				}
				else if (timeUnit.startsWith ("y"))
				{
					formatter = sharedDateFormatter ();
					userTime.year += (int)number;
				}

				Date resultDate = new Date(userTime.toMillis (true));
				// The leading space takes the place of the space before "in". So "call in 3 days"
				// becomes "call" followed by a space and the date three days ahead.
				String replacement = " " + formatter.format (resultDate);
				text = text.substring (0, matcher.start()) + replacement + text.substring (matcher.end());
			}
		}
	}

	// Normalizes 24-hour times written with hr/hour, e.g. 1330hrs, to " at 13:30 " so that later steps detect them as times
	public void fix24HourTimes()
	{
		int start = 0;
		String replacement;
		// The colon is optional and a space may come before the unit. "1330hrs", "13:30 hours" and
		// "at 9 30hr" all match. Any "at" already present is taken into the match, so it is not
		// doubled.
		Pattern regex = Pattern.compile("( +at +)?([0-9]{1,2})(:)?([0-9]{2} ?)(hr|hour)(s)?", Pattern.CASE_INSENSITIVE);
		Matcher matcher = regex.matcher(text);
		while (matcher.find(start))
		{
			replacement = String.format(" at %s:%s ", matcher.group(2), matcher.group(4));
			// The next search starts after the inserted text, so the new " at 13:30 " is not
			// scanned again. Example: "meet 1330hrs" becomes "meet  at 13:30 ".
			start = matcher.start() + replacement.length();
			text = text.substring(0, matcher.start()) + replacement + text.substring(matcher.end());
			matcher.reset(text);
		}
	}
	
	public void swapAtSign()
	{
		// The added spaces let "lunch@noon" read as "lunch at noon".
		text = text.replace("@", " at ");
	}

	public void swapNumbersForTimes ()
	{
		String replacement;
		
		// ends with at X
		Pattern regex = Pattern.compile ("(at)( +)" + "(one|two|three|four|five|six|seven|eight|nine|1|2|3|4|5|6|7|8|9|10|11|12)" + "(\\W*)$", // number, then only non-word characters
				Pattern.CASE_INSENSITIVE);
		Matcher matcher = regex.matcher(text);
		if (matcher.find ())
		{
			// This only handles "at N" at the very end of the text, with only punctuation after
			// it. A word like "three" is first turned into 3. Example: "call at three" becomes
			// "call at 3 o'clock", or "3 pm" after an evening recurrence.
			replacement = String.format ("%d %s", (int)floatFromText (matcher.group(3)), amPmAffinity);
			text = text.substring (0, matcher.start(3)) + replacement + text.substring (matcher.end(3));
			return; // this is overriding anything before and matches the first thing we find
		}

		// ranges such as "meet 3 - 4": the first number gets amPmAffinity appended
		regex = Pattern.compile ("(^|( +))" + "([^ ]+)" + "( +)" + "(one|two|three|four|five|six|seven|eight|nine|1|2|3|4|5|6|7|8|9|10|11|12)"
				+ "((( *)-( *))|( +)(to|thru|through)( +))" + "([0-9])",
				Pattern.CASE_INSENSITIVE);
		matcher = regex.matcher(text);
		// Only the first range is considered, and the word before the number must not be a month.
		// So "may 3 - 5" stays a date range, while "meet 3 - 4" becomes "meet 3 o'clock - 4".
		if (matcher.find () && TextUtils.isEmpty (monthNameForString (matcher.group(3))))
		{
			replacement = String.format ("%d %s", (int)floatFromText (matcher.group(5)), amPmAffinity);
			text = text.substring (0, matcher.start(5)) + replacement + text.substring (matcher.end(5));
		}
	}

	public void swapSingleDigitDates()
	{
		// A space must come before the month digit, and the day must be a single digit 1 to 9 not
		// followed by another digit. "on 3/5 at noon" becomes "on 3/05 at noon". The padded day
		// begins with 0, so it no longer matches, and the loop ends.
		Pattern regex = Pattern.compile("(.* [1-9]/)([1-9])(\\D|$)(.*)");
		Matcher matcher = regex.matcher(text);
		while (matcher.find())
		{
			text = String.format("%s0%s%s%s", matcher.group(1), matcher.group(2), matcher.group(3), matcher.group(4));
			matcher.reset(text);
		}
	}
	
	public void obfuscateMeals()
	{
		int start = 0;
		String replacement;
		Pattern regex = Pattern.compile("\\b(breakfast|lunch|dinner)\\b", Pattern.CASE_INSENSITIVE);
		Matcher matcher = regex.matcher(text);
		while (matcher.find(start))
		{
			replacement = String.format("_%s", matcher.group(1));
			// The next search starts just past the inserted "_word".
			start = matcher.start() + replacement.length();
			text = text.substring(0, matcher.start()) + replacement + text.substring(matcher.end());
			matcher.reset(text);
		}
	}

	public void tokenizeDateTimeUsingTokenType (int datetimetokentype, int alarmTimeTokenType)
	{
		NSDataDetector detector = new NSDataDetector();
		ArrayList<NLToken> tokenArray = new ArrayList<NLToken> ();
		int lastIndex;
		Date correctedDate;
		Integer alarmMinuteDelay;
		NSDateComponents alarmMinuteComponents;
		NLToken token;
		
		// Only tokens of type 0 are scanned. Typed tokens are copied over unchanged, in order.
		for (NLToken t: tokenList)
		{
			if (t.type != 0)
			{
				// done
				tokenArray.add (t);
			}
			else
			{
				// The detector gets the lowercased string together with the token's range. Match
				// ranges are positions in t.string, as the substring calls below assume.
				ArrayList<NSTextCheckingResult> matches = detector.matchesInString(t.string.toLowerCase(), t.rangeFrom, t.rangeTo);
				if (matches.size() == 0)
				{
					tokenArray.add (t);
				}
				else
				{
					lastIndex = t.rangeFrom;
					for (NSTextCheckingResult match: matches)
					{
						correctedDate = preferredDateForString (t.string.substring (match.rangeFrom, match.rangeTo), match.date);

						// Alarm offset in minutes found by the detector, if any
						alarmMinuteDelay = match.minutes;
						// The gap between the previous match and this one becomes a new type-0
						// token, so later tokenizers can still scan it.
						if (match.rangeFrom > lastIndex)
						{
							// this is the range between the previous match and this one
							token = NLToken.tokenWithString (t.string, lastIndex, match.rangeFrom, 0);
							tokenArray.add (token);
						}

						// One match can give a date token, an alarm token over the same range,
						// both, or neither. This depends on whether a date and an alarm minute
						// count are present.
						if (correctedDate != null)
						{
							token = NLToken.tokenWithString (t.string, match.rangeFrom, match.rangeTo, datetimetokentype, correctedDate);
							if (appLoggingLevel)
							{
								GardaZaLog.logInfo ("PIA3", "[NLParser tokenizeDateTimeUsingTokenType:]  Adding token to array: " + token);
							}
							tokenArray.add (token);
						}

						if (alarmMinuteDelay != null)
						{
							alarmMinuteComponents = new NSDateComponents();
							alarmMinuteComponents.minute = alarmMinuteDelay;

							token = NLToken.tokenWithString (t.string, match.rangeFrom, match.rangeTo, alarmTimeTokenType, alarmMinuteComponents);
							if (appLoggingLevel)
							{
								GardaZaLog.logInfo ("PIA3", "[NLParser tokenizeDateTimeUsingTokenType:]  Adding token to array: " + token);
							}
							tokenArray.add (token);
						}

						lastIndex = match.rangeTo;
					}
					// Any text after the last match also becomes a type-0 token. Example: "lunch
					// friday 3pm" with a match on "friday 3pm" gives an untyped "lunch " and then
					// the date token.
					if (t.rangeTo > lastIndex)
					{
						token = NLToken.tokenWithString (t.string, lastIndex, t.rangeTo, 0);
						tokenArray.add (token);
					}
				}
			}
		}

		tokenList = tokenArray;
	}

	public void tokenizeDurationUsingTokenType (int tokenType)
	{
		// this is for handling durations
		ArrayList<NLToken> tokenArray = new ArrayList<NLToken> ();
		boolean haveFoundDuration;
		NSDateComponents durationComponents;
		String timeUnit;
		float number;
		NLToken token;
		Pattern regex;
		Matcher matcher;
		
		int lastIndex;
		
		haveFoundDuration = false;
		for (NLToken t: tokenList)
		{
			// Once one duration is found, every later token is copied unchanged, so at most one
			// duration token is produced.
			if (t.type != 0 || haveFoundDuration)
			{
				// done
				tokenArray.add (t);
			}
			else
			{
				regex = Pattern.compile ("( +for +)([^ ]+)( *)((min(ute)?|hr|hour|day|wk|week|mo(nth)?|yr|year)s?\\.?)", Pattern.CASE_INSENSITIVE);
				// region() limits the search to this token's span. The match positions are still
				// absolute in the shared t.string.
				matcher = regex.matcher(t.string).region (t.rangeFrom, t.rangeTo);
				if (matcher.find ())
				{
					durationComponents = new NSDateComponents();

					// "for two hours" and "for 2 hours" both give 2 here.
					number = this.floatFromText (t.string.substring (matcher.start(2), matcher.end(2)));

					timeUnit = t.string.substring (matcher.start(4), matcher.end(4)).toLowerCase();
					if (timeUnit.startsWith ("mi"))
						durationComponents.minute = (int)number;
					else if (timeUnit.startsWith ("h"))
					{
						// A fractional hour or day is stored as minutes: "for 1.5 hours" gives 90
						// minutes and "for 0.5 days" gives 720. Weeks, months and years are
						// truncated, so "for 1.5 weeks" gives 1 week.
						if (number == (int)number)
							durationComponents.hour = (int)number;
						else
							durationComponents.minute = (int)(number * 60);
					}
					else if (timeUnit.startsWith ("d"))
					{
						if (number == (int)number)
							durationComponents.day = (int)number;
						else
							durationComponents.minute = (int)(number * 1440);
					}
					else if (timeUnit.startsWith ("w"))
						durationComponents.weekOfMonth = (int)number;
					else if (timeUnit.startsWith ("mo"))
						durationComponents.month = (int)number;
					else if (timeUnit.startsWith ("y"))
						durationComponents.year = (int)number;

					lastIndex = t.rangeFrom;
					if (matcher.start () > lastIndex)
					{
						token = NLToken.tokenWithString (t.string, lastIndex, matcher.start(), 0);
						tokenArray.add (token);
					}

					// The duration token covers the whole " for N unit" span, including the
					// leading spaces, and the text around it is split into untyped tokens.
					token = NLToken.tokenWithString (t.string, matcher.start(), matcher.end(), tokenType, durationComponents);
					if (appLoggingLevel)
					{
						GardaZaLog.logInfo ("PIA3", "[NLParser tokenizeDurationUsingTokenType:]  Adding token to array: " + token);
					}
					tokenArray.add (token);

					lastIndex = matcher.end ();
					if (t.rangeTo > lastIndex)
					{
						token = NLToken.tokenWithString (t.string, lastIndex, t.rangeTo, 0);
						tokenArray.add (token);
					}

					haveFoundDuration = true;
				}
				else
				{
					tokenArray.add (t);
				}
			}
		}

		tokenList = tokenArray;
	}

	public void tokenizeExprUsingTokenType (int tokenType, String expr, boolean onlyOne)
	{
		Pattern regex = Pattern.compile (expr, Pattern.CASE_INSENSITIVE);
		int lastIndex;
		ArrayList<NLToken> tokenArray = new ArrayList<NLToken> ();
		boolean haveFoundTheToken = false;
		Matcher matcher;
		
		for (NLToken t: tokenList)
		{
			// With onlyOne, everything after the first token that contains a match is copied
			// unchanged. Otherwise every match in every untyped token becomes its own token.
			if (t.type != 0 || (onlyOne && haveFoundTheToken))
			{
				// done
				tokenArray.add (t);
			}
			else
			{
				// Matching is limited to the token's span, so positions stay absolute in t.string,
				// as in the other tokenizers.
				matcher = regex.matcher(t.string).region (t.rangeFrom, t.rangeTo);
				if (matcher.find ())
				{
					lastIndex = t.rangeFrom;
					do
					{
						if (matcher.start () > lastIndex)
						{
							NLToken token = NLToken.tokenWithString (t.string, lastIndex, matcher.start(), 0);
							tokenArray.add (token);
						}

						NLToken token = NLToken.tokenWithString (t.string, matcher.start(), matcher.end(), tokenType);
						if (appLoggingLevel)
						{
							GardaZaLog.logInfo ("PIA3", "[NLParser tokenizeExprUsingTokenType:]  Adding token to array: " + token);
						}
						tokenArray.add (token);
						lastIndex = matcher.end();
					} while (!onlyOne && matcher.find ());
					if (t.rangeTo > lastIndex)
					{
						NLToken token = NLToken.tokenWithString (t.string, lastIndex, t.rangeTo, 0);
						tokenArray.add (token);
					}

					haveFoundTheToken = true;
				}
				else
				{
					tokenArray.add (t);
				}
			}
		}

		tokenList = tokenArray;
	}

	protected String unobfuscateMealsForKey (String key)
	{
		// This returns null if the key is missing, holds something other than a String, is empty,
		// or contains no marked meal.
		Object stringObj = parsedObjects.get(key);
		if (stringObj == null) return null;
		else if (!(stringObj instanceof String)) return null;
		String str = (String) stringObj;
		if (str.length() == 0) return null;

		Pattern regex = Pattern.compile("(_)(breakfast|lunch|dinner)", Pattern.CASE_INSENSITIVE);
		Matcher matcher = regex.matcher(str);
		if (matcher.find())
		{
			// Only the first marked meal is restored. It is lowercased both in the stored value
			// and in the return value, so "_Lunch at cafe" is stored as "lunch at cafe" and
			// returns "lunch".
			String match = str.substring(matcher.start(2), matcher.end(2)).toLowerCase();
			str = str.substring(0, matcher.start()) + match + str.substring(matcher.end());
			parsedObjects.put(key, str);
			return match;
		}
		
		return null;
	}

	public void replaceIgnoreTextAndRemoveMarkersForKeys(List<String> parsedObjectKeys)
	{
		// ignoreTextDict must already have been filled by swapIgnoreTextForMarker in this parse,
		// because every marker found is looked up there.
		if (parsedObjectKeys.size() == 0) return;
		Object stringObj;
		String marker, text;
		String inText;
		
		for (String key: parsedObjectKeys)
		{
			stringObj = parsedObjects.get(key);
			if (stringObj == null) continue;
			else if (!(stringObj instanceof String)) continue;
			inText = (String) stringObj;
			if (inText.length() == 0) continue;

			// Each marker is replaced by its saved text, brackets included. So "Lunch __0__"
			// becomes "Lunch (team)" again.
			Pattern regex = Pattern.compile("__[0-9]+__", Pattern.CASE_INSENSITIVE);
			Matcher matcher = regex.matcher(inText);
			
			while (matcher.find())
			{
				// Find if the marker is in the text
				marker = matcher.group();

				// Get the marker value
				text = ignoreTextDict.get(marker);
				// A marker with no saved text is left in place and the scan moves past it.
				if (TextUtils.isEmpty(text)) continue;

				// Replace the marker with text
				inText = inText.substring(0, matcher.start()) + text + inText.substring(matcher.end());
				// The reset starts the scan again on the rewritten string. Markers that were left
				// in place are found again and skipped again.
				matcher.reset(inText);
			}
			
			// The value is written back even when nothing changed.
			parsedObjects.put(key, inText);
		}
	}
}
