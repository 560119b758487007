/*
 * Provides an auth-form text field whose background drawable depends on its place in a stacked
 * group: top, center or bottom. setEditType stores the type and swaps in the matching drawable.
 * The default type BOTTOM is only recorded, so no background is set until setEditType is called.
 */
package com.gardaza.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import com.gardaza.R;
import com.gardaza.prefs.ThemePrefs;

public class AuthEditText extends EditText {

    public static enum Type {
        TOP,
        BOTTOM,
        CENTER
    }

    /**
     * The constructors do not apply this default's drawable; getEditType reports BOTTOM even while
     * the original background remains.
     */
    private Type EditType = Type.BOTTOM;

    private Context context;

    public AuthEditText(Context context) {
        super(context);
        init();
    }

    public AuthEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AuthEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Cached so that setEditType can load drawables from it.
        context = getContext();
    }

    public Type getEditType() {
        return EditType;
    }

    public void setEditType(Type editType) {

        ThemePrefs.getInstance(getContext()).getColor(ThemePrefs.COLOR_BG_MAIN);
        EditType = editType;

        // Each type maps to one drawable; a null type matches no branch, so the background is left
        // unchanged while getEditType returns null.
        if (editType == Type.TOP) {
            setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.auth_edit_top_bg));
        } else if (EditType == Type.BOTTOM) {
            setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.auth_edit_bottom_bg));
        } else if (EditType == Type.CENTER) {
            setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.auth_edit_center_bg));
        }

    }

}
