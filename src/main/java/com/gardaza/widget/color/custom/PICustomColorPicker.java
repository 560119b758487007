/*
 * Lets the user pick any colour through a custom view that edits a hue, saturation and value
 * triple held by the fragment. Touches on the square set saturation and value, and touches on the
 * bar set hue; each touch redraws the square, both markers and a preview strip. OK converts the
 * current triple with Color.HSVToColor and hands it to the listener, while cancel reports nothing.
 * The triple starts at full red and is not saved across recreation.
 */
package com.gardaza.widget.color.custom;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.gardaza.R;
import com.gardaza.shared.Utils;

/**
 * A dialog to pick any colour: a saturation/brightness square with a hue bar at its right and
 * the chosen colour in a strip below. OK reports the colour.
 */
public class PICustomColorPicker extends DialogFragment {

    public interface CustomColorSelectListener {
        void onColorSelect(int color);
    }

    CustomColorSelectListener mListener;
    /**
     * Hue in degrees from 0 to 360, then saturation and value from 0 to 1; the view writes this
     * array and the OK button reads it.
     */
    final float[] mHsv = new float[] {0f, 1f, 1f};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Builder sets the listener only in memory, so after recreation OK would have no one
        // to report to.
        if (mListener == null)
            dismissAllowingStateLoss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context ctx = requireContext();
        return new AlertDialog.Builder(ctx)
                .setTitle(R.string.label_color)
                .setView(new HsvView(ctx))
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mListener != null)
                            mListener.onColorSelect(Color.HSVToColor(mHsv));
                    }
                })
                .setNegativeButton(R.string.button_cancel, null)
                .create();
    }

    /**
     * Draws a square of side mSquare, a gap, then a bar mBar wide, all centred horizontally one
     * gap below the top, with a preview strip mBar tall spanning both below them.
     */
    class HsvView extends View {
        final int mSquare;
        final int mBar;
        final int mGap;
        final Paint mPaint = new Paint();
        final Paint mMarker = new Paint(Paint.ANTI_ALIAS_FLAG);
        final LinearGradient mHueGradient;

        HsvView(Context ctx) {
            super(ctx);
            mSquare = Utils.scale(ctx, 200);
            mBar = Utils.scale(ctx, 30);
            mGap = Utils.scale(ctx, 12);
            mMarker.setStyle(Paint.Style.STROKE);
            mMarker.setStrokeWidth(Utils.scale(ctx, 2));
            // Seven stops from hue 360 down to 0 in 60-degree steps, so red appears at both ends.
            // The top of the bar is hue 360, which matches the touch mapping where the top edge
            // gives 360.
            int[] hues = new int[7];
            for (int i = 0; i < 7; i++)
                hues[i] = Color.HSVToColor(new float[] {360f - i * 60f, 1f, 1f});
            mHueGradient = new LinearGradient(0, 0, 0, mSquare, hues, null, Shader.TileMode.CLAMP);
            // The composed gradient needs software drawing.
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Height is fixed at three gaps plus the square and the strip; the width asks for the
            // same sum but follows the parent's measure spec.
            setMeasuredDimension(resolveSize(mGap * 3 + mSquare + mBar, widthMeasureSpec),
                    mGap * 3 + mSquare + mBar);
        }

        int left() {
            // The left edge that centres the square, gap and bar. For example, with square 200,
            // gap 12, bar 30 and a view 300 pixels wide, this gives (300 - 242) / 2 = 29.
            return (getWidth() - (mSquare + mGap + mBar)) / 2;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int x = left();
            int y = mGap;
            int hue = Color.HSVToColor(new float[] {mHsv[0], 1f, 1f});
            // Value runs from white at the top to black at the bottom, and saturation from white
            // at the left to the pure hue at the right. Multiplying the two gives the square for
            // the current hue; both gradients are rebuilt on each draw because they depend on the
            // hue and on left().
            Shader value = new LinearGradient(0, y, 0, y + mSquare, 0xffffffff, 0xff000000, Shader.TileMode.CLAMP);
            Shader sat = new LinearGradient(x, 0, x + mSquare, 0, 0xffffffff, hue, Shader.TileMode.CLAMP);
            mPaint.setShader(new ComposeShader(value, sat, PorterDuff.Mode.MULTIPLY));
            canvas.drawRect(x, y, x + mSquare, y + mSquare, mPaint);

            int barX = x + mSquare + mGap;
            canvas.save();
            // The hue gradient runs from 0 to mSquare in its own coordinates, so the canvas is
            // shifted down by the gap to line it up with the square.
            canvas.translate(0, y);
            mPaint.setShader(mHueGradient);
            canvas.drawRect(barX, 0, barX + mBar, mSquare, mPaint);
            canvas.restore();
            mPaint.setShader(null);

            // The ring is black on the brighter upper half of the square and white on the darker
            // lower half, so it stays visible.
            mMarker.setColor(mHsv[2] > 0.5f ? Color.BLACK : Color.WHITE);
            canvas.drawCircle(x + mHsv[1] * mSquare, y + (1f - mHsv[2]) * mSquare, mGap / 2f, mMarker);
            mMarker.setColor(Color.BLACK);
            // Inverse of the touch mapping: hue 360 sits at the top and 0 at the bottom, so hue
            // 180 lands halfway down.
            float hueY = y + (360f - mHsv[0]) / 360f * mSquare;
            canvas.drawLine(barX, hueY, barX + mBar, hueY, mMarker);

            mPaint.setColor(Color.HSVToColor(mHsv));
            canvas.drawRect(x, y + mSquare + mGap, barX + mBar, y + mSquare + mGap + mBar, mPaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int x = left();
            float ex = event.getX() - x;
            // Clamped to the square, so drags above or below it still give values in range.
            float ey = Math.max(0, Math.min(mSquare, event.getY() - mGap));
            // Only a press outside the horizontal span is refused; once a gesture has started,
            // moves anywhere keep updating the colour.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN && (ex < 0 || ex > mSquare + mGap + mBar))
                return false;
            // Touches right of the middle of the gap count as the bar. With square 200 and gap 12,
            // any ex above 206 sets the hue.
            if (ex > mSquare + mGap / 2f) {
                // An ey of 0 gives 360 and an ey of mSquare gives 0, both of which HSVToColor
                // treats as red.
                mHsv[0] = 360f - 360f * ey / mSquare;
            } else {
                // Clamped, so touches in the left half of the gap give full saturation.
                mHsv[1] = Math.max(0, Math.min(1f, ex / mSquare));
                mHsv[2] = 1f - ey / mSquare;
            }
            invalidate();
            return true;
        }
    }

    /**
     * Only the listener can be set, and build returns the same single instance each time.
     */
    public static class Builder {
        final PICustomColorPicker mPicker = new PICustomColorPicker();

        public Builder setCustomColorSelectListener(CustomColorSelectListener listener) {
            mPicker.mListener = listener;
            return this;
        }

        public PICustomColorPicker build() {
            return mPicker;
        }
    }
}
