/*
 * Pairs a day number with its weather info and uses that day number as the model's unique id.
 */
package com.gardaza.data.model;

import com.gardaza.shared.Weather;

public class ModelWeather extends BaseModel {
	public int mJd;
	public Weather.DayInfo mDayInfo;

	public ModelWeather(int jd, Weather.DayInfo mi) {
		mJd = jd;
		mDayInfo = mi;
	}

	@Override
	public String getUniqueId() {
		return String.valueOf(mJd);
	}

}
