/*
 * Holds a user ID and an expiration time parsed from a JSON object in which both keys are
 * required.
 */
package com.gardaza.sync.net.pio.model;

import com.gardaza.shared.json.PIJSONObject;
import com.gardaza.sync.net.pio.PIOUtils;

public class ModelUser
{
	String mUID;
	long mExpirationDate;

	// getters/setters
	public String getUID()
	{
		return mUID;
	}

	public long getExpirationDate()
	{
		return mExpirationDate;
	}

	public void setExpirationDate(long expDate)
	{
		mExpirationDate = expDate;
	}

	public void setmUID(String uID)
	{
		mUID = uID;
	}

	/**
	 * Any parse failure is swallowed silently: the ID may be set while the expiration stays 0, or
	 * both stay unset.
	 */
	public ModelUser(PIJSONObject json)
	{
		try
		{
			mUID = json.getString(JSON.UID);
			mExpirationDate = PIOUtils.stringToDate(json.getString(JSON.EXPIRATION));
		}
		catch (Exception e)
		{
		}
	}

	interface JSON
	{
		String UID = "id";
		String EXPIRATION = "expirationDate";
	}
}
