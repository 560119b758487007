/*
 * Provides static text helpers for Android code: pixel width of labels, ordinal suffixes,
 * null-aware trimming and comparison, string resource lookups into lists and arrays, character
 * stripping, light HTML detection and rendering, and a two-way map between private-use emoji
 * characters and standard Unicode text. The methods keep no state between calls except two caches:
 * the ordinal suffixes, loaded by the first numberToOrdinal call, and the emoji maps, built once
 * by the static initializer when the class loads. The emoji lookups read those maps and never
 * change them.
 */
package com.gardaza.shared;

import android.content.Context;
import android.graphics.Paint;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.BulletSpan;
import android.util.SparseArray;

import com.gardaza.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.xml.sax.XMLReader;

public class UtilsText
{
  /**
   * Returns the widest measured string in whole pixels, but never less than maxMinWidth; an empty
   * array leaves the measured width at 0, so maxMinWidth is returned.
   */
  public static int computeMaxStringWidth(int maxMinWidth, String[] strings, Paint paint)
  {
    float maxWidthF = 0.0f;

    for (String item : strings)
      maxWidthF = Math.max(paint.measureText(item), maxWidthF);

    // Adding 0.5 before the int cast rounds to nearest for the non-negative widths measureText
    // gives, e.g. 12.4 becomes 12 and 12.5 becomes 13.
    int width = (int) (maxWidthF + 0.5);

    if (width < maxMinWidth)
      width = maxMinWidth;
    return width;
  }

  /**
   * Suffix cache shared by all callers; the four fields are filled together, so testing ms1st
   * alone is enough to know they are loaded.
   */
  static String ms1st;
  static String ms2nd;
  static String ms3rd;
  static String ms4th;

  /**
   * Appends a localized suffix to the number; only 1, 2 and 3 get their own suffix, and every
   * other value, including 0, negatives, 11 or 21, takes the fourth one, so 21 yields "21" plus
   * the fourth suffix.
   */
  public static String numberToOrdinal(Context context, int i)
  {
    // The strings are read once, from the Context passed on the first call, and reused by all
    // later calls.
    if (ms1st == null)
    {
      ms1st = context.getString(R.string.label_suffix_1st);
      ms2nd = context.getString(R.string.label_suffix_2nd);
      ms3rd = context.getString(R.string.label_suffix_3rd);
      ms4th = context.getString(R.string.label_suffix_4th);
    }
    switch (i)
    {
      case 1:
        return i + ms1st;
      case 2:
        return i + ms2nd;
      case 3:
        return i + ms3rd;
      default:
        return i + ms4th;
    }
  }

  /**
   * Null-tolerant trim: null in gives null out instead of an exception.
   */
  public static String trim(String stringToTrim)
  {
    if (stringToTrim == null)
    {
      return null;
    }
    else
    {
      return stringToTrim.trim();
    }
  }

  /**
   * Falls back to the string resource id when the input is null or has length zero; a string of
   * spaces is not empty and is returned as is.
   */
  public static String notNull(Context context, String stringToTest, int id)
  {
    if (TextUtils.isEmpty(stringToTest))
      return context.getString(id);
    else
      return stringToTest;
  }

  /**
   * Orders null before any non-null string and treats two nulls as equal, so it can back a
   * comparator over lists that hold nulls.
   */
  public static int compare(String string1, String string2)
  {
    if (string1 == null)
    {
      return (string2 == null) ? 0 : -1;
    }
    else
    {
      if (string2 == null)
        return 1;
      else
        return string1.compareTo(string2);
    }
  }

  /**
   * Same null ordering as compare, with the non-null case compared ignoring case.
   */
  public static int compareIgnoreCase(String string1, String string2)
  {
    if (string1 == null)
    {
      return (string2 == null) ? 0 : -1;
    }
    else
    {
      if (string2 == null)
        return 1;
      else
        return string1.compareToIgnoreCase(string2);
    }
  }

  /**
   * A resource id of 0 adds an empty string rather than being skipped, so position i in the result
   * always matches position i in the input.
   */
  public static ArrayList<CharSequence> getStringArrayList(Context context, int[] sRessourceIdValues)
  {
    ArrayList<CharSequence> array = new ArrayList<CharSequence>();
    for (int stringResourceId : sRessourceIdValues)
      if (stringResourceId != 0)
        array.add(context.getString(stringResourceId));
      else
        array.add("");
    return array;
  }

  /**
   * keys[i] is paired with sRessourceIdValues[i], so keys must be at least as long as the id array
   * or indexing throws; a repeated key keeps only the last string put under it.
   */
  public static SparseArray<CharSequence> getStringSparseArray(Context context, int[] keys, int[] sRessourceIdValues)
  {
    SparseArray<CharSequence> array = new SparseArray<CharSequence>();
    for (int i = 0; i < sRessourceIdValues.length; i++)
    {
      int stringResourceId = sRessourceIdValues[i];
      if (stringResourceId != 0)
        array.put(keys[i], context.getString(stringResourceId));
      else
        array.put(keys[i], "");
    }
    return array;
  }

  /**
   * Keys are the input positions 0..n-1, giving the same layout as the list version but in a
   * SparseArray.
   */
  public static SparseArray<CharSequence> getStringSparseArray(Context context, int[] sRessourceIdValues)
  {
    SparseArray<CharSequence> array = new SparseArray<CharSequence>();
    for (int i = 0; i < sRessourceIdValues.length; i++)
    {
      int stringResourceId = sRessourceIdValues[i];
      if (stringResourceId != 0)
        array.put(i, context.getString(stringResourceId));
      else
        array.put(i, "");
    }
    return array;
  }

  public static CharSequence[] getStringArray(Context context, int[] sRessourceIdValues)
  {
    CharSequence[] array = new CharSequence[sRessourceIdValues.length];
    for (int i = 0; i < sRessourceIdValues.length; i++)
      if (sRessourceIdValues[i] != 0)
        array[i] = context.getString(sRessourceIdValues[i]);
      else
        array[i] = "";
    return array;
  }

  /**
   * Positions follow the collection's iteration order; a null element cannot be unboxed to int and
   * throws NullPointerException.
   */
  public static CharSequence[] getStringArray(Context context, Collection<Integer> sRessourceIdValues)
  {
    CharSequence[] array = new CharSequence[sRessourceIdValues.size()];
    int i = 0;
    for (int value : sRessourceIdValues)
    {
      if (value != 0)
        array[i] = context.getString(value);
      else
        array[i] = "";
      i++;
    }
    return array;
  }

  /**
   * Strips from both ends; e.g. strip("xxabcyx", "xy") first drops the leading "xx" to get
   * "abcyx", then the trailing "yx", giving "abc".
   */
  public static String strip(String str, String stripChars)
  {
    if ((str == null) || (str.length() == 0))
      return str;
    str = stripStart(str, stripChars);
    return stripEnd(str, stripChars);
  }

  /**
   * A null stripChars strips whitespace as Character.isWhitespace defines it, while an empty
   * stripChars strips nothing and returns the input.
   */
  public static String stripStart(String str, String stripChars)
  {
    if ((str == null) || (str.length() == 0))
      return str;
    int strLen = str.length();
    int start = 0;
    if (stripChars == null)
    {
      // The start != strLen check stops the scan when every character is strippable, so an
      // all-whitespace input yields "".
      while ((start != strLen) && (Character.isWhitespace(str.charAt(start))))
        start++;
    }
    else
    {
      if (stripChars.length() == 0)
        return str;
      while ((start != strLen) && (stripChars.indexOf(str.charAt(start)) != -1))
        start++;
    }
    return str.substring(start);
  }

  /**
   * Mirror of stripStart scanning from the end; end is an exclusive bound, which is why charAt(end
   * - 1) is tested.
   */
  public static String stripEnd(String str, String stripChars)
  {
    if ((str == null) || (str.length() == 0))
      return str;
    int end = str.length();
    if (stripChars == null)
    {
      while ((end != 0) && (Character.isWhitespace(str.charAt(end - 1))))
        end--;
    }
    else
    {
      if (stripChars.length() == 0)
        return str;
      while ((end != 0) && (stripChars.indexOf(str.charAt(end - 1)) != -1))
        end--;
    }
    return str.substring(0, end);
  }

  /**
   * Marker span used only inside formatCS to record positions during HTML parsing before they are
   * replaced by BulletSpan.
   */
  private static class TempSpan {}

  /**
   * Returns true for text holding a br, p or div tag, or any "<" followed by a lowercase letter
   * with a ">" somewhere after it, unless the text contains "<http"; e.g. "x<b>y" is HTML, "a < b
   * > c" is not because a space follows "<".
   */
  public static boolean isHtml(String html)
  {
    if (html == null)
      return false;

    // String.matches must cover the whole input, hence the leading and trailing [\s\S]*, which
    // unlike "." also match line breaks.
    return (html.contains("<br>"))
            || (html.contains("<p>"))
            || (html.contains("<div>"))
            || (html.matches("[\\s\\S]*<[a-z][\\s\\S]*>[\\s\\S]*") && !html.contains("<http"));
  }

  /**
   * Renders text as styled HTML only when the same test as isHtml passes; null gives "" and
   * non-HTML text is returned unchanged.
   */
  public static CharSequence formatCS(String html)
  {
    if (html == null)
      return "";

    if ((html.contains("<br>"))
            || (html.contains("<p>"))
            || (html.contains("<div>"))
            || (html.matches("[\\s\\S]*<[a-z][\\s\\S]*>[\\s\\S]*") && !html.contains("<http"))
            )
    {
      // Removes the first style block along with its content, so its CSS is not shown as visible
      // text.
      if (html.contains("<style") && html.contains("</style>"))
      {
        int start = html.indexOf("<style");
        int end = html.indexOf("</style>");
        if (start >= 0 && start < end && end > 0)
        {
          // The 8 added to end is the length of "</style>", so the cut resumes just after the
          // closing tag.
          html = html.substring(0, start) + html.substring(end + 8, html.length());
        }

      }

      // With block tags present, line breaks already come from the markup, so raw newlines are
      // left for the parser to treat as whitespace.
      if (html.contains("<br>")
              || html.contains("<p>")
              || (html.contains("<div>")))
      {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(Html.fromHtml(html, null, new Html.TagHandler()
        {
          @Override
          public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader)
          {
            // Html.fromHtml calls this handler only for tags it does not handle itself; for the
            // matched tag, the opening records a zero-length mark at the current end and the
            // closing appends a newline.
            if (tag.equals(""))
            {
              if (opening)
              {
                output.setSpan(new TempSpan(), output.length(), output.length(), Spannable.SPAN_MARK_MARK);
              }
              else
              {
                output.append("\n");
              }
            }
          }
        }));
        // Each marker's recorded start and end are reused for a BulletSpan, and the marker is
        // removed so no TempSpan is left in the returned text.
        TempSpan[] ulSpans = spannableStringBuilder.getSpans(0, spannableStringBuilder.length(), TempSpan.class);
        for (TempSpan span : ulSpans)
        {
          spannableStringBuilder.setSpan(new BulletSpan(), spannableStringBuilder.getSpanStart(span), spannableStringBuilder.getSpanEnd(span), Spannable.SPAN_MARK_MARK);
          spannableStringBuilder.removeSpan(span);
        }
        return spannableStringBuilder;
      }
      else
      {
        // Without block tags, each newline is turned into a br tag first, since Html.fromHtml
        // would otherwise fold it into a space.
        return Html.fromHtml(html.replace("\n", "<br>"));
      }
    }
    else
    {
      return html;
    }
  }



  /**
   * Private-use character to Unicode text, filled only by the static initializer below and read by
   * emojiToString.
   */
  static HashMap<Character, String> msEmojiMap = new HashMap<Character, String>();
  /**
   * Inverse of msEmojiMap, from Unicode text back to the one-character key string, used by
   * stringToEmoji.
   */
  static HashMap<String, String> msReverseEmojiMap = new HashMap<String, String>();
  /**
   * Runs once when the class loads, so both maps are complete before any method can read them.
   */
  static
  {
    // Carrier (SoftBank) codes to Unicode, generated from emoji.json of the npm package emoji-datasource 16.0.0 (MIT)
    char[] emojiBases = {
      '\uE001', '\uE002', '\uE003', '\uE004', '\uE005', '\uE006', '\uE007', '\uE008', '\uE009', '\uE00A',
      '\uE00B', '\uE00C', '\uE00D', '\uE00E', '\uE00F', '\uE010', '\uE011', '\uE012', '\uE013', '\uE014',
      '\uE015', '\uE016', '\uE017', '\uE018', '\uE019', '\uE01A', '\uE01B', '\uE01C', '\uE01D', '\uE01E',
      '\uE01F', '\uE020', '\uE021', '\uE022', '\uE023', '\uE024', '\uE025', '\uE026', '\uE027', '\uE028',
      '\uE029', '\uE02A', '\uE02B', '\uE02C', '\uE02D', '\uE02E', '\uE02F', '\uE030', '\uE031', '\uE032',
      '\uE033', '\uE034', '\uE035', '\uE036', '\uE037', '\uE038', '\uE039', '\uE03A', '\uE03B', '\uE03C',
      '\uE03D', '\uE03E', '\uE03F', '\uE040', '\uE041', '\uE042', '\uE043', '\uE044', '\uE045', '\uE046',
      '\uE047', '\uE048', '\uE049', '\uE04A', '\uE04B', '\uE04C', '\uE04D', '\uE04E', '\uE04F', '\uE050',
      '\uE051', '\uE052', '\uE053', '\uE054', '\uE055', '\uE056', '\uE057', '\uE058', '\uE059', '\uE05A',
      '\uE101', '\uE102', '\uE103', '\uE104', '\uE105', '\uE106', '\uE107', '\uE108', '\uE109', '\uE10A',
      '\uE10B', '\uE10C', '\uE10D', '\uE10E', '\uE10F', '\uE110', '\uE111', '\uE112', '\uE113', '\uE114',
      '\uE115', '\uE116', '\uE117', '\uE118', '\uE119', '\uE11A', '\uE11B', '\uE11C', '\uE11D', '\uE11E',
      '\uE11F', '\uE120', '\uE121', '\uE122', '\uE123', '\uE124', '\uE125', '\uE126', '\uE127', '\uE128',
      '\uE129', '\uE12A', '\uE12B', '\uE12C', '\uE12D', '\uE12E', '\uE12F', '\uE130', '\uE131', '\uE132',
      '\uE133', '\uE134', '\uE135', '\uE136', '\uE137', '\uE138', '\uE139', '\uE13A', '\uE13B', '\uE13C',
      '\uE13D', '\uE13E', '\uE13F', '\uE140', '\uE141', '\uE142', '\uE143', '\uE144', '\uE145', '\uE146',
      '\uE147', '\uE148', '\uE149', '\uE14A', '\uE14B', '\uE14C', '\uE14D', '\uE14E', '\uE14F', '\uE150',
      '\uE151', '\uE152', '\uE153', '\uE154', '\uE155', '\uE156', '\uE157', '\uE158', '\uE159', '\uE15A',
      '\uE201', '\uE202', '\uE203', '\uE204', '\uE205', '\uE206', '\uE207', '\uE208', '\uE209', '\uE20A',
      '\uE20B', '\uE20C', '\uE20D', '\uE20E', '\uE20F', '\uE210', '\uE211', '\uE212', '\uE213', '\uE214',
      '\uE215', '\uE216', '\uE217', '\uE218', '\uE219', '\uE21A', '\uE21B', '\uE21C', '\uE21D', '\uE21E',
      '\uE21F', '\uE220', '\uE221', '\uE222', '\uE223', '\uE224', '\uE225', '\uE226', '\uE227', '\uE228',
      '\uE229', '\uE22A', '\uE22B', '\uE22C', '\uE22D', '\uE22E', '\uE22F', '\uE230', '\uE231', '\uE232',
      '\uE233', '\uE234', '\uE235', '\uE236', '\uE237', '\uE238', '\uE239', '\uE23A', '\uE23B', '\uE23C',
      '\uE23D', '\uE23E', '\uE23F', '\uE240', '\uE241', '\uE242', '\uE243', '\uE244', '\uE245', '\uE246',
      '\uE247', '\uE248', '\uE249', '\uE24A', '\uE24B', '\uE24C', '\uE24D', '\uE24E', '\uE24F', '\uE250',
      '\uE251', '\uE252', '\uE253', '\uE301', '\uE302', '\uE303', '\uE304', '\uE305', '\uE306', '\uE307',
      '\uE308', '\uE309', '\uE30A', '\uE30B', '\uE30C', '\uE30D', '\uE30E', '\uE30F', '\uE310', '\uE311',
      '\uE312', '\uE313', '\uE314', '\uE315', '\uE316', '\uE317', '\uE318', '\uE319', '\uE31A', '\uE31B',
      '\uE31C', '\uE31D', '\uE31E', '\uE31F', '\uE320', '\uE321', '\uE322', '\uE323', '\uE324', '\uE325',
      '\uE326', '\uE327', '\uE328', '\uE329', '\uE32A', '\uE32B', '\uE32C', '\uE32D', '\uE32E', '\uE32F',
      '\uE330', '\uE331', '\uE332', '\uE333', '\uE334', '\uE335', '\uE336', '\uE337', '\uE338', '\uE339',
      '\uE33A', '\uE33B', '\uE33C', '\uE33D', '\uE33E', '\uE33F', '\uE340', '\uE341', '\uE342', '\uE343',
      '\uE344', '\uE345', '\uE346', '\uE347', '\uE348', '\uE349', '\uE34A', '\uE34B', '\uE34C', '\uE34D',
      '\uE401', '\uE402', '\uE403', '\uE404', '\uE405', '\uE406', '\uE407', '\uE408', '\uE409', '\uE40A',
      '\uE40B', '\uE40C', '\uE40D', '\uE40E', '\uE40F', '\uE410', '\uE411', '\uE412', '\uE413', '\uE414',
      '\uE415', '\uE416', '\uE417', '\uE418', '\uE419', '\uE41A', '\uE41B', '\uE41C', '\uE41D', '\uE41E',
      '\uE41F', '\uE420', '\uE421', '\uE422', '\uE423', '\uE424', '\uE425', '\uE426', '\uE427', '\uE428',
      '\uE429', '\uE42A', '\uE42B', '\uE42C', '\uE42D', '\uE42E', '\uE42F', '\uE430', '\uE431', '\uE432',
      '\uE433', '\uE434', '\uE435', '\uE436', '\uE437', '\uE438', '\uE439', '\uE43A', '\uE43B', '\uE43C',
      '\uE43D', '\uE43E', '\uE43F', '\uE440', '\uE441', '\uE442', '\uE443', '\uE444', '\uE445', '\uE446',
      '\uE447', '\uE448', '\uE449', '\uE44A', '\uE44B', '\uE44C', '\uE501', '\uE502', '\uE503', '\uE504',
      '\uE505', '\uE506', '\uE507', '\uE508', '\uE509', '\uE50B', '\uE50C', '\uE50D', '\uE50E', '\uE50F',
      '\uE510', '\uE511', '\uE512', '\uE513', '\uE514', '\uE515', '\uE516', '\uE517', '\uE518', '\uE519',
      '\uE51A', '\uE51B', '\uE51C', '\uE51D', '\uE51E', '\uE51F', '\uE520', '\uE521', '\uE522', '\uE523',
      '\uE524', '\uE525', '\uE526', '\uE527', '\uE528', '\uE529', '\uE52A', '\uE52B', '\uE52C', '\uE52D',
      '\uE52E', '\uE52F', '\uE530', '\uE531', '\uE532', '\uE533', '\uE534', '\uE535', '\uE536', '\uE537'
    };
    // Parallel to emojiBases: entry i is the code point for emojiBases[i]; a 0 marks an entry
    // taken from the sequence tables below.
    int[] emojiAdds = {
      0x1F466, 0x1F467, 0x1F48B, 0x1F468, 0x1F469, 0x1F455, 0x1F45F, 0x1F4F7, 0x260E, 0x1F4F1, 0x1F4E0, 0x1F4BB,
      0x1F44A, 0x1F44D, 0x261D, 0x270A, 0x270C, 0x270B, 0x1F3BF, 0x26F3, 0x1F3BE, 0x26BE, 0x1F3C4, 0x26BD,
      0x1F41F, 0x1F434, 0x1F697, 0x26F5, 0x2708, 0x1F683, 0x1F685, 0x2753, 0x2757, 0x2764, 0x1F494, 0x1F550,
      0x1F551, 0x1F552, 0x1F553, 0x1F554, 0x1F555, 0x1F556, 0x1F557, 0x1F558, 0x1F559, 0x1F55A, 0x1F55B, 0x1F338,
      0x1F531, 0x1F339, 0x1F384, 0x1F48D, 0x1F48E, 0x1F3E0, 0x26EA, 0x1F3E2, 0x1F689, 0x26FD, 0x1F5FB, 0x1F3A4,
      0x1F3A5, 0x1F3B5, 0x1F511, 0x1F3B7, 0x1F3B8, 0x1F3BA, 0x1F374, 0x1F378, 0x2615, 0x1F370, 0x1F37A, 0x26C4,
      0x2601, 0x2600, 0x2614, 0x1F319, 0x1F304, 0x1F47C, 0x1F431, 0x1F42F, 0x1F43B, 0x1F436, 0x1F42D, 0x1F433,
      0x1F427, 0x1F60A, 0x1F603, 0x1F61E, 0x1F620, 0x1F4A9, 0x1F4EB, 0x1F4EE, 0x1F4E9, 0x1F4F2, 0x1F61C, 0x1F60D,
      0x1F631, 0x1F613, 0x1F435, 0x1F419, 0x1F437, 0x1F47D, 0x1F680, 0x1F451, 0x1F4A1, 0x1F340, 0x1F48F, 0x1F381,
      0x1F52B, 0x1F50D, 0x1F3C3, 0x1F528, 0x1F386, 0x1F341, 0x1F342, 0x1F47F, 0x1F47B, 0x1F480, 0x1F525, 0x1F4BC,
      0x1F4BA, 0x1F354, 0x26F2, 0x26FA, 0x2668, 0x1F3A1, 0x1F3AB, 0x1F4BF, 0x1F4C0, 0x1F4FB, 0x1F4FC, 0x1F4FA,
      0x1F47E, 0x303D, 0x1F004, 0x1F19A, 0x1F4B0, 0x1F3AF, 0x1F3C6, 0x1F3C1, 0x1F3B0, 0x1F40E, 0x1F6A4, 0x1F6B2,
      0x1F6A7, 0x1F6B9, 0x1F6BA, 0x1F6BC, 0x1F489, 0x1F4A4, 0x26A1, 0x1F460, 0x1F6C0, 0x1F6BD, 0x1F50A, 0x1F4E2,
      0x1F38C, 0x1F512, 0x1F513, 0x1F306, 0x1F373, 0x1F4D6, 0x1F4B1, 0x1F4B9, 0x1F4E1, 0x1F4AA, 0x1F3E6, 0x1F6A5,
      0x1F17F, 0x1F68F, 0x1F6BB, 0x1F46E, 0x1F3E3, 0x1F3E7, 0x1F3E5, 0x1F3EA, 0x1F3EB, 0x1F3E8, 0x1F68C, 0x1F695,
      0x1F6B6, 0x1F6A2, 0x1F201, 0x1F49F, 0x2734, 0x2733, 0x1F51E, 0x1F6AD, 0x1F530, 0x267F, 0x1F4F6, 0x2665,
      0x2666, 0x2660, 0x2663, 0, 0x27BF, 0x1F195, 0x1F199, 0x1F192, 0x1F236, 0x1F21A, 0x1F237, 0x1F238, 0x1F534,
      0x1F532, 0x1F533, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x1F250, 0x1F239, 0x1F202, 0x1F194, 0x1F235, 0x1F233,
      0x1F22F, 0x1F23A, 0x1F446, 0x1F447, 0x1F448, 0x1F449, 0x2B06, 0x2B07, 0x27A1, 0x2B05, 0x2197, 0x2196,
      0x2198, 0x2199, 0x25B6, 0x25C0, 0x23E9, 0x23EA, 0x1F52F, 0x2648, 0x2649, 0x264A, 0x264B, 0x264C, 0x264D,
      0x264E, 0x264F, 0x2650, 0x2651, 0x2652, 0x2653, 0x26CE, 0x1F51D, 0x1F197, 0xA9, 0xAE, 0x1F4F3, 0x1F4F4,
      0x26A0, 0x1F481, 0x1F4DD, 0x1F454, 0x1F33A, 0x1F337, 0x1F33B, 0x1F490, 0x1F334, 0x1F335, 0x1F6BE, 0x1F3A7,
      0x1F376, 0x1F37B, 0x3297, 0x1F6AC, 0x1F48A, 0x1F388, 0x1F4A3, 0x1F389, 0x2702, 0x1F380, 0x3299, 0x1F4BD,
      0x1F4E3, 0x1F452, 0x1F457, 0x1F461, 0x1F462, 0x1F484, 0x1F485, 0x1F486, 0x1F487, 0x1F488, 0x1F458, 0x1F459,
      0x1F45C, 0x1F3AC, 0x1F514, 0x1F3B6, 0x1F493, 0x1F497, 0x1F498, 0x1F499, 0x1F49A, 0x1F49B, 0x1F49C, 0x2728,
      0x2B50, 0x1F4A8, 0x1F4A6, 0x2B55, 0x274C, 0x1F4A2, 0x1F31F, 0x2754, 0x2755, 0x1F375, 0x1F35E, 0x1F366,
      0x1F35F, 0x1F361, 0x1F358, 0x1F35A, 0x1F35D, 0x1F35C, 0x1F35B, 0x1F359, 0x1F362, 0x1F363, 0x1F34E, 0x1F34A,
      0x1F353, 0x1F349, 0x1F345, 0x1F346, 0x1F382, 0x1F371, 0x1F372, 0x1F625, 0x1F60F, 0x1F614, 0x1F601, 0x1F609,
      0x1F623, 0x1F616, 0x1F62A, 0x1F61D, 0x1F60C, 0x1F628, 0x1F637, 0x1F633, 0x1F612, 0x1F630, 0x1F632, 0x1F62D,
      0x1F602, 0x1F622, 0x263A, 0x1F604, 0x1F621, 0x1F61A, 0x1F618, 0x1F440, 0x1F443, 0x1F442, 0x1F444, 0x1F64F,
      0x1F44B, 0x1F44F, 0x1F44C, 0x1F44E, 0x1F450, 0x1F645, 0x1F646, 0x1F491, 0x1F647, 0x1F64C, 0x1F46B, 0x1F46F,
      0x1F3C0, 0x1F3C8, 0x1F3B1, 0x1F3CA, 0x1F699, 0x1F69A, 0x1F692, 0x1F691, 0x1F693, 0x1F3A2, 0x1F687, 0x1F684,
      0x1F38D, 0x1F49D, 0x1F38E, 0x1F393, 0x1F392, 0x1F38F, 0x1F302, 0x1F492, 0x1F30A, 0x1F367, 0x1F387, 0x1F41A,
      0x1F390, 0x1F300, 0x1F33E, 0x1F383, 0x1F391, 0x1F343, 0x1F385, 0x1F305, 0x1F307, 0x1F303, 0x1F308, 0x1F3E9,
      0x1F3A8, 0x1F3A9, 0x1F3EC, 0x1F3EF, 0x1F3F0, 0x1F3A6, 0x1F3ED, 0x1F5FC, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
      0x1F471, 0x1F472, 0x1F473, 0x1F474, 0x1F475, 0x1F476, 0x1F477, 0x1F478, 0x1F5FD, 0x1F482, 0x1F483, 0x1F42C,
      0x1F426, 0x1F420, 0x1F424, 0x1F439, 0x1F41B, 0x1F418, 0x1F428, 0x1F412, 0x1F411, 0x1F43A, 0x1F42E, 0x1F430,
      0x1F40D, 0x1F414, 0x1F417, 0x1F42B, 0x1F438, 0x1F170, 0x1F171, 0x1F18E, 0x1F17E, 0x1F463, 0x2122
    };
    // Parallel to emojiSequenceCodePoints: the key at index j uses the code points in row j.
    char[] emojiSequenceKeys = {
      '\uE210', '\uE21C', '\uE21D', '\uE21E', '\uE21F', '\uE220', '\uE221', '\uE222', '\uE223', '\uE224',
      '\uE225', '\uE50B', '\uE50C', '\uE50D', '\uE50E', '\uE50F', '\uE510', '\uE511', '\uE512', '\uE513',
      '\uE514'
    };
    int[][] emojiSequenceCodePoints = {
      {0x23, 0x20E3}, {0x31, 0x20E3}, {0x32, 0x20E3}, {0x33, 0x20E3}, {0x34, 0x20E3}, {0x35, 0x20E3},
      {0x36, 0x20E3}, {0x37, 0x20E3}, {0x38, 0x20E3}, {0x39, 0x20E3}, {0x30, 0x20E3}, {0x1F1EF, 0x1F1F5},
      {0x1F1FA, 0x1F1F8}, {0x1F1EB, 0x1F1F7}, {0x1F1E9, 0x1F1EA}, {0x1F1EE, 0x1F1F9}, {0x1F1EC, 0x1F1E7},
      {0x1F1EA, 0x1F1F8}, {0x1F1F7, 0x1F1FA}, {0x1F1E8, 0x1F1F3}, {0x1F1F0, 0x1F1F7}
    };

    // A zero code point means the emoji is built from a sequence of code points
    for (int i = 0; i < emojiBases.length && i < emojiAdds.length; i++)
    {
      // The loop stops at the shorter of the two arrays, so any extra entries in the longer one
      // are ignored.
      int c = emojiAdds[i];
      if (c == 0)
      {
        // Finds the sequence whose key equals this base character; if none matches, the base gets
        // no map entry and emojiToString treats it as unknown.
        for (int j = 0; j < emojiSequenceKeys.length && j < emojiSequenceCodePoints.length; j++)
        {
          if (emojiSequenceKeys[j] == emojiBases[i])
          {
            String value = "";
            // Character.toChars returns two UTF-16 chars for code points above 0xFFFF, so a
            // two-code-point sequence can yield up to four chars.
            for (int k : emojiSequenceCodePoints[j])
              value += new String(Character.toChars(k));

            msEmojiMap.put(emojiBases[i], value);
            break;
          }
        }
      }
      else
        msEmojiMap.put(emojiBases[i], new String(Character.toChars(c)));
    }

    // If two keys map to the same text, the one the HashMap iterates last wins the reverse entry.
    for (Character i : msEmojiMap.keySet())
      msReverseEmojiMap.put(msEmojiMap.get(i), new String(new char[]{i}));
  }

  /**
   * Only the first char of emojiKey is looked up; the rest of the string is ignored when a mapping
   * exists.
   */
  public static String emojiToString(String emojiKey)
  {
    if (emojiKey == null)
      return "";
    if (TextUtils.isEmpty(emojiKey))
      return "";
    String value = msEmojiMap.get(emojiKey.charAt(0));
    if (value == null)
      return emojiKey.charAt(0) >= 0xE000 && emojiKey.charAt(0) <= 0xF8FF ? "" : emojiKey;
    return value;
  }

  /**
   * The glyph for a code point: private-use codes are emoji keys and go through the emoji map.
   */
  public static String emojiToString(int codePoint)
  {
    // The range check ensures the code point fits in one char, so the cast loses nothing before
    // the map lookup.
    if (codePoint >= 0xE000 && codePoint <= 0xF8FF)
      return emojiToString(String.valueOf((char) codePoint));
    // Code points above 0xFFFF become a surrogate pair; an invalid code point makes
    // Character.toChars throw IllegalArgumentException.
    return new String(Character.toChars(codePoint));
  }

  /**
   * Matches only the whole string against a mapped value, so text with extra characters around an
   * emoji is returned unchanged; a null input is not a key and comes back as null.
   */
  public static String stringToEmoji(String value)
  {
    if (msReverseEmojiMap.containsKey(value))
      return msReverseEmojiMap.get(value);
    return value;
  }

}
