/*
 * Edits an existing raw contact or creates a new one, held as a ParcelableEntity whose entity
 * values carry the raw contact columns plus virtual keys for name, note, company, job title and
 * account. onCreate loads the entity from the "model" extra or by "rowId", copies note and
 * organization data into the virtual keys, and assigns a default account to an empty entity. It
 * then builds ContactEditorAdapter through initAdapter and snapshots the result into
 * mInitialEntity. Each field's initializer renders a button or edit view and rewrites the entity's
 * data rows when a sub-editor returns. doSave turns the virtual keys back into data rows, writes
 * the raw contact row, then replaces its data rows in one provider batch, comparing photos and
 * account against mInitialEntity.
 */
package com.gardaza.mainview.editors;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Entity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.RawContactsEntity;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.gardaza.R;
import com.gardaza.actions.ActionContact;
import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.controls.PopupEngine;
import com.gardaza.controls.SimpleIconTextAdapter;
import com.gardaza.controls.activities.BaseActivity;
import com.gardaza.controls.contact.ContactDataEditActivity;
import com.gardaza.controls.drawables.ColorBadgeDrawable;
import com.gardaza.controls.drawables.TopRightBadgeDrawable;
import com.gardaza.data.model.ModelContactAccount;
import com.gardaza.mainview.editors.initializers.NoteInitializer;
import com.gardaza.mainview.editors.views.ButtonFieldView;
import com.gardaza.mainview.editors.views.EditFieldView;
import com.gardaza.prefs.AccountColorPrefs;
import com.gardaza.prefs.Prefs;
import com.gardaza.provider.utils.PIContactsContractUtils;
import com.gardaza.shared.NameParser;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.shared.Utils;
import com.gardaza.shared.UtilsText;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Edit and create contact view
 */
public class ContactEditorActivity extends BaseEditorActivity {
    /**
     * Virtual keys live in the entity values next to real RawContacts columns. doSave copies only
     * account name, account type and starred into the values it writes to RawContacts, so these
     * keys never reach that table.
     */
    private static final String KEY_VIRTUAL_NAME_MODIFIED = "virtualNameModified";
    private static final String KEY_VIRTUAL_NAME = "virtualName";
    private static final String KEY_VIRTUAL_NOTE = "virtualNote";
    /**
     * Flag set to 1 after the structured name editor returns a row. When it is set, doSave keeps
     * the returned name parts and only refreshes DISPLAY_NAME, even if the name text was also
     * typed.
     */
    private static final String KEY_VIRTUAL_STRUCTURED_NAME_MODIFIED = "virtualStructuredNameModified";
    private static final String KEY_VIRTUAL_ACCOUNT = "virtualAccount";
    private static final String KEY_VIRTUAL_COMPANY = "virtualCompany";
    private static final String KEY_VIRTUAL_JOB_TITLE = "virtualJobTitle";
    /**
     * Stored inside a Photo data row as the picked image's URI string. doSave copies that image
     * into the raw contact's display photo and removes the key before the row is inserted.
     */
    private static final String KEY_VIRTUAL_CONTACT_PHOTO = "virtualContactPhoto";

    /**
     * Set in onCreate to a scaled 64; the longest side allowed for the thumbnail bytes stored in
     * Photo.PHOTO.
     */
    public int MAX_PHOTO_SIZE;

    // prefs
    Prefs mPrefs;

    // Optional fields that can be revealed from the add field menu
    BaseEditorAdapter.FieldInfo mPhotoField, mOrgCompanyField, mOrgJobTitleField;
    /**
     * Kept as fields so doAddField can switch them from TYPE_INVISIBLE to a visible type. Each
     * separator follows the visibility of the field it closes.
     */
    BaseEditorAdapter.FieldInfo mEventsSeparatorField, mURLsSeparatorField;
    BaseEditorAdapter.FieldInfo mEventsField, mURLsField;

    /**
     * Set in onCreate to a scaled 32; the size of the colour badge drawn for each account in the
     * account chooser.
     */
    int mIconSize;

    /**
     * Filled once in onCreate. Its order defines the row indices of the account dialog, so a
     * chosen index maps straight back to an entry here.
     */
    ArrayList<ModelContactAccount> mAccounts;

    /**
     * Copies the bytes behind inputUri into outputUri, opened in "rw" mode, in 16 KB chunks.
     * Returns true only when the whole copy ends without an IOException; the failure is logged and
     * false is returned. Both streams are closed in every case.
     */
    public static boolean savePhotoFromUriToUri(Context context, Uri inputUri, Uri outputUri,
            boolean deleteSourceAfterCopy) {
        FileOutputStream outputStream = null;
        InputStream inputStream = null;
        boolean isSuccess = false;

        try {
            outputStream = context.getContentResolver()
                    .openAssetFileDescriptor(outputUri, "rw")
                    .createOutputStream();
            inputStream = context.getContentResolver().openInputStream(inputUri);

            int numRead = 0;
            byte[] buf = new byte[16 * 1024];
            int totalWritten = 0;
            // read returns -1 at end of stream, which ends the loop; each chunk is written with
            // its real length, so a short final read writes no stale bytes from the buffer.
            while ((numRead = inputStream.read(buf)) > 0) {
                outputStream.write(buf, 0, numRead);
                totalWritten += numRead;
            }
            GardaZaLog.logVerbose("PIA3", "Wrote " + totalWritten + " bytes for photo "
                    + inputUri.toString());
            isSuccess = true;
        } catch (IOException e) {
            GardaZaLog.logError("PIA3", "Failed to write photo: " + inputUri.toString()
                    + " because: " + e);
        } finally {
            closeQuietly(inputStream);
            closeQuietly(outputStream);

            // This sits in the finally block, so with the flag set the source is deleted even when
            // the copy failed.
            if (deleteSourceAfterCopy) {
                // Optionally remove the source once copied
                context.getContentResolver().delete(inputUri, null, null);
            }
        }
        return isSuccess;
    }

    /**
     * Null is ignored and an IOException from close is swallowed, so cleanup inside a finally
     * block cannot replace the caller's result with an exception.
     */
    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            // ignored
        }
    }

    /**
     * Builds the label shown for an account in the field and the chooser. For a type label "Mail"
     * and account name "home" it returns "Mail (home)". When either part is empty, or both are
     * equal, only the type label is returned.
     */
    private static String getDisplayAccountName(ModelContactAccount account) {
        final String accountTypeLabel = account.mAccountType.mText.toString();
        final String accountName = account.mAccountName;

        String displayAccountName = accountTypeLabel;
        if (!TextUtils.isEmpty(accountTypeLabel) && !TextUtils.isEmpty(accountName)
                && !accountTypeLabel.equals(accountName)) {
            displayAccountName = accountTypeLabel + " (" + accountName + ")";
        }
        return displayAccountName;
    }

    /**
     * Sets DISPLAY_NAME to the raw text and overwrites the five structured parts with what
     * NameParser extracts from it. Any parts already in result are replaced by the parser's
     * values.
     */
    private static void parseName(String name, ContentValues result) {
        result.put(StructuredName.DISPLAY_NAME, name);

        NameParser pn = new NameParser();
        pn.parse(name);
        result.put(StructuredName.FAMILY_NAME, pn.getNameLast());
        result.put(StructuredName.GIVEN_NAME, pn.getNameFirst());
        result.put(StructuredName.MIDDLE_NAME, pn.getNameMiddle());
        result.put(StructuredName.SUFFIX, pn.getNameSuffix());
        result.put(StructuredName.PREFIX, pn.getNameTitle());
    }

    /**
     * Rebuilds a display string from the structured parts in the order prefix, given, middle,
     * family, suffix. It skips empty or missing parts and joins the rest with single spaces, e.g.
     * prefix "Dr", given "Ann", family "Lee" gives "Dr Ann Lee". If every part is empty it returns
     * "".
     */
    private static String assembleName(ContentValues data) {
        StringBuffer buff = new StringBuffer();
        String[] names = new String[] {
                StructuredName.PREFIX, StructuredName.GIVEN_NAME, StructuredName.MIDDLE_NAME,
                StructuredName.FAMILY_NAME, StructuredName.SUFFIX
        };
        for (String name : names) {
            if (!TextUtils.isEmpty(data.getAsString(name))) {
                if (buff.length() != 0) {
                    buff.append(" ");
                }
                buff.append(data.getAsString(name));
            }
        }
        return buff.toString();
    }

    /**
     * Builds the ordered field list in its constructor; the order of mFields is the order shown.
     * It holds the groups field so groups can be edited through their own action.
     */
    class ContactEditorAdapter extends BaseEditorAdapter {

        FieldInfo mGroupsField;

        public ContactEditorAdapter(ParcelableEntity entity) {
            super(ContactEditorActivity.this, entity);

            // Without READ_CONTACTS, vals stays null and the data rows are not read here. The
            // data-based fields below are then treated as having no existing rows.
            ArrayList<ContentValues> vals = null;
            if (BaseActivity.hasPermission(mParent, new String[] {
                Manifest.permission.READ_CONTACTS
            })) {
                // No exceptions, we have permissions to access
                vals = entity.getSubValues(Data.CONTENT_URI);
            }

            ArrayList<ContentValues> nameValues = PIContactsContractUtils.filterAllData(vals,
                    StructuredName.CONTENT_ITEM_TYPE);
            // The editable name text starts as the display name of the first StructuredName row.
            // Both modified flags are reset to 0, so doSave leaves the name rows as loaded unless
            // the user edits them.
            if (nameValues.size() != 0) {
                ContentValues cv = nameValues.get(0);
                entity.getEntityValues().put(KEY_VIRTUAL_NAME, cv.getAsString(StructuredName.DISPLAY_NAME));
            }
            entity.getEntityValues().put(KEY_VIRTUAL_STRUCTURED_NAME_MODIFIED, 0);
            entity.getEntityValues().put(KEY_VIRTUAL_NAME_MODIFIED, 0);

            // The first field is the account selector; its text and colour come from
            // ContactAccountInitializer, not from a stored value.
            FieldInfo fi = new FieldInfo(getString(R.string.label_account),
                    KEY_VIRTUAL_ACCOUNT, FieldInfo.TYPE_BUTTON);
            fi.setCustomInitializer(new ContactAccountInitializer());
            mFields.add(fi);

            // The name field is an edit box whose right-hand disclosure button opens the
            // structured name editor. Typing and using that editor set different flags, which
            // doSave reads to decide how the name row is rebuilt.
            fi = new FieldInfo(getString(R.string.label_name), KEY_VIRTUAL_NAME, FieldInfo.TYPE_EDIT);
            fi.setCustomInitializer(new TitleStarredInitializer(Contacts.STARRED) {

                @Override
                public void init(Object view, final FieldInfo info) {
                    super.init(view, info);
                    final EditFieldView v = (EditFieldView) view;
                    v.mRightButton.setVisibility(View.VISIBLE);
                    v.mRightButton.setImageDrawable(Utils.getColoredIcon(v.getContext(),
                            R.drawable.icon_disclosure, 5));
                    v.mRightButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View button) {
                            ArrayList<ContentValues> vals = null;
                            if (BaseActivity.hasPermission(ContactEditorAdapter.this.mParent, new String[] {
                                Manifest.permission.READ_CONTACTS
                            })) {
                                // No exceptions, we have permissions to access
                                vals = ContactEditorAdapter.this.getEntity().getSubValues(Data.CONTENT_URI);
                            }

                            ArrayList<ContentValues> nameValues = PIContactsContractUtils.filterAllData(vals,
                                    StructuredName.CONTENT_ITEM_TYPE);
                            ContentValues current;
                            if (nameValues.size() > 0) {
                                current = nameValues.get(0);
                            } else {
                                current = new ContentValues();
                            }
                            // Makes sure the row passed to the name editor carries the
                            // StructuredName mimetype, including the empty row created when the
                            // contact has no name yet.
                            current.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);

                            Intent intent = new Intent(ContactEditorActivity.this,
                                    ContactNameEditorActivity.class);
                            // The editor receives the current name row as "model", with the name
                            // key as "cookie"; the result comes back under request code 202.
                            intent.putExtra("model", new ParcelableEntity(current));
                            intent.putExtra("cookie", KEY_VIRTUAL_NAME);
                            startActivityForResult(intent, 202);
                        }
                    });
                    v.mEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                }

                // Any typed change marks the name as modified, so doSave parses the typed text
                // into structured parts.
                @Override
                public void onValueChange() {
                    super.onValueChange();
                    ContactEditorAdapter.this.getEntity().getEntityValues().put(KEY_VIRTUAL_NAME_MODIFIED, 1);
                }

                // Replaces every StructuredName row with the one returned by the name editor. It
                // sets the structured flag and shows the parts joined by assembleName in the edit
                // box.
                @Override
                public void onActivityResult(ParcelableEntity entity, FieldInfo info, Bundle data,
                        Uri photoUri) {
                    ParcelableEntity newModel = data.getParcelable("model");
                    // Iterates backwards so removing a row does not shift the indices still to be
                    // visited.
                    for (int i = entity.getSubValues().size() - 1; i >= 0; i--) {
                        Entity.NamedContentValues ncv = entity.getSubValues().get(i);
                        if (ncv.uri.equals(Data.CONTENT_URI)) {
                            if (ncv.values.getAsString(Data.MIMETYPE).equals(
                                    StructuredName.CONTENT_ITEM_TYPE)) {
                                entity.getSubValues().remove(i);
                            }
                        }
                    }
                    entity.addSubValue(Data.CONTENT_URI, newModel.getEntityValues());
                    entity.getEntityValues().put(KEY_VIRTUAL_STRUCTURED_NAME_MODIFIED, 1);
                    // For example, returned parts given "Ann" and family "Lee" set the virtual
                    // name to "Ann Lee". doSave then writes that text as DISPLAY_NAME while
                    // keeping the returned parts.
                    entity.getEntityValues().put(KEY_VIRTUAL_NAME,
                            assembleName(newModel.getEntityValues()));
                    mAdapter.notifyDataSetChanged();
                }

            });
            mFields.add(fi);

            // These flags decide whether each optional section starts visible. A contact with no
            // photo, organization, URL or event rows hides that section until the user adds it
            // from the menu.
            boolean hasPhoto = PIContactsContractUtils.filterAllData(vals, Photo.CONTENT_ITEM_TYPE).size() != 0;
            boolean hasOrg = false;
            boolean hasURLs = false;
            boolean hasEvents = false;

            // Organization is detected from the virtual keys that onCreate copied from the first
            // Organization row, not from vals. Either a company or a job title alone reveals both
            // edit fields.
            String company = entity.getEntityValues().getAsString(KEY_VIRTUAL_COMPANY);
            if (!TextUtils.isEmpty(company)) {
                hasOrg = true;
            }

            String jobTitle = entity.getEntityValues().getAsString(KEY_VIRTUAL_JOB_TITLE);
            if (!TextUtils.isEmpty(jobTitle)) {
                hasOrg = true;
            }

            if (PIContactsContractUtils.filterAllData(vals, Website.CONTENT_ITEM_TYPE).size() != 0) {
                hasURLs = true;
            }

            if (PIContactsContractUtils.filterAllData(vals, Event.CONTENT_ITEM_TYPE).size() != 0) {
                hasEvents = true;
            }

            // Photo, organization, URL and event fields start as TYPE_INVISIBLE when the contact has no
            // such data. doAddField changes TYPE_INVISIBLE to a visible type.
            mPhotoField = new FieldInfo(getString(R.string.label_photo), Photo.CONTENT_ITEM_TYPE, hasPhoto ? FieldInfo.TYPE_BUTTON
                    : FieldInfo.TYPE_INVISIBLE,
                    new PhotoInitializer());
            mFields.add(mPhotoField);

            mOrgCompanyField = new FieldInfo(getString(R.string.label_company), KEY_VIRTUAL_COMPANY, hasOrg ? FieldInfo.TYPE_EDIT
                    : FieldInfo.TYPE_INVISIBLE);
            mFields.add(mOrgCompanyField);
            mOrgJobTitleField = new FieldInfo(getString(R.string.label_job_title), KEY_VIRTUAL_JOB_TITLE,
                    hasOrg ? FieldInfo.TYPE_EDIT : FieldInfo.TYPE_INVISIBLE);
            mFields.add(mOrgJobTitleField);

            // Phones, e-mails and addresses each sit behind a separator and are shown for every
            // contact, with or without existing rows.
            mFields.add(new FieldInfo(null, null, FieldInfo.TYPE_SEPARATOR));
            mFields.add(new FieldInfo(getString(R.string.label_phones), Phone.CONTENT_ITEM_TYPE, FieldInfo.TYPE_BUTTON,
                    new DataInitializer()));

            mFields.add(new FieldInfo(null, null, FieldInfo.TYPE_SEPARATOR));
            mFields.add(new FieldInfo(getString(R.string.label_emails), Email.CONTENT_ITEM_TYPE, FieldInfo.TYPE_BUTTON,
                    new DataInitializer()));

            mFields.add(new FieldInfo(null, null, FieldInfo.TYPE_SEPARATOR));
            mFields.add(new FieldInfo(getString(R.string.label_address), StructuredPostal.CONTENT_ITEM_TYPE, FieldInfo.TYPE_BUTTON,
                    new DataInitializer()));

            mFields.add(new FieldInfo(null, null, FieldInfo.TYPE_SEPARATOR));
            mURLsField = new FieldInfo(getString(R.string.label_urls), Website.CONTENT_ITEM_TYPE, hasURLs ? FieldInfo.TYPE_BUTTON
                    : FieldInfo.TYPE_INVISIBLE, new DataInitializer());
            mFields.add(mURLsField);
            // The URL separator shares the URL field's visibility, so a hidden section leaves no
            // extra separator.
            mURLsSeparatorField = new FieldInfo(null, null, hasURLs ? FieldInfo.TYPE_SEPARATOR : FieldInfo.TYPE_INVISIBLE);
            mFields.add(mURLsSeparatorField);

            mEventsField = new FieldInfo(getString(R.string.label_events), Event.CONTENT_ITEM_TYPE, hasEvents ? FieldInfo.TYPE_BUTTON
                    : FieldInfo.TYPE_INVISIBLE, new DataInitializer());
            mFields.add(mEventsField);
            mEventsSeparatorField = new FieldInfo(null, null, hasEvents ? FieldInfo.TYPE_SEPARATOR : FieldInfo.TYPE_INVISIBLE);
            mFields.add(mEventsSeparatorField);

            // Groups come after the optional sections; the note field, filled from
            // KEY_VIRTUAL_NOTE, closes the list.
            addGroups();
            addSeparator();

            fi = new FieldInfo(getString(R.string.label_note), KEY_VIRTUAL_NOTE, FieldInfo.TYPE_BUTTON);
            fi.setCustomInitializer(new NoteInitializer());
            mFields.add(fi);
        }

        /**
         * The groups field reuses DataInitializer for rendering, but its click opens the group
         * editor from ActionContact instead of ContactDataEditActivity. It never receives a result
         * through onActivityResult.
         */
        private void addGroups() {
            mGroupsField = new FieldInfo(getString(R.string.label_groups), GroupMembership.CONTENT_ITEM_TYPE,
                    FieldInfo.TYPE_BUTTON, new DataInitializer() {

                        @Override
                        public void onClick(Object view) {
                            final ButtonFieldView v = (ButtonFieldView) view;
                            ActionContact.editGroups(ContactEditorActivity.this, getEntity(),
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            // The group editor changes the entity's membership
                                            // rows, so both caches are cleared before redrawing.
                                            // Otherwise refreshButton would show the old list.
                                            mData = null;
                                            mFormattedData = null;
                                            refreshButton(v);
                                        }
                                    });
                        }

                    });
            mFields.add(mGroupsField);
        }

        /**
         * Shows the contact's account with its configured colour, and lets the user switch account
         * or store it as the default for new contacts.
         */
        public class ContactAccountInitializer implements CustomInitializer {

            @Override
            public void init(Object view, FieldInfo info) {
                final ButtonFieldView v = (ButtonFieldView) view;

                // Name
                final String accountName = v.getModel().getAsString(
                        RawContacts.ACCOUNT_NAME);
                final String accountType = v.getModel().getAsString(
                        RawContacts.ACCOUNT_TYPE);

                // Finding account
                ModelContactAccount account = ModelContactAccount.find(mAccounts, accountName,
                        accountType);
                // When the model's account is not among the loaded accounts, the value text is
                // left unchanged.
                if (account != null) {
                    v.mValue.setText(getDisplayAccountName(account));
                }

                // color
                int color = AccountColorPrefs.getInstance(ContactEditorActivity.this).getColor(accountName,
                        accountType);
                // A colour of 0 counts as no custom colour, so the default look stays. Otherwise
                // the field takes the account colour with contrasting text, and the value's
                // compound drawables are cleared.
                if (color != 0) {
                    v.setBackgroundColor(color);

                    color = Utils.getContrastColor(color);
                    v.mLabel.setTextColor(color);
                    v.mValue.setTextColor(color);

                    v.mValue.setCompoundDrawables(null, null, null, null);
                }
            }

            @Override
            public void onValueChange() {
                // Nothing
            }

            /**
             * Builds parallel label and icon arrays from mAccounts, so a dialog row index equals
             * an index in mAccounts. The current account is highlighted, and the choice is written
             * into the entity values.
             */
            @Override
            public void onClick(Object view) {
                final CharSequence[] items = new CharSequence[mAccounts.size()];
                final Drawable[] icons = new Drawable[mAccounts.size()];
                final ContentValues entityValues = getEntity().getEntityValues();
                final String currentAccount = entityValues.getAsString(RawContacts.ACCOUNT_NAME);
                final String currentAccountType = entityValues.getAsString(RawContacts.ACCOUNT_TYPE);
                final Context ctx = ContactEditorActivity.this;

                // Stays -1 when no loaded account matches the entity's name and type. The loop
                // runs backwards, so with duplicate matches the lowest index is the one kept.
                int currentIndex = -1;
                for (int i = mAccounts.size() - 1; i >= 0; i--) {
                    final ModelContactAccount account = mAccounts.get(i);
                    if (account.mAccountName.equals(currentAccount)
                            && account.mAccountType.mType.equals(currentAccountType)) {
                        currentIndex = i;
                    }

                    items[i] = getDisplayAccountName(account);

                    int color = AccountColorPrefs.getInstance(ctx).getColor(account.mAccountName,
                            account.mAccountType.mType);
                    // An account with an icon gets a layered drawable, the colour badge at
                    // bottom-left plus the icon at half size in the top-right. An account without
                    // one gets only the badge.
                    Drawable icon = account.mAccountType.mIcon;
                    if (icon != null) {
                        icons[i] = new LayerDrawable(new Drawable[] {
                                new ColorBadgeDrawable(color, mIconSize).setGravity(Gravity.BOTTOM
                                        | Gravity.LEFT),
                                new TopRightBadgeDrawable(icon, mIconSize / 2, mIconSize)
                        });
                    } else {
                        icons[i] = new ColorBadgeDrawable(color, mIconSize).setGravity(Gravity.BOTTOM
                                | Gravity.LEFT);
                    }
                }

                // The highlighted row comes from setSelectedItem on the adapter; the dialog's own
                // checked-item argument below is fixed at 0.
                final SimpleIconTextAdapter adapter = new SimpleIconTextAdapter(ctx, items, icons);
                adapter.setSelectedItem(currentIndex);

                final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                builder.setInverseBackgroundForced(true);
                builder.setTitle(R.string.label_account);
                // Picking a row writes that account's name and type into the entity values and
                // closes the dialog. doSave later compares them with mInitialEntity to detect an
                // account move.
                builder.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int choice) {
                        // Do nothing if window already destroyed
                        if (isDestroyed() || isFinishing()) {
                            return;
                        }

                        final ModelContactAccount account = mAccounts.get(choice);
                        final ContentValues entityValues2 = getEntity().getEntityValues();
                        entityValues2.put(RawContacts.ACCOUNT_NAME, account.mAccountName);
                        entityValues2.put(RawContacts.ACCOUNT_TYPE, account.mAccountType.mType);
                        d.dismiss();

                        // Notifies the adapter so the account field is drawn again with the new
                        // account's text and colour.
                        notifyDataSetChanged();
                    }
                });
                configureAlert(builder);
                builder.show();
            }

            /**
             * Adds a neutral button that stores the entity's account in the preferences read by
             * onCreate for new contacts. Picking a row closes the dialog, so this stores the
             * account the entity held when the dialog opened.
             */
            protected void configureAlert(AlertDialog.Builder builder) {
                // Add default edit account
                builder.setNeutralButton(R.string.button_make_default, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        // Do nothing if window already destroyed
                        if (isDestroyed() || isFinishing()) {
                            return;
                        }

                        final String accountName = getEntity().getEntityValues().getAsString(RawContacts.ACCOUNT_NAME);
                        final String accountType = getEntity().getEntityValues().getAsString(RawContacts.ACCOUNT_TYPE);
                        mPrefs.setString("defaultContactAccountName", accountName);
                        mPrefs.setString("defaultContactAccountType", accountType);

                        // Notification
                        final ModelContactAccount account = ModelContactAccount.find(mAccounts, accountName,
                                accountType);
                        // The toast is shown only when the stored account is in mAccounts; the
                        // preference is written either way.
                        if (account != null) {
                            PopupEngine
                            .showToast(
                                    mContentView,
                                    String.format(
                                            getString(R.string.label_default_contact_account_template),
                                            getDisplayAccountName(account)),
                                    1500L);
                        }
                    }
                });
            }

            @Override
            public void onActivityResult(ParcelableEntity entity, FieldInfo info, Bundle extras,
                    Uri photoUri) {
                // Nothing happens
            }

        }

        /**
         * Renders one multi-row data kind, such as phones or e-mails, as a formatted button and
         * hands the rows to ContactDataEditActivity. mData and mFormattedData are lazy caches, and
         * null means "rebuild from the entity".
         */
        public class DataInitializer implements CustomInitializer {
            String mMimetype;
            ArrayList<ContentValues> mData;
            CharSequence mFormattedData;

            @Override
            public void init(Object view, FieldInfo info) {
                ButtonFieldView v = (ButtonFieldView) view;
                refreshButton(v);
            }

            protected void refreshButton(ButtonFieldView v) {
                // The mimetype is taken from the field key on first use and kept; for these fields
                // the key is the data kind's content item type.
                if (mMimetype == null) {
                    mMimetype = (String) v.mInfo.mKey;
                }
                if (mData == null) {
                    mData = PIContactsContractUtils.filterAllData(getEntity().getSubValues(
                            Data.CONTENT_URI), mMimetype);
                }
                if (mFormattedData == null) {
                    mFormattedData = PIContactsContractUtils
                            .formatListOfValues(ContactEditorActivity.this, mData);
                }
                if (TextUtils.isEmpty(mFormattedData)) {
                    v.mValue.setText(R.string.label_none);
                } else {
                    // Orientation 1 is applied only when there is formatted text; with no rows the
                    // button shows the "none" label instead.
                    v.setButtonOrientation(1);
                    v.mValue.setText(mFormattedData);
                }
            }

            /**
             * Sends the cached rows, the mimetype and the field key as "cookie" to the data editor
             * under request code 126.
             */
            @Override
            public void onClick(Object view) {
                final ButtonFieldView v = (ButtonFieldView) view;
                final Context ctx = v.getContext();
                final Intent i = new Intent(ctx, ContactDataEditActivity.class);
                i.putExtra("cookie", (String) v.mInfo.mKey);
                i.putParcelableArrayListExtra("data", mData);
                i.putExtra("type", mMimetype);
                ((Activity) ctx).startActivityForResult(i, 126);
            }

            @Override
            public void onValueChange() {
            }

            /**
             * Removes every entity row of this mimetype and adds the rows returned in "data", so
             * the returned list becomes the full set. An empty list deletes all rows of this kind.
             * The caches are then cleared so the button is rebuilt.
             */
            @Override
            public void onActivityResult(ParcelableEntity entity, FieldInfo info, Bundle data,
                    Uri photoUri) {
                // Iterates backwards so removals do not skip the row after each removed one.
                for (int i = entity.getSubValues().size() - 1; i >= 0; i--) {
                    Entity.NamedContentValues ncv = entity.getSubValues().get(i);
                    if (ncv.uri.equals(Data.CONTENT_URI)) {
                        if (ncv.values.getAsString(Data.MIMETYPE).equals(mMimetype)) {
                            entity.getSubValues().remove(i);
                        }
                    }
                }

                ArrayList<ContentValues> newModel = data.getParcelableArrayList("data");
                for (ContentValues v : newModel) {
                    entity.addSubValue(Data.CONTENT_URI, v);
                }

                mData = null;
                mFormattedData = null;
                ContactEditorAdapter.this.notifyDataSetChanged();
            }

        }

        /**
         * Renders the first Photo row as an inline image and handles picking, replacing or
         * deleting the photo. Like DataInitializer, it caches rows and formatted text until
         * invalidateView clears them.
         */
        public class PhotoInitializer implements CustomInitializer {
            ArrayList<ContentValues> mData;
            CharSequence mFormattedData;

            @Override
            public void init(Object view, FieldInfo info) {
                refreshButton((ButtonFieldView) view);
            }

            protected void refreshButton(ButtonFieldView v) {
                if (mData == null) {
                    mData = PIContactsContractUtils.filterAllData(getEntity().getSubValues(
                            Data.CONTENT_URI), Photo.CONTENT_ITEM_TYPE);
                }
                if (mFormattedData == null) {
                    mFormattedData = formatPhoto(v.getContext());
                }
                if (TextUtils.isEmpty(mFormattedData)) {
                    v.mValue.setText(R.string.label_none);
                } else {
                    v.setButtonOrientation(1);
                    v.mValue.setText(mFormattedData);
                }
            }

            /**
             * Returns a one-character spannable carrying the decoded bitmap as an ImageSpan. It
             * returns null when there is no photo row, the row has no bytes, or decoding fails or
             * throws, so the button then shows "none".
             */
            private CharSequence formatPhoto(Context ctx) {
                CharSequence formattedData = null;
                if (mData.size() != 0) {
                    byte[] data = mData.get(0).getAsByteArray(Photo.PHOTO);
                    if (data != null) {
                        try {
                            Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
                            if (bm != null) {
                                SpannableStringBuilder spannable = new SpannableStringBuilder();
                                spannable.append(" ");
                                spannable.setSpan(new ImageSpan(ctx, bm, ImageSpan.ALIGN_BOTTOM), 0, 1,
                                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                formattedData = spannable;
                            }
                        } catch (Exception e) {
                            // do nothing
                        }
                    }
                }
                return formattedData;
            }

            /**
             * With no displayable photo the image picker opens at once. Otherwise a dialog offers
             * deleting the photo (index 0) or picking a new one (index 1).
             */
            @Override
            public void onClick(Object view) {
                final Context ctx = ((ButtonFieldView) view).getContext();

                if (mFormattedData == null) {
                    pickPhoto(ctx);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                    builder.setTitle(R.string.label_photo);
                    final CharSequence[] items = {
                            ctx.getString(R.string.menu_delete_existing),
                            ctx.getString(R.string.menu_pick_new_one)
                    };
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int choice) {
                            // Do nothing if window already destroyed
                            if (isDestroyed() || isFinishing()) {
                                return;
                            }

                            switch (choice) {
                                case 0:
                                    deletePhoto(getEntity());
                                    invalidateView();
                                    break;
                                case 1:
                                    pickPhoto(ctx);
                                    break;
                            }

                            d.dismiss();
                        }
                    });
                    builder.show();
                }
            }

            /**
             * Starts the gallery picker with request code 750; the picked URI arrives later in
             * onActivityResult as photoUri.
             */
            private void pickPhoto(Context context) {
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                ((Activity) context).startActivityForResult(intent, 750);
            }

            /**
             * Removes every Photo row from the entity. Rows that had a stored _ID are then missing
             * from the edited entity, so doSave issues delete operations for them.
             */
            private void deletePhoto(ParcelableEntity entity) {
                for (int i = entity.getSubValues().size() - 1; i >= 0; i--) {
                    Entity.NamedContentValues ncv = entity.getSubValues().get(i);
                    if (ncv.uri.equals(Data.CONTENT_URI)) {
                        if (ncv.values.getAsString(Data.MIMETYPE).equals(Photo.CONTENT_ITEM_TYPE)) {
                            entity.getSubValues().remove(i);
                        }
                    }
                }
            }

            /**
             * Clears both caches and notifies the adapter, so the photo button is rebuilt from the
             * entity's current rows.
             */
            private void invalidateView() {
                mData = null;
                mFormattedData = null;
                ContactEditorAdapter.this.notifyDataSetChanged();
            }

            @Override
            public void onValueChange() {
            }

            /**
             * A null photoUri means the picker was cancelled, and nothing changes. Otherwise the
             * old photo rows are replaced by one new row that keeps both the picked URI and a JPEG
             * thumbnail.
             */
            @Override
            public void onActivityResult(ParcelableEntity entity, FieldInfo info, Bundle extras,
                    Uri photoUri) {
                // Check if we have actually picked a photo instead of
                // canceling the operation
                if (photoUri != null) {
                    try {
                        // The bitmap is loaded before deletePhoto runs, so a URI that cannot be
                        // read throws here and leaves the old photo in place.
                        Bitmap preImage = MediaStore.Images.Media.getBitmap(mCtx.getContentResolver(),
                                photoUri);

                        // clearing old stuff
                        deletePhoto(entity);

                        // adding the new photo
                        ContentValues cv = new ContentValues();
                        cv.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
                        cv.put(KEY_VIRTUAL_CONTACT_PHOTO, photoUri.toString());

                        // resizing
                        if (preImage.getWidth() > MAX_PHOTO_SIZE || preImage.getHeight() > MAX_PHOTO_SIZE) {
                            // Scales by the longer side so the aspect ratio is kept. For example,
                            // with MAX_PHOTO_SIZE 128, a 1000x500 image gives ratio 0.128 and
                            // becomes 128x64.
                            float ratio;
                            if (preImage.getWidth() > preImage.getHeight()) {
                                ratio = MAX_PHOTO_SIZE / (float) preImage.getWidth();
                            } else {
                                ratio = MAX_PHOTO_SIZE / (float) preImage.getHeight();
                            }
                            int width = (int) (preImage.getWidth() * ratio);
                            int height = (int) (preImage.getHeight() * ratio);
                            preImage = Utils.getResizedBitmap(preImage, width, height);
                        }

                        // The thumbnail is stored as JPEG at quality 70 in Photo.PHOTO; the full
                        // image is copied separately from the URI at save time.
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        preImage.compress(Bitmap.CompressFormat.JPEG, 70, baos);
                        cv.put(Photo.PHOTO, baos.toByteArray());
                        entity.addSubValue(Data.CONTENT_URI, cv);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Runs after a failure too, so the button reflects whatever photo rows the
                    // entity holds at that point.
                    invalidateView();
                }
            }
        }
    }

    /**
     * Builds the adapter for the entity and sets up the action bar menu. Codes 7005 (delete), 0
     * (separator) and 5010 (add field) are the ids matched in prepareMenuListener. Delete and its
     * separator appear only for a contact that is not new.
     */
    @Override
    protected void initAdapter(ParcelableEntity entity) {
        mAdapter = new ContactEditorAdapter(entity);
        initViews();

        ArrayList<Integer> nameResources = new ArrayList<Integer>();
        ArrayList<Integer> nameCodes = new ArrayList<Integer>();

        if (!isNew()) {
            // Delete
            nameResources.add(R.string.menu_delete);
            nameCodes.add(7005);

            // Separator
            nameResources.add(0);
            nameCodes.add(0);
        }

        // Add field
        nameResources.add(R.string.menu_add_field);
        nameCodes.add(5010);

        // The two lists are parallel: each label resource sits at the same index as its menu code.
        mActionBar.setMenuInt(nameResources, nameCodes);

        // Only when editing an existing contact: phones keep the keyboard hidden on entry, tablets
        // resize the window when it opens.
        if (!isNew()) {
            // Phones keep the keyboard hidden, tablets resize around it
            if (!Utils.isTablet(this)) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            } else {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
        }
    }

    /**
     * Reads sizes and accounts before any adapter exists, since the account initializer and photo
     * resizing use them. The entity and adapter are built only when there is no saved instance
     * state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPrefs = Prefs.getInstance(this);
        mIconSize = Utils.scale(this, 32);
        MAX_PHOTO_SIZE = Utils.scale(this, 64);

        mAccounts = new ArrayList<ModelContactAccount>();
        ModelContactAccount.loadAccounts(this, mAccounts);

        if (savedInstanceState == null) {
            Intent intent = getIntent();

            ParcelableEntity entity;
            if (intent.hasExtra("model")) {
                entity = intent.getParcelableExtra("model");
            } else {
                // Without a "model" extra, the raw contact is loaded by the "rowId" extra, which
                // defaults to 0 when absent.
                entity = PIContactsContractUtils.getRawContact(this, null, intent.getLongExtra("rowId", 0));
            }

            // Empty entity values mark a new contact. The stored default account is used if it is
            // still loaded; otherwise the first default account is used. With no accounts at all,
            // the user is told and the activity finishes before any adapter is built.
            if (entity.getEntityValues().size() == 0) {
                // Set default account
                String defaultName = mPrefs.getString("defaultContactAccountName");
                String defaultType = mPrefs.getString("defaultContactAccountType");

                // First make sure we have account to assign contact to
                if (!ModelContactAccount.contains(mAccounts, defaultName, defaultType)) {
                    // selecting first account of the list
                    if (mAccounts.size() == 0) {
                        // If no accounts we bail out with an error message
                        // and do not attempt to set anything
                        Utils.showOkDialog(this, R.string.title_no_contact_accounts, R.string.message_no_contact_accounts);
                        finish();
                        return;
                    }
                    ModelContactAccount defaultAccount = ModelContactAccount.getFirstDefault(mAccounts);
                    defaultName = defaultAccount.mAccountName;
                    defaultType = defaultAccount.mAccountType.mType;
                }
                entity.getEntityValues().put(RawContacts.ACCOUNT_NAME, defaultName);
                entity.getEntityValues().put(RawContacts.ACCOUNT_TYPE, defaultType);

                // A new contact starts unstarred, so doSave has a STARRED value to write.
                entity.getEntityValues().put(RawContacts.STARRED, 0);
            }

            // Only the first Note and first Organization rows feed the virtual fields. doSave
            // writes the edited values back into those same first rows.
            ArrayList<ContentValues> nameValues = PIContactsContractUtils.filterAllData(
                    entity.getSubValues(Data.CONTENT_URI), Note.CONTENT_ITEM_TYPE);
            if (nameValues != null && nameValues.size() > 0) {
                entity.getEntityValues().put(KEY_VIRTUAL_NOTE, nameValues.get(0).getAsString(Note.DATA1));
            }

            nameValues = PIContactsContractUtils.filterAllData(
                    entity.getSubValues(Data.CONTENT_URI), Organization.CONTENT_ITEM_TYPE);
            if (nameValues != null && nameValues.size() > 0) {
                entity.getEntityValues().put(KEY_VIRTUAL_COMPANY, nameValues.get(0).getAsString(Organization.COMPANY));
                entity.getEntityValues().put(KEY_VIRTUAL_JOB_TITLE, nameValues.get(0).getAsString(Organization.TITLE));
            }

            initAdapter(entity);
            // The snapshot is taken after the adapter constructor has added the virtual name and
            // flags. doSave uses it to detect an account change and photos that were removed.
            mInitialEntity = new ParcelableEntity(mAdapter.getEntity());
        }
    }

    /**
     * Returns 0 for every entity; no field is checked here.
     */
    @Override
    protected int verify(ParcelableEntity entity) {
        int errorCode = 0;

        return errorCode;
    }

    /**
     * Returns false without both contact permissions, or when the provider batch fails. The raw
     * contact row is inserted, updated or deleted outside the batch, before it runs, so those
     * writes stay in place even when the batch fails.
     */
    @Override
    protected boolean doSave(ParcelableEntity entity) {
        // Error Checking
        if (!hasPermission(new String[] {
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS
        })) {
            return false;
        }

        // Start work
        ContentValues cv = entity.getEntityValues();
        ContentResolver resolver = getContentResolver();
        // Moving a contact to another account deletes the old raw contact and clears _ID. The rest
        // of the method then creates a new raw contact and inserts every data row, photos
        // included, under the new account.
        if (cv.get(Contacts._ID) != null) {
            // check if account changed
            if (!mInitialEntity.getEntityValues().getAsString(RawContacts.ACCOUNT_NAME).equals(
                    cv.getAsString(RawContacts.ACCOUNT_NAME))
                    || !mInitialEntity.getEntityValues().getAsString(RawContacts.ACCOUNT_TYPE).equals(
                            cv.getAsString(RawContacts.ACCOUNT_TYPE))) {
                // This will both take care of contact itself and all joined data
                resolver.delete(
                        RawContacts.CONTENT_URI.buildUpon().appendPath(cv.getAsString(Contacts._ID)).build(),
                        null, null);
                cv.putNull(Contacts._ID);
            }
        }

        // Only these three columns are written to RawContacts, so the virtual keys stored in the
        // same entity values are left out.
        ContentValues account = new ContentValues();
        account.put(RawContacts.ACCOUNT_NAME, cv.getAsString(RawContacts.ACCOUNT_NAME));
        account.put(RawContacts.ACCOUNT_TYPE, cv.getAsString(RawContacts.ACCOUNT_TYPE));
        account.put(RawContacts.STARRED, cv.getAsInteger(RawContacts.STARRED));

        ArrayList<ContentValues> vals = entity.getSubValues(Data.CONTENT_URI);

        ArrayList<ContentValues> nameValues = PIContactsContractUtils.filterAllData(vals,
                StructuredName.CONTENT_ITEM_TYPE);
        // Name rules for an existing name row: the structured flag keeps the parts and sets
        // DISPLAY_NAME to the shown text; otherwise a typed change reparses the text into parts;
        // with neither flag the row is left as loaded. Without a name row, a non-empty text
        // creates one.
        boolean virtualStructuredNameModified = entity.getEntityValues().getAsInteger(
                KEY_VIRTUAL_STRUCTURED_NAME_MODIFIED) != 0;
        boolean nameModified = entity.getEntityValues().getAsInteger(KEY_VIRTUAL_NAME_MODIFIED) != 0;
        String nameModel = entity.getEntityValues().getAsString(KEY_VIRTUAL_NAME);
        ContentValues nameCv;
        if (nameValues.size() != 0) {
            nameCv = nameValues.get(0);
            if (virtualStructuredNameModified) {
                // structured parts are kept, only the display name is refreshed
                nameCv.put(StructuredName.DISPLAY_NAME, nameModel);
            } else if (nameModified) {
                parseName(nameModel, nameCv);
            }
        } else {
            if (!TextUtils.isEmpty(nameModel)) {
                nameCv = new ContentValues();
                nameCv.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
                parseName(nameModel, nameCv);
                entity.addSubValue(Data.CONTENT_URI, nameCv);
            }
        }

        // A new raw contact's id is the last path segment of the URI returned by insert; an
        // existing one keeps its id, and only its account and starred columns are updated.
        Uri contactOutputUri;
        String rawContactId = cv.getAsString(Contacts._ID);
        String savedContactId;
        if (rawContactId == null) {
            // create new contact
            contactOutputUri = resolver.insert(RawContacts.CONTENT_URI, account);
            savedContactId = contactOutputUri.getLastPathSegment();
        } else {
            // update existing contact
            contactOutputUri = RawContacts.CONTENT_URI.buildUpon().appendPath(rawContactId).build();
            resolver.update(contactOutputUri, account, null, null);
            savedContactId = rawContactId;
        }

        // Handling Note which is not multi entity
        vals = entity.getSubValues(Data.CONTENT_URI);
        // vals is read again so it includes a name row just added to the entity. The note and
        // organization rows below are added to or removed from this list, and it is what the final
        // insert loop walks.
        String cvNote = entity.getEntityValues().getAsString(KEY_VIRTUAL_NOTE);
        nameValues = PIContactsContractUtils.filterAllData(vals, Note.CONTENT_ITEM_TYPE);
        ContentValues noteCv;
        // An empty note removes the first Note row from the list. The bulk delete below removes it
        // from the provider, and it is not inserted again, so the note is erased.
        if (nameValues != null && nameValues.size() > 0) {
            if (!TextUtils.isEmpty(cvNote)) {
                noteCv = nameValues.get(0);
                noteCv.put(Note.DATA1, cvNote);
            } else {
                // We're deleting a note value so we remove the existing
                // data entry so that it's properly reflected as deletion
                vals.remove(nameValues.get(0));
            }
        } else {
            if (!TextUtils.isEmpty(cvNote)) {
                noteCv = new ContentValues();
                noteCv.put(Data.MIMETYPE, Note.CONTENT_ITEM_TYPE);
                noteCv.put(Note.DATA1, cvNote);
                vals.add(noteCv);
            }
        }

        // Organization is edited through virtual fields
        String cvCompany = entity.getEntityValues().getAsString(KEY_VIRTUAL_COMPANY);
        String cvTitle = entity.getEntityValues().getAsString(KEY_VIRTUAL_JOB_TITLE);
        // Both company and title empty removes the organization row; either one non-empty updates
        // the first row or creates a new one holding both values, empty or not.
        nameValues = PIContactsContractUtils.filterAllData(vals, Organization.CONTENT_ITEM_TYPE);
        ContentValues orgCv;
        if (nameValues != null && nameValues.size() > 0) {
            if (TextUtils.isEmpty(cvCompany) && TextUtils.isEmpty(cvTitle)) {
                // We erase everything
                vals.remove(nameValues.get(0));
            } else {
                orgCv = nameValues.get(0);
                orgCv.put(Organization.COMPANY, cvCompany);
                orgCv.put(Organization.TITLE, cvTitle);
            }
        } else {
            if (!TextUtils.isEmpty(cvCompany) || !TextUtils.isEmpty(cvTitle)) {
                orgCv = new ContentValues();
                orgCv.put(Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE);
                orgCv.put(Organization.COMPANY, cvCompany);
                orgCv.put(Organization.TITLE, cvTitle);
                vals.add(orgCv);
            }
        }

        // Handling entites
        ArrayList<ContentProviderOperation> list = new ArrayList<ContentProviderOperation>();
        // For an existing raw contact, every data row except photos is deleted and then inserted
        // again below with a fresh _ID. The delete comes first in the batch so it does not remove
        // the rows inserted after it.
        if (rawContactId != null) {
            list.add(ContentProviderOperation
                    .newDelete(Data.CONTENT_URI)
                    .withSelection(
                            RawContactsEntity.RAW_CONTACT_ID + "=" + rawContactId + " AND "
                                    + Data.MIMETYPE + "!=?", new String[] {
                                Photo.CONTENT_ITEM_TYPE
                            }).build());
        }

        // We need to check if there are any dropped photos
        // and explicitely delete them if that's the case
        ArrayList<ContentValues> modifiedPhotos = PIContactsContractUtils.filterAllData(vals,
                Photo.CONTENT_ITEM_TYPE);
        // Photos that had a stored _ID in the snapshot but are missing from the edited rows get a
        // delete by id. Photos without an _ID in the snapshot are skipped.
        ArrayList<ContentValues> initialPhotos = PIContactsContractUtils.filterAllData(mInitialEntity
                .getSubValues(Data.CONTENT_URI), Photo.CONTENT_ITEM_TYPE);
        for (ContentValues initialPhotoCv : initialPhotos) {
            Long id = initialPhotoCv.getAsLong(Photo._ID);
            if (id == null) {
                // We stop pursuing this initial photo deletion
                continue;
            }
            boolean kept = false;
            for (ContentValues mp : modifiedPhotos) {
                if (mp.get(Photo._ID) != null && mp.getAsLong(Photo._ID).longValue() == id.longValue()) {
                    kept = true;
                    break;
                }
            }
            if (!kept) {
                list.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(Data.CONTENT_URI, id)).build());
            }
        }

        // A photo picked in this session is first copied in full into the raw contact's display
        // photo, but only on API 14 or later. The URI key is removed on every API level, so it is
        // never sent as a column in the insert.
        for (ContentValues v : modifiedPhotos) {
            if (v.containsKey(KEY_VIRTUAL_CONTACT_PHOTO)) {
                if (Utils.isAPI(Build.VERSION_CODES.ICE_CREAM_SANDWICH)) { // Default contact photo URI only available since API 14
                    final Uri photoTableUri = Uri.withAppendedPath(RawContacts.CONTENT_URI, savedContactId);
                    final Uri photoUri = Uri.withAppendedPath(photoTableUri,
                            RawContacts.DisplayPhoto.CONTENT_DIRECTORY);
                    savePhotoFromUriToUri(this,
                            Uri.parse(v.getAsString(KEY_VIRTUAL_CONTACT_PHOTO)),
                            photoUri, false);
                }
                // The copy uses savedContactId, so for a new contact it targets the raw contact
                // inserted above. A failed copy is logged and does not stop the save.
                v.remove(KEY_VIRTUAL_CONTACT_PHOTO);
            }
            // Rows without an _ID are new, and a newly created raw contact needs every photo
            // inserted. Stored photos that were kept on the same raw contact stay untouched
            // because the bulk delete excludes photos.
            if (!v.containsKey(Photo._ID) || rawContactId == null) {
                // inserting the new ones
                v.put(Data.RAW_CONTACT_ID, savedContactId);
                // The _ID is dropped so the provider assigns a new one; for a moved contact the
                // old id belonged to the deleted raw contact.
                v.remove(Photo._ID);
                list.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValues(v)
                        .build());
            }
        }

        // Photos are skipped here because they were handled above. Every other row is linked to
        // the saved raw contact and inserted without its old _ID, matching the bulk delete earlier
        // in the same batch.
        for (ContentValues v : vals) {
            if (Photo.CONTENT_ITEM_TYPE.equals(v.getAsString(Data.MIMETYPE))) {
                continue;
            }
            v.put(Data.RAW_CONTACT_ID, savedContactId);
            v.remove(Data._ID);
            list.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValues(v).build());
        }

        // applyBatch runs the operations in list order: deletes first, then inserts. Any exception
        // is logged and reported as a failed save.
        try {
            resolver.applyBatch(ContactsContract.AUTHORITY, list);
        } catch (Exception e) {
            GardaZaLog.logError("PIA3", "Contact saving problem", e);
            return false;
        }

        return true;
    }

    /**
     * 5010 opens the add-field dialog. 7005 asks for confirmation and then deletes the raw contact
     * by its _ID. Without both contact permissions, the delete item does nothing.
     */
    @Override
    protected PopupEngine.MenuListener prepareMenuListener() {
        return new PopupEngine.BasicMenuListener() {
            @Override
            public void itemSelected(int itemId) {
                switch (itemId) {
                    case 5010:
                        doAddField();
                        break;
                    case 7005:
                        if (hasPermission(new String[] {
                                Manifest.permission.READ_CONTACTS,
                                Manifest.permission.WRITE_CONTACTS
                        })) {
                            Utils.showYesNoDialog(ContactEditorActivity.this,
                                    R.string.title_delete_contact, R.string.message_confirm_contact_delete,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                int which) {
                                            // Do nothing if window already destroyed
                                            if (isDestroyed() || isFinishing()) {
                                                return;
                                            }

                                            String cid = mAdapter.getEntity().getEntityValues().getAsString(Contacts._ID);
                                            getContentResolver()
                                                    .delete(
                                                            Uri.withAppendedPath(RawContacts.CONTENT_URI, cid),
                                                            null, null);

                                            // Runs after the raw contact delete so the editor
                                            // closes once the contact is gone.
                                            mOkCloseRunnable.run();
                                        }
                                    });
                        }
                        break;
                }
            }
        };
    }

    /**
     * Offers the four optional sections in a fixed order; the clicked index selects the matching
     * case below. Revealing a section only changes field types; no data row is created until the
     * user fills the field.
     */
    private void doAddField() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setInverseBackgroundForced(true);
        builder.setTitle(R.string.title_field_name);
        final int[] items = new int[] {
                R.string.label_photo,
                R.string.label_organization,
                R.string.label_urls,
                R.string.label_events_contact
        };
        builder.setItems(UtilsText.getStringArray(this, items), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // Do nothing if window already destroyed
                if (isDestroyed() || isFinishing()) {
                    return;
                }

                switch (item) {
                    case 0:
                        // Only fields still TYPE_INVISIBLE are changed, so picking an entry that is
                        // already shown has no effect.
                        if (mPhotoField.mType == BaseEditorAdapter.FieldInfo.TYPE_INVISIBLE) {
                            mPhotoField.mType = BaseEditorAdapter.FieldInfo.TYPE_BUTTON;
                        }
                        break;
                    // Organization reveals both the company and job title fields, matching how
                    // onCreate and doSave treat them as one row.
                    case 1:
                        if (mOrgCompanyField.mType == BaseEditorAdapter.FieldInfo.TYPE_INVISIBLE) {
                            mOrgCompanyField.mType = BaseEditorAdapter.FieldInfo.TYPE_EDIT;
                        }

                        if (mOrgJobTitleField.mType == BaseEditorAdapter.FieldInfo.TYPE_INVISIBLE) {
                            mOrgJobTitleField.mType = BaseEditorAdapter.FieldInfo.TYPE_EDIT;
                        }
                        break;
                    // URLs and events also reveal the separator that follows them, so the section
                    // keeps the same spacing as one loaded with data.
                    case 2:
                        if (mURLsField.mType == BaseEditorAdapter.FieldInfo.TYPE_INVISIBLE) {
                            mURLsField.mType = BaseEditorAdapter.FieldInfo.TYPE_BUTTON;
                        }

                        if (mURLsSeparatorField.mType == BaseEditorAdapter.FieldInfo.TYPE_INVISIBLE) {
                            mURLsSeparatorField.mType = BaseEditorAdapter.FieldInfo.TYPE_SEPARATOR;
                        }
                        break;
                    case 3:
                        if (mEventsField.mType == BaseEditorAdapter.FieldInfo.TYPE_INVISIBLE) {
                            mEventsField.mType = BaseEditorAdapter.FieldInfo.TYPE_BUTTON;
                        }

                        if (mEventsSeparatorField.mType == BaseEditorAdapter.FieldInfo.TYPE_INVISIBLE) {
                            mEventsSeparatorField.mType = BaseEditorAdapter.FieldInfo.TYPE_SEPARATOR;
                        }
                        break;
                }
                // Notifies even when nothing changed, so the list is redrawn with any field types
                // switched above.
                mAdapter.notifyDataSetChanged();
            }
        });
        builder.show();
    }

}
