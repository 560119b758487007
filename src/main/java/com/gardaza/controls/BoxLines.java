/*
 * Draws any mix of left, top, right and bottom border lines of a box in the theme's separator
 * color. Callers choose sides with set, then call init with the box size to fill the coordinate
 * array, then draw renders it. draw only reads that array, so init must run again after set or a
 * size change.
 */
package com.gardaza.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.gardaza.prefs.ThemePrefs;

public class BoxLines {

	float[] mLines;
	Paint mLinePaint;
	int mLinesIndex;
	
    boolean mLineLeft;
    boolean mLineTop; 
    boolean mLineRight;
    boolean mLineBottom;

    public Paint getPaint() {
    	return mLinePaint;
    }
    
    public BoxLines(Context context) {
    	mLinePaint = new Paint();
    	mLinePaint.setColor(ThemePrefs.getInstance(context).getColor(ThemePrefs.COLOR_SEPARATORS));
    	mLinePaint.setStyle(Paint.Style.STROKE);
    	// A stroke width of 0 draws hairlines, one pixel wide at any scale.
    	mLinePaint.setStrokeWidth(0);
    	mLines = new float[4 * 4]; // 4 lines, 2 points each, 2 coords
    }

    public void set(boolean left, boolean top, boolean right, boolean bottom) {
    	mLineLeft = left;
    	mLineTop = top;
    	mLineRight = right;
    	mLineBottom = bottom;
    }

    public void init(int mWidth, int mHeight) {
    	int nl = 0;

    	if (mLineLeft) {
        	mLines[nl++] = 0; 			mLines[nl++] = 0;
        	mLines[nl++] = 0; 			mLines[nl++] = mHeight;
    	}
    	if (mLineTop) {
        	mLines[nl++] = 0; 			mLines[nl++] = 0;
        	mLines[nl++] = mWidth; 		mLines[nl++] = 0;
    	}
    	if (mLineRight) {
        	// Right and bottom lines sit at width - 1 and height - 1 so they fall inside the last
        	// pixel column or row.
        	mLines[nl++] = mWidth - 1; 	mLines[nl++] = 0;
        	mLines[nl++] = mWidth - 1; 	mLines[nl++] = mHeight;
    	}
    	if (mLineBottom) {
        	mLines[nl++] = 0; 			mLines[nl++] = mHeight - 1;
        	mLines[nl++] = mWidth; 		mLines[nl++] = mHeight - 1;
    	}
    	// Counts floats, four per line: left plus bottom gives 8, so drawLines draws two segments.
    	mLinesIndex = nl;
    }
    
    public void draw(Canvas canvas) {
    	if (mLinesIndex != 0)
    		canvas.drawLines(mLines, 0, mLinesIndex, mLinePaint);
    }
}
