package com.google.vcard.exception;

/**
 * Thrown when we encounter a BEGIN line with a vCard version we do not support
 */
public class VCardVersionException extends VCardException {

  public VCardVersionException() {
  }

  public VCardVersionException(String msg) {
    super(msg);
  }

}
