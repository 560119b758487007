/*
 * Records one recognized span of text with its kind and a payload; which payload is filled (date
 * or minutes) depends on the constructor used, and the other stays null.
 */
package com.gardaza.shared.nlp;

import java.util.Date;

public class NSTextCheckingResult {
	
	enum Type {
		MARKER,
		UNKNOWN_TIME,
		KNOWN_TIME,
		DATE_TIME,
		DATE,
		DURATION
	}
	
	public Type type;
	
	public Date date;
	public String ampm;
	public Integer minutes;
	
	public int rangeFrom;
	public int rangeTo;
	
	/**
	 * Sets minutes but leaves date null.
	 */
	public NSTextCheckingResult(Type type, Integer minutes, int rangeFrom, int rangeTo) {
		this.type = type;
		this.minutes = minutes;
		this.rangeFrom = rangeFrom;
		this.rangeTo = rangeTo;
	}
	
	/**
	 * The type is always MARKER, with date and minutes both left null.
	 */
	public NSTextCheckingResult(int rangeFrom, int rangeTo) {
		this.type = Type.MARKER;
		this.rangeFrom = rangeFrom;
		this.rangeTo = rangeTo;
	}
	
	public NSTextCheckingResult(Type type, Date date, int rangeFrom, int rangeTo) {
		this.type = type;
		this.date = date;
		this.rangeFrom = rangeFrom;
		this.rangeTo = rangeTo;
	}
}
