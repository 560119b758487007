/*
 * Splits a free-form personal name into title, first, middle, last and suffix parts. parse clears
 * all five fields and chooses a layout from the number of comma-separated pieces. It then walks
 * the space-separated tokens against three fixed word lists for titles, last-name prefixes and
 * suffixes. The getters return whatever the latest parse left, with null for any part not found.
 */
package com.gardaza.shared;

import android.text.TextUtils;

public class NameParser
{
  String mNameTitle;
  String mNameFirst;
  String mNameMiddle;
  String mNameLast;
  String mNameSuffix;

  public String getNameTitle()
  {
    return mNameTitle;
  }

  public String getNameFirst()
  {
    return mNameFirst;
  }

  public String getNameMiddle() 
  {
    return mNameMiddle;
  }

  public String getNameLast()
  {
    return mNameLast;
  }

  public String getNameSuffix()
  {
    return mNameSuffix;
  }

  /**
   * Dots are removed and the word is trimmed before a case-insensitive match, so "Dr." matches
   * "dr" and "Jr." matches "jr".
   */
  private static boolean isInArray(String word, String[] arr)
  {

    word = word.replace(".","").trim();

    for(String a:arr)
    {
      if (word.equalsIgnoreCase(a))
        return true;
    }
    return false;
  }

  public void parse(String name)
  {
    // Clearing first means empty or null input leaves every part null rather than the previous
    // result.
    mNameTitle = null;
    mNameFirst = null;
    mNameMiddle = null;
    mNameLast = null;
    mNameSuffix = null;

    String[] titleArray = {
        "dr",
        "miss",
        "mr",
        "mrs",
        "ms",
        "judge"
    };

    String[] prefixArray = {
        "ben",
        "bin",
        "da",
        "dal",
        "de",
        "del",
        "der",
        "de",
        "e",
        "la",
        "le",
        "san",
        "st",
        "ste",
        "van",
        "vel",
        "von"
    };

    String[] suffixArray = {
        "esq",
        "esquire",
        "jr",
        "sr",
        "2",
        "ii",
        "iii",
        "iv"
    };

    if (TextUtils.isEmpty(name))
    {
      return;
    }
    
    // One piece means no comma, two means one comma and three means two commas; anything more
    // falls to default. split drops trailing empty pieces, so "Smith," is handled as a single
    // piece.
    String[] names = name.trim().split(",");
    switch (names.length)
    {
      case 1:
      {
        // "Title First Middle Last Suffix"
        String[] nameTokens = names[0].trim().split(" ");
        // Trace of "Dr John Paul van Smith Jr": Dr becomes the title, John the first name and Paul
        // the middle name. van is a prefix, so it starts the last name. At Smith the look-ahead
        // sees Jr, which gives last "van Smith" and suffix "Jr". A lone token such as "Smith"
        // becomes the first name.
        for (int i=0; i<nameTokens.length; i++)
        {
          String nameToken = nameTokens[i].trim();
          String lookAheadToken = i == nameTokens.length-1 ? null : nameTokens[i+1].trim();

          if (i == 0 && isInArray(nameToken,titleArray))
          {
            mNameTitle = nameToken;
          }
          else if (mNameFirst == null)
          {
            mNameFirst = nameToken;
          }
          else
          {
            String n = mNameLast;
            // Only the second-to-last token checks its look-ahead for a suffix, and the loop then
            // stops so the suffix is not also appended to the last name.
            if (i == nameTokens.length-2 && lookAheadToken != null && isInArray(lookAheadToken,suffixArray))
            {
              n = n == null ? nameToken : n + " " + nameToken;
              mNameLast = n;
              mNameSuffix = lookAheadToken;
              break;
            }
            // Once a last name has begun, every later token joins it. The final token, a prefix,
            // or a token followed by "y" also goes to the last name, so "A B y C" gives first A
            // and last "B y C".
            if (i != nameTokens.length-1
                && !isInArray(nameToken,prefixArray)
                && (lookAheadToken == null || !lookAheadToken.equalsIgnoreCase("y")))
            {
              if (n != null)
              {
                mNameLast = n + " " + nameToken;
              }
              else
              {
                n = mNameMiddle;
                n = n == null ? nameToken : n + " " + nameToken;
                mNameMiddle = n;
              }
            }
            else
            {
              n = n == null ? nameToken : n + " " + nameToken;
              mNameLast = n;
            }
          }
        }
        break;
      }
      case 2:
      {
        // The suffix test strips dots only for matching; the stored suffix keeps them, so "Jr."
        // stays "Jr.".
        if (isInArray(names[1],suffixArray))
        {
          // "Title First Middle Last, Suffix"
          String[] nameTokens = names[0].trim().split(" ");
          for (int i=0; i<nameTokens.length; i++)
          {
            String name1 = nameTokens[i].trim();
            String name1PlusOne = i == nameTokens.length-1 ? null : nameTokens[i+1].trim();

            if (i == 0 && isInArray(name1,titleArray))
            {
              mNameTitle = name1;
            }
            else
            {
              if (mNameFirst == null)
              {
                mNameFirst = name1;
              }
              else
              {
                String n = mNameLast;
                if (i != nameTokens.length-1
                    && !isInArray(name1,prefixArray)
                    && (name1PlusOne == null || !name1PlusOne.equalsIgnoreCase("y")))
                {
                  if (n != null)
                  {
                    mNameLast = n + " " + name1;
                  }
                  else
                  {
                    n = mNameMiddle;
                    n = n != null ? n + " " + name1 : name1;
                    mNameMiddle = n;
                  }
                }
                else
                {
                  n = n == null || n.length() == 0 ? name1 : n + " " + name1;
                  mNameLast = n;
                }
              }
            }
          }
          mNameSuffix = names[1].trim();
          break;
        }
        
        // "Last, Title First Middle Suffix"
        String[] nameTokens = names[1].trim().split(" ");
        for (int i=0; i<nameTokens.length; i++)
        {
          String name1 = nameTokens[i].trim();
          String name1PlusOne = i == nameTokens.length-1 ? null : nameTokens[i+1].trim();
          
          if (i == 0 && isInArray(name1,titleArray))
          {
            mNameTitle = name1;
          }
          else
          {
            if (mNameFirst == null)
            {
              mNameFirst = name1;
            }
            else
            {
              String n = mNameMiddle;
              if (i == nameTokens.length-2 && name1PlusOne != null && isInArray(name1PlusOne,suffixArray))
              {
                n = n != null ? n + " " + name1 : name1;
                mNameMiddle = n;
                mNameSuffix = name1PlusOne;
                break;
              }
              else if (i == nameTokens.length-1 && isInArray(name1,suffixArray))
              {
                mNameSuffix = name1;
                break;
              }
              else
              {
                n = n != null ? n + " " + name1 : name1;
                mNameMiddle = n;
              }
            }
          }
        }
        mNameLast = names[0].trim();
        break;
      }

      case 3:
      {
        // "Last, Title First Middle, Suffix"
        String[] nameTokens = names[1].trim().split(" ");
        // There is no suffix test here: the third piece is taken as the suffix as it stands, and
        // every token after the first name becomes a middle name.
        for (int i=0; i<nameTokens.length; i++)
        {
          String name1 = nameTokens[i].trim();

          if (i == 0 && isInArray(name1, titleArray))
          {
            mNameTitle = name1;
          }
          else
          {
            if (mNameFirst == null)
            {
              mNameFirst = name1;
            }
            else
            {
              String n = mNameMiddle;
              n = n != null ? n + " " + name1 : name1;
              mNameMiddle = n;
            }
          }
        }
        mNameLast = names[0].trim();
        mNameSuffix = names[2].trim();
        break;
      }

      default:
      {
        // With three or more commas, the whole input, untrimmed, is kept as the last name.
        mNameLast = name;
        break;
      }
    }
    return;
  }
}
