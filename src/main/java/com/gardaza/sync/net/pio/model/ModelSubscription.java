/*
 * Holds a subscription result, made of a success flag, an expiration time and a bill ID, either
 * parsed from a JSON reply using the keys in the nested JSON interface or built directly from
 * values, with plain getters and setters afterwards.
 */
package com.gardaza.sync.net.pio.model;

import com.gardaza.shared.GardaZaLog;
import com.gardaza.shared.json.PIJSONObject;
import com.gardaza.sync.net.pio.PIOUtils;

public class ModelSubscription
{
	private boolean success;
	private long expDate;
	private String billId;

	/**
	 * All three keys are required and read in order; an exception is logged and leaves the
	 * remaining fields at false, 0 or null.
	 */
	public ModelSubscription(PIJSONObject object)
	{
		try
		{
			success = object.getBoolean(JSON.SUCCESS);
			expDate = PIOUtils.stringToDate(object.getString(JSON.EXPIRATION));
			billId = object.getString(JSON.BILL_ID);
		}
		catch (Exception e)
		{
			GardaZaLog.logError(ModelSubscription.class.getName(), e);
		}
	}

	public ModelSubscription(boolean success, long expDate, String billId)
	{
		this.success = success;
		this.expDate = expDate;
		this.billId = billId;
	}

	/**
	 * @return the success
	 */
	public boolean isSuccess()
	{
		return success;
	}

	/**
	 * @param success
	 *            the success to set
	 */
	public void setSuccess(boolean success)
	{
		this.success = success;
	}

	/**
	 * @return the expDate
	 */
	public long getExpDate()
	{
		return expDate;
	}

	/**
	 * @param expDate
	 *            the expDate to set
	 */
	public void setExpDate(long expDate)
	{
		this.expDate = expDate;
	}

	/**
	 * @return the billId
	 */
	public String getBillId()
	{
		return billId;
	}

	/**
	 * @param billId
	 *            the billId to set
	 */
	public void setBillId(String billId)
	{
		this.billId = billId;
	}

	/**
	 * Key names read by the JSON constructor.
	 */
	interface JSON
	{
		String SUCCESS = "success";
		String EXPIRATION = "expDate";
		String BILL_ID = "billId";
	}
}
