/*
 * Declares an empty model class with no fields or methods.
 */
package com.gardaza.sync.net.pio.model;

public class ModelPIOException {

}
