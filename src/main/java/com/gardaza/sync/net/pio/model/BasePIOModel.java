/*
 * Base for synced model objects: it holds a uid, a local id and a last-updated time, reads uid and
 * lastUpdated from a PIJSONObject and writes the uid back. Static helpers convert colors, time
 * zones and sensitivity levels between device and server forms. Errors in the constructor and in
 * toJson are logged, and color parsing errors are swallowed, so none of these throw.
 */
package com.gardaza.sync.net.pio.model;

import android.graphics.Color;
import android.text.TextUtils;

import com.gardaza.shared.GardaZaLog;
import com.gardaza.shared.json.PIJSONObject;
import com.gardaza.sync.net.pio.PIOUtils;

import java.util.TimeZone;
import java.util.UUID;

public abstract class BasePIOModel {
	public static final String JSON_UID = "uid";
	public static final String JSON_LAST_UPDATED = "lastUpdated";

	public static final int SENSITIVITY_PIO_NORMAL = 0;
	public static final int SENSITIVITY_PIO_PERSONAL = 1;
	public static final int SENSITIVITY_PIO_PRIVATE = 2;
	public static final int SENSITIVITY_PIO_CONFIDENTIAL = 3;

	String mUid;
	long mLocalId;
	long mLastUpdated;

	public abstract String getLogType();

	public abstract String getLogName();

	public String getUid() {
		return mUid;
	}

	public void setUid(String uid) {
		mUid = uid;
	}

	public boolean isNew() {
		// A model without a uid (null or empty) counts as not yet synced.
		return TextUtils.isEmpty(mUid);
	}

	public long getLastUpdated() {
		return mLastUpdated;
	}

	public BasePIOModel() {
	}

	public BasePIOModel(PIJSONObject json) {
		try {
			if (json.has(JSON_UID))
				mUid = json.getString(JSON_UID);

			if (json.has(JSON_LAST_UPDATED))
				mLastUpdated = PIOUtils.stringToDate(json.getString(JSON_LAST_UPDATED));
		} catch (Exception e) {
			// Fields read before a failure keep their values; the rest stay at their defaults.
			GardaZaLog.logError("PIA3", "", e);
		}
	}

	public PIJSONObject toJson() {
		PIJSONObject json = new PIJSONObject();

		try {
			// A null uid gets a fresh random id on each call, so repeated calls on an unsynced
			// model give different uids; an empty uid is written unchanged.
			if (mUid == null) {
				// pia specific id marker
				json.put(JSON_UID, "PIA_" + UUID.randomUUID().toString());
			} else {
				json.put(JSON_UID, mUid);
			}
		} catch (Exception e) {
			GardaZaLog.logError("PIA3", "", e);
		}

		return json;
	}

	/*
	 * Common conversion utilities between pio and pia
	 */

	public static int getDeviceColor(String strColor) {
		int color = 0;

		try {
			if (strColor.equals("0")) {
				return 0;
			}

			// Any value not both brace-wrapped and dotted is read as hex after skipping its first
			// character, with alpha forced opaque: "#FF8000" becomes 0xFFFF8000. A null input
			// throws at the equals check and ends in the catch, returning 0.
			if (!strColor.contains(".") || !strColor.startsWith("{")) {
				if (TextUtils.isEmpty(strColor))
					return 0;

				int c = Integer.parseInt(strColor.substring(1), 16);
				return c | 0xFF000000;
			}

			/*
			 * Assume old pocket informant rgb..
			 */

			if (strColor.startsWith("{"))
				strColor = strColor.substring(1);

			if (strColor.endsWith("}"))
				strColor = strColor.substring(0, strColor.length() - 1);

			// Legacy "{r, g, b}" holds components from 0 to 1, so "{1.0, 0.5, 0.0}" gives (255,
			// 127, 0); fewer than three parts or bad numbers fall to the catch and return 0.
			String[] rgbs = strColor.split(",");

			float r = Float.parseFloat(rgbs[0].trim());
			float g = Float.parseFloat(rgbs[1].trim());
			float b = Float.parseFloat(rgbs[2].trim());

			return Color.argb(0xff, (int) (255 * r), (int) (255 * g), (int) (255 * b));
		} catch (Exception e) {
		}

		return color;
	}

	public static String getServerColor(int localColor) {
		if (localColor == 0)
			return "";

		// Alpha is dropped and zeros are padded: 0xFF00FF00 gives "FF00", then "#00FF00".
		String strColor = Integer.toHexString(localColor & 0x00FFFFFF).toUpperCase();
		// preceed with 0s if color value < 6 digits
		while (strColor.length() < 6) {
			strColor = "0" + strColor;
		}

		strColor = "#" + strColor;
		return strColor;
	}

	public static String tzDeviceToServer(String device) {
		// A zone equal to the device default, or null, yields an empty string; otherwise the
		// result is "offset seconds|id", with the offset taken at the current time, so it follows
		// daylight saving.
		if (device != null && (!TimeZone.getDefault().getID().equals(device))) {
			String serverTz = "";
			TimeZone timeZone = TimeZone.getTimeZone(device);
			int offset = timeZone.getOffset(System.currentTimeMillis()) / 1000;
			serverTz = Integer.toString(offset) + "|" + device;
			return serverTz;
		} else {
			return "";
		}
	}

	public static String tzServerToDevice(String server) {
		if (TextUtils.isEmpty(server))
			return TimeZone.getDefault().getID();

		// server should be in format: offset|zone id
		String[] pieces = server.split("\\|");
		if (pieces == null || pieces.length < 1)
			return TimeZone.getDefault().getID();

		for (int i = 0; i < pieces.length; i++) {
			pieces[i] = pieces[i].trim();
		}

		// The untrimmed input is returned as the zone id.
		if (pieces.length == 1)
			return server; // assume its an id

		if (pieces.length >= 2) {
			String zoneId = pieces[1];
			TimeZone z = TimeZone.getTimeZone(zoneId);
			// TimeZone.getTimeZone yields GMT for unknown ids, so a GMT result is kept only when
			// "GMT" was asked for; otherwise the id is looked up by offset.
			if (z != null && (!"GMT".equals(z.getID()) || "GMT".equals(zoneId)))
				return z.getID(); /* got the id, return it */
		}

		// Seconds become milliseconds, and the first id with that raw offset is used; a
		// non-numeric offset throws out of this method.
		int zoneOffset = Integer.parseInt(pieces[0]) * 1000;
		String[] ids = TimeZone.getAvailableIDs(zoneOffset);
		if (ids == null || ids.length < 1)
			return TimeZone.getDefault().getID(); /* couldn't find it, return default */

		return ids[0];
	}

	public static int sensitivityDeviceToServer(int localSensitivity) {
		int serverSensitivity = BasePIOModel.SENSITIVITY_PIO_NORMAL;
		// Values 1 to 3 map to the same-numbered constants, and any other value maps to normal.
		switch (localSensitivity) {
		case 1:
			serverSensitivity = BasePIOModel.SENSITIVITY_PIO_PERSONAL;
			break;
		case 2:
			serverSensitivity = BasePIOModel.SENSITIVITY_PIO_PRIVATE;
			break;
		case 3:
			serverSensitivity = BasePIOModel.SENSITIVITY_PIO_CONFIDENTIAL;
			break;
		}
		return serverSensitivity;
	}

	public static int sensitivityServerToDevice(int serverSensitivity) {
		int localSensitivity = 0;
		switch (serverSensitivity) {
		case BasePIOModel.SENSITIVITY_PIO_PERSONAL:
			localSensitivity = 1;
			break;
		case BasePIOModel.SENSITIVITY_PIO_PRIVATE:
			localSensitivity = 2;
			break;
		case BasePIOModel.SENSITIVITY_PIO_CONFIDENTIAL:
			localSensitivity = 3;
			break;
		}
		return localSensitivity;
	}
}
