/*
 * Holds five final values passed to the constructor (an id, a message, a type, an email and a date
 * kept as a long) and exposes each one through a getter that does nothing else.
 */
package com.gardaza.data.model;

/**
 * One row of the sync error list.
 */
public class ModelError {
	private final long mId;
	private final String mErrorMessage;
	private final String mType;
	private final String mEmail;
	private final long mDate;

	public ModelError(long id, String message, String type, String email, long date) {
		mId = id;
		mErrorMessage = message;
		mType = type;
		mEmail = email;
		mDate = date;
	}

	public long getId() {
		return mId;
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}

	public String getType() {
		return mType;
	}

	public String getEmail() {
		return mEmail;
	}

	public long getDate() {
		return mDate;
	}
}
