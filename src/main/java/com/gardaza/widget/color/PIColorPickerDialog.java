/*
 * Shows a dialog fragment with a grid that draws one oval swatch for each entry of an int colour
 * array, which the nested Builder fills from an array resource before the fragment is shown.
 * Tapping a swatch reports its colour with ok = true and, by default, closes the dialog. The
 * neutral button only signals that a custom picker is wanted. The negative button and any cancel
 * both report ok = false. The Builder writes straight into the fragment's fields, so it must
 * finish before the dialog is created.
 */
package com.gardaza.widget.color;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import androidx.fragment.app.DialogFragment;

import com.gardaza.R;
import com.gardaza.shared.Utils;

/**
 * A dialog with a grid of preset colours (an array resource) and a "Custom" button. The listener
 * hears the chosen colour (ok = true), a cancel (ok = false), or that the custom picker was asked
 * for.
 */
public class PIColorPickerDialog extends DialogFragment {

    public interface OnColorSelectedListener {
        void onColorSelected(boolean ok, int color);

        void onCustomColorSelected(boolean ok);
    }

    /**
     * Stays empty until setColors runs, so a dialog built without colours shows an empty grid.
     */
    int[] mColors = new int[0];
    int mColumns = 5;
    /**
     * When false, the dialog stays open after a swatch tap, so several taps can be reported in
     * turn.
     */
    boolean mDismissOnColorSelected = true;
    OnColorSelectedListener mListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener is not saved: a dialog recreated after a restart has nobody to tell.
        if (mListener == null)
            dismissAllowingStateLoss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context ctx = requireContext();
        // Swatch row height and the grid's padding and spacing, both passed through Utils.scale on
        // the context.
        final int size = Utils.scale(ctx, 44);
        final int padding = Utils.scale(ctx, 6);

        GridView grid = new GridView(ctx);
        grid.setNumColumns(mColumns);
        grid.setPadding(padding, padding, padding, padding);
        grid.setVerticalSpacing(padding);
        grid.setHorizontalSpacing(padding);
        grid.setAdapter(new BaseAdapter() {
            public int getCount() {
                return mColors.length;
            }

            public Object getItem(int position) {
                return mColors[position];
            }

            public long getItemId(int position) {
                return position;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled cells are reused, but each call builds a new oval drawable and sets the
                // height again, so a reused cell never keeps an earlier position's colour.
                View v = convertView != null ? convertView : new View(ctx);
                // Only the height is fixed; the width fills whatever column width the grid gives
                // the cell.
                v.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
                GradientDrawable swatch = new GradientDrawable();
                swatch.setShape(GradientDrawable.OVAL);
                swatch.setColor(mColors[position]);
                v.setBackgroundDrawable(swatch);
                return v;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The colour is read from the array by grid position, which is also the adapter's
                // item id.
                if (mListener != null)
                    mListener.onColorSelected(true, mColors[position]);
                if (mDismissOnColorSelected)
                    dismiss();
            }
        });

        return new AlertDialog.Builder(ctx)
                .setTitle(R.string.label_color)
                .setView(grid)
                .setNeutralButton(R.string.label_custom_color, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // This only signals the request; AlertDialog buttons close the dialog
                        // after the click, and no colour is reported from here.
                        if (mListener != null)
                            mListener.onCustomColorSelected(true);
                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The colour 0 has no meaning when ok is false.
                        if (mListener != null)
                            mListener.onColorSelected(false, 0);
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // A back press or other cancel is reported the same way as the negative button.
        if (mListener != null)
            mListener.onColorSelected(false, 0);
    }

    /**
     * Configures a single fragment instance: each setter writes to it at once, and build returns
     * that same instance every time.
     */
    public static class Builder {
        final Context mContext;
        final PIColorPickerDialog mDialog = new PIColorPickerDialog();

        public Builder(Context context) {
            mContext = context;
        }

        /** An array resource of colours. */
        public Builder setColors(int arrayRes) {
            // Each entry is read as a colour, with 0 (transparent) where an entry is not one. For
            // example, ten entries give ten swatches in two rows at five columns. The typed array
            // is recycled once read.
            TypedArray array = mContext.getResources().obtainTypedArray(arrayRes);
            mDialog.mColors = new int[array.length()];
            for (int i = 0; i < mDialog.mColors.length; i++)
                mDialog.mColors[i] = array.getColor(i, 0);
            array.recycle();
            return this;
        }

        public Builder setFixedColumnCount(int columns) {
            mDialog.mColumns = columns;
            return this;
        }

        public Builder setDismissOnColorSelected(boolean dismiss) {
            mDialog.mDismissOnColorSelected = dismiss;
            return this;
        }

        public Builder setOnColorSelectedListener(OnColorSelectedListener listener) {
            mDialog.mListener = listener;
            return this;
        }

        public PIColorPickerDialog build() {
            return mDialog;
        }
    }
}
