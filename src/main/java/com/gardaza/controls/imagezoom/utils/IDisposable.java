/*
 * Declares a single no-argument dispose method that implementers must provide.
 */
package com.gardaza.controls.imagezoom.utils;

public interface IDisposable {
  public void dispose();
}
