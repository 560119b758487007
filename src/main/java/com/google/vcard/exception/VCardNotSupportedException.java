package com.google.vcard.exception;

/**
 * Thrown when we encounter something we should not parse in a vCard.
 */
public class VCardNotSupportedException extends VCardException {

  public VCardNotSupportedException() {
  }

  public VCardNotSupportedException(String msg) {
    super(msg);
  }

}
