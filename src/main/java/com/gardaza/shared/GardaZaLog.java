/*
 * Forwards messages to android.util.Log at error, info, debug, warning and verbose level, and
 * every call is gated by the shared DEBUG_LOG flag. The overloads that take only an Exception log
 * its getLocalizedMessage() through the plain message overload of the same level, so the same flag
 * governs them.
 */
package com.gardaza.shared;

import android.util.Log;

public class GardaZaLog
{
  /**
   * Public, mutable and read on every call, so setting it to false anywhere silences all logging
   * from this class at once.
   */
  public static boolean DEBUG_LOG = true;

  public static void logError(String tag, String msg)
  {
    if (DEBUG_LOG)
    {
      Log.e(tag, msg);
    }
  }

  public static void logError(String tag, String msg, Exception e)
  {
    if (DEBUG_LOG)
    {
      Log.e(tag, msg, e);
    }
  }

  public static void logError(String tag, String msg, Throwable t)
  {
    if (DEBUG_LOG)
    {
      Log.e(tag, msg, t);
    }
  }

  /**
   * Only the message is logged, not the stack trace, and e is dereferenced, so a null exception
   * throws NullPointerException instead of logging.
   */
  public static void logError(String tag, Exception e)
  {
    logError(tag, e.getLocalizedMessage());
  }

  public static void logInfo(String tag, String msg, Exception e)
  {
    if (DEBUG_LOG)
    {
      Log.i(tag, msg, e);
    }
  }

  public static void logInfo(String tag, String msg)
  {
    if (DEBUG_LOG)
    {
      Log.i(tag, msg);
    }
  }

  public static void logDebug(String tag, String msg)
  {
    if (DEBUG_LOG)
    {
      Log.d(tag, msg);
    }
  }
  
  public static void logDebug(String tag, String msg, Exception e)
  {
    if (DEBUG_LOG)
    {
      Log.d(tag, msg, e);
    }
  }

  public static void logDebug(String tag, Exception e)
  {
    logDebug(tag, e.getLocalizedMessage());
  }

  public static void logWarning(String tag, String msg)
  {
    if (DEBUG_LOG)
    {
      Log.w(tag, msg);
    }
  }
  
  public static void logWarning(String tag, Exception e)
  {
    logWarning(tag, e.getLocalizedMessage());
  }
  
  public static void logWarning(String tag, String msg, Exception e)
  {
    if (DEBUG_LOG)
    {
      Log.w(tag, msg, e);
    }
  }

  public static void logVerbose(String tag, String msg, Exception e)
  {
    if (DEBUG_LOG)
    {
      Log.v(tag, msg, e);
    }
  }

  public static void logVerbose(String tag, String msg)
  {
    if (DEBUG_LOG)
    {
      Log.v(tag, msg);
    }
  }

  public static void logVerbose(String tag, Exception e)
  {
    logVerbose(tag, e.getLocalizedMessage());
  }
}
