package net.ixsaza.informant.backend.registration.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.DateTime;
import com.google.api.client.util.Key;

/**
 * Model definition for Purchase.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the registration.
 * </p>
 */
@SuppressWarnings("javadoc")
public final class Purchase extends GenericJson {

  /**
   * The value may be {@code null}.
   */
  @Key
  private DateTime date;

  /**
   * The value may be {@code null}.
   */
  @Key
  private String sku;

  /**
   * @return value or {@code null} for none
   */
  public DateTime getDate() {
    // JSON keys with no matching field are kept in the GenericJson map rather than here.
    return date;
  }

  /**
   * @param date date or {@code null} for none
   */
  public Purchase setDate(DateTime date) {
    // The date is written to JSON as an RFC 3339 string, and null leaves the key out.
    this.date = date;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getSku() {
    return sku;
  }

  /**
   * @param sku sku or {@code null} for none
   */
  public Purchase setSku(String sku) {
    this.sku = sku;
    return this;
  }

  @Override
  public Purchase set(String fieldName, Object value) {
    // The names "date" and "sku" assign the typed fields. Other names go to the generic map.
    return (Purchase) super.set(fieldName, value);
  }

  @Override
  public Purchase clone() {
    return (Purchase) super.clone();
  }

}
