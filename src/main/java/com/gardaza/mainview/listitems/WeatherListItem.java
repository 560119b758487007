/*
 * Renders one day's weather as a list row: a description line, a temperature line and an icon
 * tinted to the row's text color. init must run before setWeather, because init scales the text
 * and icon by the size ratio and reads the unit preference into mIsF and mDegrees. setWeather then
 * uses those to choose Fahrenheit or Celsius values, building both lines in the inherited span
 * builders, and adds the current temperature in bold when the row is for today.
 */
package com.gardaza.mainview.listitems;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardaza.R;
import com.gardaza.data.model.ModelWeather;
import com.gardaza.prefs.Prefs;
import com.gardaza.shared.UtilsDate;
import com.gardaza.shared.Weather;

public class WeatherListItem extends BaseListItem {

	ModelWeather mModel;
	boolean mIsF;
	String mDegrees;

	public WeatherListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WeatherListItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void init(float textSizeRatio) {
		init(textSizeRatio, false);
	}

	public void init(float textSizeRatio, boolean isXday) {
		super.init(textSizeRatio);
		setTextSize(R.id.textTemp, textSizeRatio);
		setTextSize(R.id.textDescription, textSizeRatio, isXday);

		View image = findViewById(R.id.imageWeather);
		ViewGroup.LayoutParams p = image.getLayoutParams();
		// The icon's layout size is scaled by the same ratio as the text, and the float product is
		// truncated back to int; for example, 48 * 1.25 gives 60.
		p.width *= textSizeRatio;
		p.height *= textSizeRatio;
		image.setLayoutParams(p);

		Prefs prefs = Prefs.getInstance(getContext());
		// A weatherUnit of 0 selects Fahrenheit and any other value selects Celsius.
		mIsF = prefs.getInt("weatherUnit") == 0;
		mDegrees = " " + getContext().getString(mIsF ? R.string.label_degree_f : R.string.label_degree_c);
	}

	public void setWeather(ModelWeather model, int color, boolean aggregate) {
		mModel = model;
		int textColor = mTextColor;
		mBgColor = color;

		TextView textDesc = (TextView) findViewById(R.id.textDescription);
		// Both builders are reused on every call, so their text and spans are cleared first;
		// without this the previous row's content would remain.
		mBuilderTitle.clear();
		mBuilderTitle.clearSpans();
		//special for today
		if (mModel.mJd == UtilsDate.getTodayJulianDay()) {
			Weather.NowInfo nowInfo = Weather.getInstance(getContext()).getNowInfo();
			if (nowInfo != null) {
				mBuilderTitle.append(String.valueOf(mIsF ? nowInfo.mTempF : nowInfo.mTempC));
				mBuilderTitle.append("\u00B0 ");
				// The bold span covers only the temperature prefix appended so far, and its
				// exclusive end keeps the description appended next outside it.
				mBuilderTitle.setSpan(new StyleSpan(Typeface.BOLD), 0, mBuilderTitle.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			}
		}
		mBuilderTitle.append(mModel.mDayInfo.mDescription);
		textDesc.setText(mBuilderTitle);
		textDesc.setTextColor(textColor);

		ImageView image = (ImageView) findViewById(R.id.imageWeather);
		image.setImageResource(mModel.mDayInfo.mIconResId);
		image.setColorFilter(textColor);

		mBuilderTime.clear();
		mBuilderTime.clearSpans();
		mBuilderTime.append(String.valueOf(mIsF ? mModel.mDayInfo.mTempHighF : mModel.mDayInfo.mTempHighC));
		mBuilderTime.append("\u00B0");
		// With aggregate set, only the high shows, e.g. "72°"; otherwise the low and mDegrees
		// follow, e.g. "72°/55°" plus the unit label.
		if (!aggregate) {
			int lengthBuf = mBuilderTime.length();
			mBuilderTime.append("/");
			mBuilderTime.append(String.valueOf(mIsF ? mModel.mDayInfo.mTempLowF : mModel.mDayInfo.mTempLowC));
			mBuilderTime.append("\u00B0");
			mBuilderTime.append(mDegrees);
			mBuilderTime.setSpan(new RelativeSizeSpan(0.9f), lengthBuf, mBuilderTime.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			// ANDing with 0xA0FFFFFF keeps the RGB and caps alpha at 0xA0, so an opaque color
			// drops to about 63% opacity and the low part reads fainter.
			mBuilderTime.setSpan(new ForegroundColorSpan(textColor & 0xA0FFFFFF), lengthBuf, mBuilderTime.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		}

		TextView textTemp = (TextView) findViewById(R.id.textTemp);
		// A SpannableString copy is set so that clearing mBuilderTime on a later call does not
		// change the text already shown.
		textTemp.setText(new SpannableString(mBuilderTime));
		textTemp.setTextColor(textColor);
	}
}
