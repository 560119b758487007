/*
 * Shows a contact entity, passed in the launching intent's extras under "data", as a read-only
 * list of rows. The first row is the display name, enlarged and bold on the theme's header colour.
 * It is followed by one row for each phone, email, postal address and non-empty note, each with
 * its value made clickable. Address and note rows get a menu button: the item view's buttonClicked
 * runs the row's ClickRunnable, which records the row in mMenuFieldInfo and opens a popup, and
 * itemSelected then acts on that recorded row. The model is saved under the same "data" key so the
 * list can be rebuilt after a restore.
 */
package com.gardaza.controls.activities;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.Contacts.People;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.gardaza.R;
import com.gardaza.actions.ActionUtils;
import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.controls.PopupEngine;
import com.gardaza.mainview.listitems.TitleValueButtonItemView;
import com.gardaza.mainview.preview.ItemPreviewContainerNew;
import com.gardaza.prefs.Prefs;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.provider.utils.PIContactsContractUtils;
import com.gardaza.shared.Utils;

import java.util.ArrayList;

public class VCardViewerActivity extends ActionBarListActivity {

  /**
   * Display data for one list row. The text colour defaults to the theme text colour, while
   * background and left icon default to 0. The constructor links any ClickRunnable back to this
   * row so the runnable can later find which row was tapped.
   */
  public static class FieldInfo {
    public CharSequence mTitle;
    public CharSequence mValue;
    public int          mButton;
    public int          mBgColor;
    public int          mTextColor;
    public int          mLeftIcon;
    public ClickRunnable mClickRunnable;
    public View         mValueView;
    
    public FieldInfo(ThemePrefs prefs, CharSequence title, CharSequence value, int button,
                     ClickRunnable clickRunnable) {
      mTitle = title;
      mValue = value;
      mButton = button;
      mBgColor = 0;
      mTextColor = prefs.getColor(ThemePrefs.COLOR_TEXT);
      mLeftIcon = 0;
      mClickRunnable = clickRunnable;
      // Rows built without a button pass null here and so have no runnable to link.
      if (clickRunnable != null) {
        clickRunnable.setFieldInfo(this);
      }
      mValueView = null;
    }
    
    public void setValueView(View valueView) {
      mValueView = valueView;
    }
  }
  
  /**
   * Action attached to a row's button. mFieldInfo is filled by the FieldInfo constructor, and the
   * cookie is optional extra data that subclasses can read back through getCookie.
   */
  public static abstract class ClickRunnable {
    FieldInfo mFieldInfo;
    Object mCookie;

    public void setFieldInfo(FieldInfo fieldInfo) {
      mFieldInfo = fieldInfo;
    }
    
    public FieldInfo getFieldInfo() {
      return mFieldInfo;
    }
    
    /**
     * Returns this so the cookie can be set in the same expression that creates the runnable.
     */
    public ClickRunnable setCookie(Object cookie) {
      mCookie = cookie;
      return this;
    }

    public Object getCookie() {
      return mCookie;
    }
    
    public abstract void onClick(View v);
  }
  
  /*
   * Activity logic
   */
  
  ParcelableEntity mModel;
  VCardPreviewAdapter mAdapter;

  /**
   * Action bar menu listener only; the row popups use the adapter as their listener instead.
   */
  @Override
  protected PopupEngine.MenuListener prepareMenuListener() {
    return new PopupEngine.BasicMenuListener();
  }
  
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    mActionBar.addButton(mActionBar.getTextButton(true, R.string.button_close, 0, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        setResult(RESULT_CANCELED);
        finish();
      }
    }));

    // On a restore, onRestoreInstanceState calls init with the saved bundle instead, so the model
    // is loaded from exactly one source.
    if (savedInstanceState == null) {
      init(getIntent().getExtras());
    }
  }
  
  /**
   * Called with either the intent extras or a saved state bundle; both hold the entity under
   * "data". The list stays empty until this has set the adapter.
   */
  private void init(Bundle savedInstanceState) {
    mModel = savedInstanceState.getParcelable("data");
    mAdapter = new VCardPreviewAdapter(mModel);
    mListView.setAdapter(mAdapter);
    mActionBar.hideMenu();
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    init(savedInstanceState);
    super.onRestoreInstanceState(savedInstanceState);
  }
  
  
  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // Stores the model under the same key that init reads, so a restored activity shows the same
    // contact.
    outState.putParcelable("data", mModel);
    super.onSaveInstanceState(outState);
  }

  
  /**
   * Builds its whole row list once in the constructor, and the rows never change afterwards. It
   * also acts as the MenuListener for the row popups.
   */
  private class VCardPreviewAdapter extends BaseAdapter implements PopupEngine.MenuListener {
    
    ParcelableEntity mModel;
    ArrayList<FieldInfo> mFields;
    
    public VCardPreviewAdapter(ParcelableEntity model) {
      mModel = model;
      mFields = new ArrayList<FieldInfo>();

      Context context = mListView.getContext();
      ThemePrefs themePrefs = ThemePrefs.getInstance(context);
      
      // Both spans cover the whole name, for example scaling a 10-character name to 1.3x and
      // making it bold. The header text colour is then derived from the header background so that
      // it stays readable.
      SpannableStringBuilder displayName = new SpannableStringBuilder();
      displayName.append(mModel.getEntityValues().getAsString(People.DISPLAY_NAME));
      displayName.setSpan(new RelativeSizeSpan(1.3f), 0, displayName.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
      displayName.setSpan(new StyleSpan(Typeface.BOLD), 0, displayName.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
      FieldInfo fieldInfo = new FieldInfo(themePrefs, null, displayName, 0, null);
      fieldInfo.mBgColor = themePrefs.getColor(ThemePrefs.COLOR_NH_BG);
      fieldInfo.mTextColor = Utils.getContrastColor(fieldInfo.mBgColor);
      mFields.add(fieldInfo);
      
      // Each loop below filters this same list by MIME type. Rows therefore always appear as
      // phones, then emails, then addresses, then notes, whatever order the entity stores them in.
      ArrayList<ContentValues> allData = mModel.getSubValues(Data.CONTENT_URI);
      for (ContentValues values : PIContactsContractUtils.filterAllData(allData, Phone.CONTENT_ITEM_TYPE)) {
        String label = PIContactsContractUtils.dataTypeToString(context, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, values);
        SpannableString value = new SpannableString(values.getAsString(CommonDataKinds.Phone.NUMBER));
        // The link target is the number text prefixed with "tel:", so "555 1234" links to "tel:555
        // 1234" while the visible text is unchanged.
        value.setSpan(new URLSpan("tel:" + value.toString()), 0, value.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        fieldInfo = new FieldInfo(themePrefs, label, value, 0, null);
        fieldInfo.mLeftIcon = R.drawable.icon_phone_contacts;
        mFields.add(fieldInfo);
      }
      
      for (ContentValues values : PIContactsContractUtils.filterAllData(allData, Email.CONTENT_ITEM_TYPE)) {
        String label = PIContactsContractUtils.dataTypeToString(context, CommonDataKinds.Email.CONTENT_ITEM_TYPE, values);
        SpannableString value = new SpannableString(values.getAsString(CommonDataKinds.Email.DATA));
        Linkify.addLinks(value, Linkify.EMAIL_ADDRESSES);

        fieldInfo = new FieldInfo(themePrefs, label, value, 0, null);
        fieldInfo.mLeftIcon = R.drawable.icon_email;
        mFields.add(fieldInfo);
      }
      
      for (ContentValues values : PIContactsContractUtils.filterAllData(allData, StructuredPostal.CONTENT_ITEM_TYPE)) {
        String label = PIContactsContractUtils.dataTypeToString(context, CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, values);
        SpannableString value = new SpannableString(values.getAsString(CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS));
        Linkify.addLinks(value, Linkify.MAP_ADDRESSES);
        
        // Address rows get a menu button whose click opens a one-entry popup pairing the map label
        // with action 4006.
        fieldInfo = new FieldInfo(themePrefs, label, value, R.drawable.btn_menu_item, new ClickRunnable() {
          @Override
          public void onClick(View v) {
            // The popup callback only receives the action id, so the row must be remembered here
            // for itemSelected.
            mMenuFieldInfo = getFieldInfo();
            showMenu(v, new int[] { R.string.menu_show_on_map }, new int[] { 4006 });
          }
        });
        fieldInfo.mLeftIcon = R.drawable.icon_location;
        mFields.add(fieldInfo);
      }
      
      for (ContentValues values : PIContactsContractUtils.filterAllData(allData, Note.CONTENT_ITEM_TYPE)) {
        String label = getString(R.string.label_note);
        // Notes that come out empty are skipped so that no blank note row is added.
        SpannableString value = new SpannableString(Utils.notNull(values.getAsString(Note.NOTE)));
        if (TextUtils.isEmpty(value)) {
          continue;
        }
        // Linkify.ALL links web addresses, email addresses, phone numbers and map addresses found
        // anywhere in the note text.
        Linkify.addLinks(value, Linkify.ALL);
        
        fieldInfo = new FieldInfo(themePrefs, label, value, R.drawable.btn_menu_item, new ClickRunnable() {
          @Override
          public void onClick(View v) {
            mMenuFieldInfo = getFieldInfo();
            showMenu(v, new int[] { R.string.menu_copy_note }, new int[] { 4027 });
          }
        });
        mFields.add(fieldInfo);
      }
    }

    /**
     * Row whose popup was opened last. It is written by the click runnables just before showMenu
     * and read in itemSelected, and it is null until a menu has been opened.
     */
    private FieldInfo mMenuFieldInfo;
    
    /**
     * labels and actions are parallel arrays matched by index. The anchor's top-left corner is
     * translated into the popup wrapper's coordinates, each label id is resolved to text (0
     * becomes an empty entry), and the popup opens up and to the left with this adapter receiving
     * the selection.
     */
    public void showMenu(View anchorView, int[] labels, int[] actions) {
      Point p = new Point(anchorView.getLeft(), anchorView.getTop());
      Utils.translateCoordinates(p, anchorView, ItemPreviewContainerNew.getPopupWrapper(VCardViewerActivity.this));
      
      Context context = anchorView.getContext();
      CharSequence[] labelsTranslated = new CharSequence[labels.length];
      for (int i = 0; i < labels.length; ++i) {
        if (labels[i] == 0) {
          labelsTranslated[i] = "";
        } else {
          labelsTranslated[i] = context.getString(labels[i]);
        }
      }
      PopupEngine.showPopupMenu(ItemPreviewContainerNew.getPopupWrapper(VCardViewerActivity.this),
            labelsTranslated, actions, p, PopupEngine.MenuDirection.UP_LEFT, this);
    }

    @Override
    public int getCount() {
      return mFields.size();
    }

    @Override
    public Object getItem(int position) {
      return mFields.get(position);
    }

    @Override
    public long getItemId(int position) {
      // Using the position as the id is stable because the row list never changes after
      // construction.
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      Object item = getItem(position);
      
      if (item instanceof FieldInfo) {
        // A recycled view is reused only if it is already a TitleValueButtonItemView; new ones
        // route button clicks back to the rows of this adapter.
        if (convertView == null || !(convertView instanceof TitleValueButtonItemView)) {
          Context context = mListView.getContext();
          convertView = new TitleValueButtonItemView(context, Prefs.getInstance(context)) {
            @Override
            protected void buttonClicked(View button, Object cookie) {
              // The cookie is the FieldInfo passed to setInfo. Matching it by identity in mFields
              // ensures that only a row of this adapter has its runnable invoked.
              if (cookie instanceof FieldInfo) {
                for (FieldInfo fieldInfo : mFields) {
                  if (fieldInfo == cookie) {
                    fieldInfo.mClickRunnable.onClick(button);
                    return;
                  }
                }
              }
            }
          };
        }
        
        TitleValueButtonItemView view = (TitleValueButtonItemView) convertView;
        FieldInfo fieldInfo = (FieldInfo)item;
        view.setInfo(fieldInfo.mLeftIcon, fieldInfo.mTitle, fieldInfo.mValue,
                     fieldInfo.mButton, fieldInfo.mTextColor, fieldInfo, fieldInfo.mValueView);
        view.setBackgroundColor(fieldInfo.mBgColor);
        view.getTitle().setTextColor(fieldInfo.mTextColor);
        // When a custom value view is supplied, its colours are left as they are and only the
        // plain value text is recoloured.
        if (fieldInfo.mValueView == null) {
          view.getValue().setTextColor(fieldInfo.mTextColor);
        }
        return convertView;
      }
      return null;
    }


    /*
     * Menu handling
     */

    @Override
    public boolean hasSubmenu(int menuId) {
      return false;
    }

    @Override
    public CharSequence[] getSubmenuLabels(int menuId) {
      return null;
    }

    @Override
    public int[] getSubmenuValues(int menuId) {
      return null;
    }

    @Override
    public boolean isEnabled(int menuId) {
      return false;
    }

    @Override
    public boolean isCheckable(int menuId) {
      return false;
    }

    @Override
    public boolean isChecked(int menuId) {
      return false;
    }

    @Override
    public void itemSelected(int menuId) {
      // Dispatches on the action id that showMenu paired with the label. 4027 copies the recorded
      // row's text to the clipboard and 4006 opens it on a map. toString drops the link spans and
      // keeps only the visible text.
      switch (menuId) {
      case 4027:
        Utils.copyToClipboard(ItemPreviewContainerNew.getPopupWrapper(VCardViewerActivity.this),
            mMenuFieldInfo.mValue.toString());
        break;
        
      case 4006:
        if (mMenuFieldInfo != null) {
          ActionUtils.showOnMap(VCardViewerActivity.this, mMenuFieldInfo.mValue.toString());
        }
        break;
      }
    }

    @Override
    public void menuDismissed() {
    }

  }
}
