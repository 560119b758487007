/*
 * An abstract LinearLayout base that gives preview screens shared helpers for showing an item as a
 * column of field rows. Each row holds a title, a value text, a left image, a menu button, a
 * separator and a content container. init() must run first, because it loads theme and mScale,
 * which initField, addLocations and setupField read. Every setupField overload funnels into the
 * six-argument variant, which finds or inflates a row, fills it and wires its click listener.
 * addLocations and addAttachments build richer content and hand it to setupField,
 * setFieldValueView and setColor, while field clicks reach itemSelected.
 */
package com.gardaza.mainview.preview;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.vcard.VCardEntry;
import com.google.vcard.VCardEntryConstructor;
import com.google.vcard.VCardEntryHandler;
import com.google.vcard.VCardParser_V30;
import com.gardaza.R;
import com.gardaza.actions.ActionUtils;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.contract.provider.utils.PIContractUtils;
import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.controls.PopupEngine;
import com.gardaza.controls.activities.ImageViewActivity;
import com.gardaza.controls.activities.VCardViewerActivity;
import com.gardaza.controls.drawables.ItemIconDrawable;
import com.gardaza.controls.location.LocationConfigureActivity;
import com.gardaza.prefs.Prefs;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.shared.Utils;
import com.gardaza.shared.UtilsVCard;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import javax.annotation.Nullable;

abstract public class BasePreviewLayout extends LinearLayout implements PopupEngine.MenuListener {
    /**
     * Set in init; setupField reads it for left-icon tinting, and addLocations and
     * getSpannableFieldData read it for colors, so calling them before init fails.
     */
    ThemePrefs theme;
    /**
     * Font factor taken from applySize on the fontPreviewP preference; initField multiplies row
     * text sizes by it and init scales the starred icon bounds with it.
     */
    float mScale;
    /**
     * Starred drawable whose bounds init sets to its intrinsic size times mScale.
     */
    Drawable mStarred;

    public BasePreviewLayout(Context con) {
        super(con);
    }

    public BasePreviewLayout(Context con, AttributeSet attrs) {
        super(con, attrs);
    }

    public BasePreviewLayout(Context con, AttributeSet attrs, int defStyle) {
        super(con, attrs, defStyle);
    }


    /**
     * Initialize all resources
     */
    public void init() {
        Context con = getContext();
        Prefs prefs = Prefs.getInstance(con);
        theme = ThemePrefs.getInstance(con);

        // Must be assigned before any initField call, since initField multiplies text sizes by
        // this value.
        mScale = prefs.applySize("fontPreviewP", 1);

        mStarred = con.getResources().getDrawable(R.drawable.icon_list_starred);
        // Drawables drawn in spans or compound slots use their bounds; for example a 24 px icon at
        // scale 1.25 gets 30 by 30, and the int cast truncates any fraction.
        mStarred.setBounds(0, 0, (int) (mStarred.getIntrinsicWidth() * mScale), (int) (mStarred.getIntrinsicHeight() * mScale));
    }

    /**
     * Append calendar info to the builder
     *
     * @return Returns the color of the calendar
     */
    protected int appendCalendarInfo(ContentResolver cr, SpannableStringBuilder out, long calendarId) {
        // Stays 0, a fully transparent color, when the cursor is null or no calendar row matches.
        int color = 0;

        String[] cols = new String[]{"calendar_displayName", "calendar_color", "owner_account"};
        // The selection is built from a long, so only digits go into the id clause.
        Cursor calCursor = cr.query(PIContract.PICalendars.CONTENT_URI, cols, "_id=" + calendarId, null, null);
        if (calCursor != null) {
            if (calCursor.moveToFirst()) {
                // A newline is added only when the builder already has text, so the first line has
                // no leading break.
                if (out.length() != 0) {
                    out.append("\n");
                }
                // ORing in 0xff000000 forces full alpha; for example a stored 0x3366cc becomes the
                // opaque 0xff3366cc.
                color = calCursor.getInt(1) | 0xff000000;
                out.append(calCursor.getString(0));
                // The owner is appended in parentheses only when it is non-empty, giving "Work
                // (owner)" or just "Work".
                String owner = calCursor.getString(2);
                if (!TextUtils.isEmpty(owner)) {
                    out.append(" (");
                    out.append(owner);
                    out.append(")");
                }
            }
            // Closed inside the null check, on both the found and the not-found paths.
            calCursor.close();
        }

        return color;
    }

    protected TextView setTextSize(int id, float factor) {
        // Scales a text view that is looked up in this layout rather than in a separate row view.
        return setTextSize(this, id, factor);
    }

    protected TextView setTextSize(View v, int id, float factor) {
        TextView tv = (TextView) v.findViewById(id);
        // Multiplies the current pixel size, so repeated calls compound: 20 px with factor 1.5
        // gives 30 px, and a second call gives 45 px.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, factor * tv.getTextSize());
        return tv;
    }

    public void showMenu(View anchor, int[] labels, int[] values) {
        Context con = anchor.getContext();
        // Label 0 maps to an empty string instead of a lookup, which keeps labels aligned index
        // for index with values.
        CharSequence[] labelNames = new CharSequence[labels.length];
        for (int i = 0; i < labels.length; i++) {
            if (labels[i] == 0) {
                labelNames[i] = "";
            }
            else {
                labelNames[i] = con.getString(labels[i]);
            }
        }

        showMenu(anchor, labelNames, values);
    }

    public void showMenu(View anchor, CharSequence[] labels, int[] values) {
        // Uses this layout's context, not the anchor's; if it is not an Activity, no menu is shown
        // and nothing is reported.
        Context con = getContext();
        if (con instanceof Activity) {
            Activity a = (Activity) con;
            int[] screenPos = new int[2];
            anchor.getLocationOnScreen(screenPos);
            // The anchor's top-left screen position is the origin from which the menu opens up and
            // to the left.
            Point p = new Point(screenPos[0], screenPos[1]);
            PopupEngine.showPopupMenu(ItemPreviewContainerNew.getPopupWrapper(a), labels, values, p,
                    PopupEngine.MenuDirection.UP_LEFT, this);
        }
    }

    /**
     * Default MenuListener behavior: no submenus, nothing checkable, and dismissal is ignored.
     */
    @Override
    public void menuDismissed() {

    }

    @Override
    public int[] getSubmenuValues(int menuId) {
        return null;
    }

    @Override
    public CharSequence[] getSubmenuLabels(int menuId) {
        return null;
    }

    @Override
    public boolean hasSubmenu(int menuId) {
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

    /**
     * Empty by default; clicks on rows built by the menu-value setupField overloads deliver
     * menuValues[0] here, and the attachments row delivers 4018.
     */
    @Override
    public void itemSelected(int itemId) {
    }


    /**
     * Measures text in a throwaway TextView at size sp, wrapping at most width pixels with
     * unbounded height; topMargin pads the left, right and bottom, not the top.
     */
    public static int getHeight(Context con, CharSequence text, int size, int width, Typeface tf, int topMargin) {
        TextView tv = new TextView(con);
        tv.setPadding(topMargin, 0, topMargin, topMargin);
        tv.setTypeface(tf);
        tv.setText(text, TextView.BufferType.SPANNABLE);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        tv.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED));
        return tv.getMeasuredHeight();
    }

    public void configureToolbar(BiDirToolbar toolbar) {
        // Does nothing by default; subclasses may override
    }

    protected void addLocations(int viewId, CharSequence extra, ParcelableEntity data) {
        // The formatted result replaces extra, and an empty result hides the row.
        extra = LocationConfigureActivity.formatLocations(extra, data);
        if (!TextUtils.isEmpty(extra)) {
            Context con = getContext();
            // The leading space is the character that the icon span at index 0 to 1 draws over.
            SpannableString value = new SpannableString(" " + extra);
            Drawable icon = DrawableCompat.wrap(AppCompatResources.getDrawable(con, R.drawable.icon_location));
            DrawableCompat.setTint(icon, theme.getColor(ThemePrefs.COLOR_HEADER_ICONS));
            // The icon's side equals the measured height of one line of 12 sp text, so it matches
            // a text line.
            int size = getHeight(getContext(), "E", 12, getWidth(), Typeface.DEFAULT, 0);
            icon.setBounds(0, 0, size, size);
            ImageSpan span = new ImageSpan(icon, 0);
            value.setSpan(span, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Phone numbers and map addresses become link spans, which respond to taps through the
            // LinkMovementMethod set in setupField.
            Linkify.addLinks(value, Linkify.PHONE_NUMBERS);
            Linkify.addLinks(value, Linkify.MAP_ADDRESSES);

            findViewById(viewId).setVisibility(VISIBLE);
            // Only the first value counts: clicking the row calls itemSelected(4006).
            setupField(viewId, null, value, new int[]{R.string.menu_show_on_map}, new int[]{
                    4006, 0, 4001});
            // Tints both the title and the value text with the header icon color.
            setColor(viewId, theme.getColor(ThemePrefs.COLOR_HEADER_ICONS));
        }
        else {
            findViewById(viewId).setVisibility(GONE);
        }
    }

    /**
     * A themed text row for a contact attachment; clicking it parses the stored vCard as version
     * 3.0 into a ParcelableEntity and opens VCardViewerActivity with it under the "data" extra.
     */
    public class VCardItemView extends AppCompatTextView {
        String mVCard;

        public VCardItemView(Context con, String vcard) {
            super(con);
            mVCard = vcard;
            setGravity(Gravity.CENTER_VERTICAL);
            setBackgroundDrawable(ThemePrefs.getInstance(con).getButtonBg());
            // The size comes from applySize on fontPreviewP with argument 18, unlike init, which
            // passes 1.
            setTextSize(Prefs.getInstance(con).applySize("fontPreviewP", 18));
            ItemIconDrawable icon = new ItemIconDrawable(con);
            setCompoundDrawablesWithIntrinsicBounds(icon.setDrawable(Utils.getColoredIcon(con, R.drawable.btn_contact)),
                    null, null, null);
            setFocusable(false);

            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context con = getContext();
                    VCardParser_V30 parser = new VCardParser_V30();
                    try {
                        ParcelableEntity target = new ParcelableEntity();

                        // contact and target are the same object, so the entity filled by the
                        // handler is the one sent in the intent; if the vCard holds several
                        // entries, each one writes into that same entity.
                        final ParcelableEntity contact = target;
                        VCardEntryConstructor constructor = new VCardEntryConstructor();
                        constructor.addEntryHandler(new VCardEntryHandler() {
                            @Override
                            public void onStart() {
                            }

                            @Override
                            public void onEntryCreated(VCardEntry entry) {
                                entry.createEntity(contact);
                            }

                            @Override
                            public void onEnd() {
                            }
                        });
                        parser.addInterpreter(constructor);
                        // getBytes with no charset encodes with the platform default before
                        // parsing.
                        parser.parse(new ByteArrayInputStream(mVCard.getBytes()));

                        Intent intent = new Intent(con, VCardViewerActivity.class);
                        intent.putExtra("data", target);
                        con.startActivity(intent);
                    }
                    catch (Exception e) {
                        // Any parse or launch failure is logged and no activity opens.
                        GardaZaLog.logError("PIA3", "", e);
                    }
                }
            });
        }
    }

    protected void addAttachments(int viewId, ArrayList<ContentValues> attachments) {
        // The row is hidden first, so it stays hidden when the list is empty or no attachment
        // yields a view.
        hideField(viewId);

        if (attachments.size() == 0) {
            return;
        }
        final Context con = getContext();
        // This local theme shadows the field of the same name.
        ThemePrefs theme = ThemePrefs.getInstance(con);

        LinearLayout fileLayout = new LinearLayout(con);
        fileLayout.setOrientation(LinearLayout.VERTICAL);
        for (ContentValues info : attachments) {
            View view = null;
            // contact_id is checked before type, so a contact attachment wins whatever its type;
            // it is skipped when the vCard has no name.
            if (info.get("contact_id") != null) {
                String vcard = PIContractUtils.getContact(con, info.getAsLong("contact_id")).getEntityValues()
                        .getAsString("vcard");
                String name = UtilsVCard.getName(vcard);
                if (!TextUtils.isEmpty(name)) {
                    view = new VCardItemView(con, vcard);
                    ((VCardItemView) view).setText(name);
                }
            }
            else if (info.getAsInteger("type") == 100) {
                final String uri = info.getAsString("data_uri");
                if (!TextUtils.isEmpty(uri)) {
                    view = new Button(con);
                    view.setBackgroundDrawable(theme.getButtonBg());
                    view.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Casts the context to Activity, which the PDF action requires.
                            ActionUtils.showPdfAttachment((Activity) getContext(), uri);
                        }
                    });
                    Button button = (Button) view;
                    button.setGravity(Gravity.LEFT);
                    button.setText(R.string.label_pdf_document);
                }
            }
            else if (info.getAsInteger("type") == 1) {
                final String uri = info.getAsString("data_uri");
                if (!TextUtils.isEmpty(uri)) {
                    Bitmap bitmap = PIContractUtils.getImageByUri(con.getContentResolver(), uri);
                    // An image that cannot be loaded is skipped without a placeholder.
                    if (bitmap != null) {
                        BitmapDrawable scaledIcon;
                        // A square image is scaled to Utils.scale(con, 100) on each side;
                        // otherwise the longer side is scaled to that size, keeping the aspect
                        // ratio.
                        if (bitmap.getWidth() == bitmap.getHeight()) {
                            scaledIcon = new BitmapDrawable(con.getResources(), Bitmap.createScaledBitmap(bitmap,
                                    Utils.scale(con, 100), Utils.scale(con, 100), true));
                        }
                        else {
                            int maxSize = Math.max(bitmap.getWidth(), bitmap.getHeight());
                            // For example, if Utils.scale returns 100, a 400 by 200 image gives
                            // factor 0.25 and a 100 by 50 thumbnail.
                            float factor = ((float) Utils.scale(con, 100)) / maxSize;
                            scaledIcon = new BitmapDrawable(con.getResources(),
                                    Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * factor),
                                            (int) (bitmap.getHeight() * factor), true));
                        }

                        view = new ImageButton(con);
                        view.setBackgroundDrawable(theme.getButtonBg());
                        view.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent i = new Intent(con, ImageViewActivity.class);
                                i.putExtra("uri", uri);
                                con.startActivity(i);
                            }
                        });
                        ((ImageButton) view).setImageDrawable(scaledIcon);
                    }
                }
            }
            // Attachments that produced no view are left out.
            if (view != null) {
                fileLayout.addView(view);
            }
        }
        // The row appears only if at least one view was built; its title click sends 4018 to
        // itemSelected, and its value area is replaced by the list.
        if (fileLayout.getChildCount() > 0) {
            setupField(viewId, con.getString(R.string.label_attachments), null, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemSelected(4018);
                }
            });
            setFieldValueView(viewId, fileLayout);
        }
    }

    /**
     * Each id must name a row layout that contains the standard child ids used by initField.
     */
    protected void initFields(int[] ids) {
        for (int id : ids) {
            initField(id);
        }
    }

    protected void initField(int id) {
        initField(findViewById(id));
    }

    /**
     * Styles one row: text colors and tints from the theme, with the menu button and separator
     * hidden. Text is multiplied by mScale, so initializing the same row twice scales it twice.
     */
    protected void initField(View info) {
        ThemePrefs theme = ThemePrefs.getInstance(getContext());
        int textColor = theme.getColor(ThemePrefs.COLOR_TEXT);
        ((TextView) info.findViewById(R.id.textTitle)).setTextColor(textColor);
        ((TextView) info.findViewById(R.id.textValue)).setTextColor(textColor);
        ((ImageView) info.findViewById(R.id.imageLeft)).setColorFilter(textColor);
        ((ImageButton) info.findViewById(R.id.btnMenu)).setBackgroundDrawable(theme.getButtonBg());
        ((ImageButton) info.findViewById(R.id.btnMenu)).setColorFilter(textColor);
        ((ImageButton) info.findViewById(R.id.btnMenu)).setVisibility(GONE);
        info.findViewById(R.id.separator).setBackgroundColor(theme.getColor(ThemePrefs.COLOR_SEPARATORS));
        info.findViewById(R.id.separator).setVisibility(GONE);

        setTextSize(info, R.id.textTitle, mScale);
        setTextSize(info, R.id.textValue, mScale);
    }

    protected void hideField(int id) {
        // Hides the whole row, including its title.
        findViewById(id).setVisibility(GONE);
    }

    /**
     * Setup a field that has an edit button
     */
    protected View setupField(int viewId, String title, CharSequence value, OnClickListener listener) {
        // Uses btn_edit as the right icon, which makes the right placeholder visible, and no left
        // icon.
        return setupField(viewId, title, value, R.drawable.btn_edit, 0, listener);
    }

    /**
     * Setup a field that has an edit button
     */
    protected View setupField(int viewId, String title, CharSequence value, int leftIcon, OnClickListener listener) {
        // Same as above but with a tinted left icon in front of the value.
        return setupField(viewId, title, value, R.drawable.btn_edit, leftIcon, listener);
    }

    /**
     * Setup a field whose click selects the first menu value
     */
    protected View setupField(int viewId, String title, CharSequence value, int[] menuIcons, final int[] menuValues) {
        // Right and left icons are 0, so neither placeholder shows. A click sends menuValues[0],
        // and a null or empty array makes clicks do nothing.
        return setupField(viewId, title, value, 0, 0, new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuValues != null && menuValues.length > 0) {
                    itemSelected(menuValues[0]);
                }
            }
        });
    }

    /**
     * Setup a field whose click selects the first menu value
     */
    protected View setupField(int viewId, CharSequence title, CharSequence value, int[] menuIcons, final int[] menuValues) {
        // CharSequence-title twin of the overload above, with the same click rule.
        return setupField(viewId, title, value, 0, 0, new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuValues != null && menuValues.length > 0) {
                    itemSelected(menuValues[0]);
                }
            }
        });
    }

    /**
     * Setup a field with a left icon whose click selects the first menu value
     *
     * @param title Can be null
     */
    protected View setupField(int viewId, @Nullable String title, CharSequence value, int leftIcon, int[] menuIcons, final int[] menuValues) {
        // Adds a left icon; clicks still send only menuValues[0].
        return setupField(viewId, title, value, 0, leftIcon, new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuValues != null && menuValues.length > 0) {
                    itemSelected(menuValues[0]);
                }
            }
        });
    }

    /**
     * Setup a field with optional title, icons and click listener
     *
     * @param title     Can be null
     */
    protected View setupField(int viewId, CharSequence title, CharSequence value, int rightIcon, int leftIcon, OnClickListener listener) {
        View layout;
        // With viewId 0 a fresh row is inflated without a parent and styled by initField, so it is
        // not part of this layout until the caller adds the returned view.
        if (viewId != 0) {
            layout = findViewById(viewId);
        }
        else {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            layout = inflater.inflate(R.layout.preview_single_field, null);
            initField(layout);
        }

        // A null title hides the title view, but an empty string keeps it visible and blank; a
        // value hides only when null or empty.
        layout.findViewById(R.id.textTitle).setVisibility(title == null ? GONE : VISIBLE);
        ((TextView) layout.findViewById(R.id.textTitle)).setText(title);
        layout.findViewById(R.id.textValue).setVisibility(TextUtils.isEmpty(value) ? GONE : VISIBLE);
        ((TextView) layout.findViewById(R.id.textValue)).setText(value);
        ((TextView) layout.findViewById(R.id.textValue)).setMovementMethod(LinkMovementMethod.getInstance());

        // The left image placeholder is always reset to hidden here; setFieldIcon must be called
        // afterwards to show it.
        layout.findViewById(R.id.placeholderLeft).setVisibility(GONE);
        if (leftIcon != 0) {
            Context con = getContext();
            Drawable icon = DrawableCompat.wrap(AppCompatResources.getDrawable(con, leftIcon));
            DrawableCompat.setTint(icon, theme.getColor(ThemePrefs.COLOR_HEADER_ICONS));
            // The same one-line-of-12-sp sizing as addLocations, so left icons match location
            // icons.
            int size = getHeight(getContext(), "E", 12, getWidth(), Typeface.DEFAULT, 0);
            icon.setBounds(0, 0, size, size);
            ((TextView) layout.findViewById(R.id.textValue)).setCompoundDrawables(icon, null, null, null);
            ((TextView) layout.findViewById(R.id.textValue)).setCompoundDrawablePadding(5);
        }

        // A nonzero rightIcon shows the right placeholder, but btnMenu itself stays GONE; a
        // rightIcon of 0 clears its image.
        layout.findViewById(R.id.placeholderRight).setVisibility(rightIcon == 0 ? GONE : VISIBLE);
        layout.findViewById(R.id.btnMenu).setVisibility(GONE);
        ((ImageButton) layout.findViewById(R.id.btnMenu)).setImageResource(rightIcon);

        // The value is made clickable, so it would consume taps; the same listener is therefore
        // set on it and on the content container.
        layout.findViewById(R.id.textValue).setClickable(true);
        layout.findViewById(R.id.textValue).setFocusable(true);

        layout.findViewById(R.id.content).setOnClickListener(listener);
        layout.findViewById(R.id.textValue).setOnClickListener(listener);

        // Makes the row visible again even if hideField or initField hid it earlier.
        layout.setVisibility(VISIBLE);
        return layout;
    }

    /**
     * Builds "Name: value" with the name and ": " in bold and the value in the COLOR_ICONS color;
     * for example "Due" and "Friday" give bold over 0 to 5 and color over 5 to 11.
     */
    public SpannableStringBuilder getSpannableFieldData(Context con, int nameId, CharSequence value) {
        StyleSpan valueBold = new StyleSpan(Typeface.BOLD);
        StyleSpan spanNormal = new StyleSpan(Typeface.NORMAL);
        ForegroundColorSpan blueColor = new ForegroundColorSpan(theme.getColor(ThemePrefs.COLOR_ICONS));
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(con.getString(nameId));
        builder.append(": ");
        int colonIndex = builder.toString().length();
        builder.setSpan(valueBold, 0, colonIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        builder.append(value);
        builder.setSpan(blueColor, colonIndex, builder.toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(spanNormal, colonIndex, builder.toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }

    /**
     * Only the resource string, in bold over its full length.
     */
    public SpannableStringBuilder getBoldTitle(Context con, int nameId) {
        StyleSpan valueBold = new StyleSpan(Typeface.BOLD);
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(con.getString(nameId));
        builder.setSpan(valueBold, 0, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }

    /**
     * Shows both the left placeholder and the image; it must follow setupField, which hides the
     * placeholder.
     */
    protected void setFieldIcon(int viewId, int icon) {
        View layout = findViewById(viewId);
        layout.findViewById(R.id.placeholderLeft).setVisibility(VISIBLE);
        layout.findViewById(R.id.imageLeft).setVisibility(VISIBLE);
        ((ImageView) layout.findViewById(R.id.imageLeft)).setImageResource(icon);
    }

    /**
     * Set the color of all fields
     */
    protected void setColor(int viewId, int color) {
        View layout = findViewById(viewId);
        ((TextView) layout.findViewById(R.id.textValue)).setTextColor(color);
        ((TextView) layout.findViewById(R.id.textTitle)).setTextColor(color);
    }

    protected void setButtonIcon(int viewId, int icon) {
        // Sets the image on the row's btnMenu without changing its visibility.
        View layout = findViewById(viewId);
        ((ImageView) layout.findViewById(R.id.btnMenu)).setImageResource(icon);
    }

    /**
     * Replaces the text with a custom view: it hides the title and value, removes every child
     * after textValue in the content container, then appends fieldView, so repeated calls replace
     * rather than stack.
     */
    protected void setFieldValueView(int layoutId, View fieldView) {
        View layout = findViewById(layoutId);
        layout.findViewById(R.id.textValue).setVisibility(GONE);
        layout.findViewById(R.id.textTitle).setVisibility(GONE);
        ViewGroup contentLayout = (ViewGroup) layout.findViewById(R.id.content);
        contentLayout.setVisibility(View.VISIBLE);
        int placeholderIndex = contentLayout.indexOfChild(layout.findViewById(R.id.textValue));
        // For example, children [textValue, oldList] give index 0 and one extra view to remove; if
        // textValue is not a direct child, the index is -1 and every child is removed.
        int extraViews = contentLayout.getChildCount() - placeholderIndex - 1;
        if (extraViews > 0) {
            contentLayout.removeViews(placeholderIndex + 1, extraViews);
        }
        contentLayout.addView(fieldView);
        GardaZaLog.logError("executing", "1");
    }

}
