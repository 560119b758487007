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
  public static int computeMaxStringWidth(int maxMinWidth, String[] strings, Paint paint)
  {
    float maxWidthF = 0.0f;

    for (String item : strings)
      maxWidthF = Math.max(paint.measureText(item), maxWidthF);

    int width = (int) (maxWidthF + 0.5);

    if (width < maxMinWidth)
      width = maxMinWidth;
    return width;
  }

  static String ms1st;
  static String ms2nd;
  static String ms3rd;
  static String ms4th;

  public static String numberToOrdinal(Context context, int i)
  {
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

  public static String notNull(Context context, String stringToTest, int id)
  {
    if (TextUtils.isEmpty(stringToTest))
      return context.getString(id);
    else
      return stringToTest;
  }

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

  public static String strip(String str, String stripChars)
  {
    if ((str == null) || (str.length() == 0))
      return str;
    str = stripStart(str, stripChars);
    return stripEnd(str, stripChars);
  }

  public static String stripStart(String str, String stripChars)
  {
    if ((str == null) || (str.length() == 0))
      return str;
    int strLen = str.length();
    int start = 0;
    if (stripChars == null)
    {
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

  private static class TempSpan {}

  public static boolean isHtml(String html)
  {
    if (html == null)
      return false;

    return (html.contains("<br>"))
            || (html.contains("<p>"))
            || (html.contains("<div>"))
            || (html.matches("[\\s\\S]*<[a-z][\\s\\S]*>[\\s\\S]*") && !html.contains("<http"));
  }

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
      if (html.contains("<style") && html.contains("</style>"))
      {
        int start = html.indexOf("<style");
        int end = html.indexOf("</style>");
        if (start >= 0 && start < end && end > 0)
        {
          html = html.substring(0, start) + html.substring(end + 8, html.length());
        }

      }

      if (html.contains("<br>")
              || html.contains("<p>")
              || (html.contains("<div>")))
      {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(Html.fromHtml(html, null, new Html.TagHandler()
        {
          @Override
          public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader)
          {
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
        return Html.fromHtml(html.replace("\n", "<br>"));
      }
    }
    else
    {
      return html;
    }
  }



  static HashMap<Character, String> msEmojiMap = new HashMap<Character, String>();
  static HashMap<String, String> msReverseEmojiMap = new HashMap<String, String>();
  static
  {
    char[] emojiBases = {};
    int[] emojiAdds = {};
    char[] emojiSequenceKeys = {};
    int[][] emojiSequenceCodePoints = {};

    // A zero code point means the emoji is built from a sequence of code points
    for (int i = 0; i < emojiBases.length && i < emojiAdds.length; i++)
    {
      int c = emojiAdds[i];
      if (c == 0)
      {
        for (int j = 0; j < emojiSequenceKeys.length && j < emojiSequenceCodePoints.length; j++)
        {
          if (emojiSequenceKeys[j] == emojiBases[i])
          {
            String value = "";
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

    for (Character i : msEmojiMap.keySet())
      msReverseEmojiMap.put(msEmojiMap.get(i), new String(new char[]{i}));
  }

  public static String emojiToString(String emojiKey)
  {
    if (emojiKey == null)
      return "";
    if (TextUtils.isEmpty(emojiKey))
      return "";
    String value = msEmojiMap.get(emojiKey.charAt(0));
    if (value == null)
      return "";
    return value;
  }

  /**
   * The glyph for a code point: private-use codes are emoji keys and go through the emoji map.
   */
  public static String emojiToString(int codePoint)
  {
    if (codePoint >= 0xE000 && codePoint <= 0xF8FF)
      return emojiToString(String.valueOf((char) codePoint));
    return new String(Character.toChars(codePoint));
  }

  public static String stringToEmoji(String value)
  {
    if (msReverseEmojiMap.containsKey(value))
      return msReverseEmojiMap.get(value);
    return null;
  }

}
