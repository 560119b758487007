/*
 * Lets the user choose which notebooks of the current Evernote session to sync, then either
 * updates an existing account's notebook list or creates a new calendar row and sync account.
 * createUpdateAccount shows a progress dialog and requests the notebook list asynchronously. The
 * success callback sorts the notebooks and opens a dialog where rows are toggled in and out of
 * selectedItems. Save turns the selection into a JSON array of GUIDs; for a new account a second
 * asynchronous request fetches the user before the calendar and account are stored. showProgress
 * and hideProgress share static dialog fields, so each hideProgress closes only the most recently
 * shown dialog.
 */
package com.gardaza.sync.ui.evernote;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.evernote.client.android.EvernoteSession;
import com.evernote.client.android.OnClientCallback;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.User;
import com.gardaza.PI;
import com.gardaza.R;
import com.gardaza.contract.model.SyncAccount;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.controls.SimpleIconTextAdapter;
import com.gardaza.controls.drawables.PaddedDrawable;
import com.gardaza.prefs.SyncPrefs;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.shared.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import junit.framework.Assert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EvernoteAuth {
  /**
   * Compares each element as a string; an element that cannot be read as a string is logged and
   * skipped rather than matched, and an empty array gives false.
   */
  private static boolean arrayContains(JSONArray array, String e) {
    for (int i = 0; i < array.length(); i++) {
      try {
        if (array.getString(i).equals(e)) {
          return true;
        }
      } catch (JSONException e1) {
        e1.printStackTrace();
      }
    }
    return false;
  }

  public static void createUpdateAccount(final Context ctx, final SyncAccount account, final Runnable onCreate) {
    final EvernoteSession session = PI.getEvernoteSession(ctx);

    // An existing account keeps its stored token; a new account takes the session token, captured
    // now so the later callbacks can store it.
    final String oldToken = account != null ? account.mPassword : session.getAuthToken();
    
    // The no-argument Handler binds to the calling thread's Looper, so onCreate is later posted
    // back to that thread instead of running inside the network callback.
    final Handler handler = new Handler();
    try {
      // Every path that follows hides this dialog: both callbacks and the outer catch.
      showProgress(ctx, R.string.label_receiving_notebooks);
      session.getClientFactory().createNoteStoreClient()
          .listNotebooks(new OnClientCallback<List<Notebook>>() {
        @Override
        public void onSuccess(final List<Notebook> data) {          
          hideProgress();

          // Sorting must come before the arrays below are built, because every later index
          // (selection, default, GUID lookup on save) refers to positions in this sorted list.
          Collections.sort(data, new Comparator<Notebook>() {
            @Override
            public int compare(Notebook lhs, Notebook rhs) {
              return lhs.getName().compareToIgnoreCase(rhs.getName());
            }
          });
            
          final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
  
          builder.setInverseBackgroundForced(true);
          builder.setTitle(R.string.label_notebooks);
  
          final int length = data.size();
          final ArrayList<Integer> selectedItems = new ArrayList<Integer>();
  
          // With no notebooks the dialog only shows a message and an OK button, and nothing is
          // saved.
          if (length == 0) {
            builder.setMessage(R.string.message_no_notebooks);
            builder.setPositiveButton(R.string.button_ok,
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(final DialogInterface dialog, final int which) {
                    dialog.dismiss();
                  }
                });
          } else {
            final int px = Utils.scale(ctx, 40.0F);
            final PaddedDrawable folder = new PaddedDrawable(Utils.getColoredIcon(ctx,
                R.drawable.icon_folder, 4), px);

            final CharSequence[] items = new CharSequence[length];
            final Drawable[] icons = new Drawable[length];
            final Long[] ids = new Long[length];
            int foundDefaultIdx = -1;
            for (int i = 0; i < data.size(); i++) {
              final Notebook nb = data.get(i);
              ids[i] = (long) i;
              items[i] = nb.getName();
              icons[i] = folder;
              if (nb.isDefaultNotebook()) {
                foundDefaultIdx = i;
              }
              
              // A new account starts with every notebook selected; an existing one starts with
              // those whose GUID is in its stored "notebooks" array. If that key is missing, the
              // JSONException is logged and the notebook stays unselected.
              if (account == null) {
                selectedItems.add(i);
              } else {
                try {
                  if (arrayContains(account.mExtraParams.getJSONArray("notebooks"), nb.getGuid())) {
                    selectedItems.add(i);
                  }
                } catch (JSONException e) {
                  e.printStackTrace();
                }
              }
            }

            final SimpleIconTextAdapter adapter = new SimpleIconTextAdapter(ctx, items, icons);
            adapter.setSelectedItems(selectedItems);
            final int finalDefault = foundDefaultIdx;
            // The single-choice list only delivers clicks; the real multi-selection lives in
            // selectedItems and is drawn by the adapter. Clicks on the default notebook are
            // ignored, so it keeps its initial state (selected for a new account).
            builder.setSingleChoiceItems(adapter, 0,
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(final DialogInterface dialog, final int which) {
                    if (which == finalDefault) {
                      return;
                    }
                    if (selectedItems.contains(which)) {
                      // The cast selects remove(Object); without it, clicking row 2 would remove
                      // whatever entry sits at list position 2.
                      selectedItems.remove((Integer) which);
                    } else {
                      selectedItems.add(which);
                    }
                    adapter.notifyDataSetChanged();
                  }
                });

            builder.setPositiveButton(R.string.button_save,
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(final DialogInterface dialog, final int which) {
                    // An empty selection shows a message and returns before anything is stored.
                    if (selectedItems.size() == 0) {
                      Utils.showOkDialog(ctx, R.string.label_notebooks,
                          R.string.message_select_notebook);
                      return;
                    }

                    dialog.dismiss();
                    
                    
                    final JSONObject extras = new JSONObject();
                    final JSONArray notebooks = new JSONArray();
                    // GUIDs are written in the order of selectedItems, meaning the initial picks
                    // followed by later clicks, not in sorted order.
                    for (final int selected: selectedItems) {
                      final Notebook nb = data.get(selected);
                      notebooks.put(nb.getGuid());
                    }
                    
                    try {
                      extras.put("notebooks", notebooks);
                      // defaultNotebook is written only when a default was found. For an existing
                      // account only the "notebooks" key of its stored extras is replaced.
                      if (finalDefault != -1) {
                        extras.put("defaultNotebook", data.get(finalDefault).getGuid());
                      }
                      
                      if (account != null) {
                        final SyncPrefs prefs = SyncPrefs.getInstance(ctx);
                        account.mExtraParams.put("notebooks", notebooks);
                        prefs.updateAccountExtras(account);
                        Toast.makeText(ctx, R.string.toast_account_updated, Toast.LENGTH_SHORT).show();
                      } else {
                        // A new account also needs the Evernote username, so the user record is
                        // fetched with a second progress dialog.
                        showProgress(ctx, R.string.label_receiving_user_info);
                        session.getClientFactory().createUserStoreClient()
                            .getUser(new OnClientCallback<User>() {
          
                          @Override
                          public void onSuccess(final User data) {
                            hideProgress();
                            
                            // The calendar row is inserted first because the new account is built
                            // with the row's id.
                            ContentResolver contentResolver = ctx.getContentResolver();
                            final ContentValues values = new ContentValues();
                            values.put("calendar_displayName", ctx.getString(R.string.label_evernote));
                            values.put("calendar_color", -8732350);
                            values.put("owner_account", data.getUsername());
                            values.put("_sync_id", UUID.randomUUID().toString());
                            values.put("item_type", 1);
                            values.put("account_type", 5);
                            
                            final Uri calUri = contentResolver.insert(PIContract.PICalendars.CONTENT_URI, values);
                            Assert.assertNotNull(calUri);
                            // The row id is the last path segment of the returned URI; a null URI
                            // fails the assertion with an error before the parse.
                            final long calId = Long.parseLong(calUri.getLastPathSegment());                            

                            final SyncAccount newAccount = new SyncAccount(6, 0L, calId);
                            newAccount.mUsername = data.getUsername();
                            // TextUtils.isEmpty is true for null as well, so a missing username is
                            // stored as an empty string.
                            if (TextUtils.isEmpty(newAccount.mUsername)) {
                              newAccount.mUsername = "";
                            }
                            newAccount.mColor = -8732350;
                            newAccount.mPassword = oldToken;
                            newAccount.mExtraParams = extras;
                            // syncTags is stored as false first, so the account is complete even
                            // if the tag question below is never answered.
                            try {
                              newAccount.mExtraParams.put("syncTags", false);
                            } catch (JSONException e1) {
                              e1.printStackTrace();
                            }
                            
                            final SyncPrefs prefs = SyncPrefs.getInstance(ctx);
                            prefs.addAccount(newAccount);
                            // onCreate runs after addAccount, so the caller already sees the
                            // stored account.
                            handler.post(onCreate);

                            // addAccount has already stored syncTags=false, so the listener sets
                            // it to true and writes the account again with updateAccount.
                            Utils.showYesNoDialog(ctx, R.string.title_evernote_sync, R.string.message_evernote_sync_tags,
                                new DialogInterface.OnClickListener() {
                                  @Override
                                  public void onClick(DialogInterface dialog, int which) {
                                    try {
                                      newAccount.mExtraParams.put("syncTags", true);
                                    } catch (JSONException e) {
                                      e.printStackTrace();
                                    }
                                    SyncPrefs.getInstance(ctx).updateAccount(newAccount);                                    
                                  }});

                          }
          
                          @Override
                          public void onException(final Exception e1) {
                            hideProgress();
                            GardaZaLog.logError("PIA3",
                                e1.toString());
                            Toast.makeText(ctx, ctx.getString(R.string.error_evernote_sync, e1.toString()), Toast.LENGTH_LONG).show();
                          }
                        });
                      }
                    } catch (Exception e1) {
                      hideProgress();
                      GardaZaLog.logError("PIA3",
                          e1.toString());
                    }
                  }
                });
          }
  
          builder.show();
        }
  
        @Override
        public void onException(final Exception exception) {
          hideProgress();
          GardaZaLog.logError("PIA3",
              exception.toString());
          Toast.makeText(ctx, ctx.getString(R.string.error_evernote_sync, exception.toString()), Toast.LENGTH_LONG).show();
        }
      });
    } catch (Exception e1) {
      hideProgress();
      GardaZaLog.logError("PIA3",
          e1.toString());
    }
  }

  /**
   * Both fields are static and shared by every call: showProgress sets both, and hideProgress
   * clears only mCurrentDialog, so a second hideProgress does nothing.
   */
  protected static ProgressDialog mProgressDialog;
  protected static ProgressDialog mCurrentDialog;

  /**
   * Each call creates a new non-cancelable dialog; only the back-to-back pairing with hideProgress
   * keeps the dialogs from piling up.
   */
  protected static void showProgress(final Context ctx, final int messageId) {
    try {
      mProgressDialog = new ProgressDialog(ctx);
      mProgressDialog.setMessage(ctx.getText(messageId));
      mProgressDialog.setIndeterminate(true);
      mProgressDialog.setCancelable(false);
      mProgressDialog.show();
      mCurrentDialog = mProgressDialog;
    } catch (final Exception e) {
      // If the calling activity is dead at this point, an exception will occur.
      // There's nothing we can do here anyway.
    }
  }

  protected static void hideProgress() {
    try {
      if (mCurrentDialog != null) {
        if (mCurrentDialog.isShowing()) {
          mCurrentDialog.dismiss();
        }
        mCurrentDialog = null;
      }
    } catch (final Exception e) {
      // If the calling activity is dead at this point, an exception will occur.
      // There's nothing we can do here anyway.
    }
  }

}
