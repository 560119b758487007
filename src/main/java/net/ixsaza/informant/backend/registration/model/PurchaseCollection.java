package net.ixsaza.informant.backend.registration.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

import java.util.List;

/**
 * Model definition for PurchaseCollection.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the registration.
 * </p>
 */
@SuppressWarnings("javadoc")
public final class PurchaseCollection extends GenericJson {

  /**
   * The value may be {@code null}.
   */
  @Key
  private List<Purchase> items;

  /**
   * @return value or {@code null} for none
   */
  public List<Purchase> getItems() {
    // This is null, not an empty list, when the JSON has no items key, so check before iterating.
    return items;
  }

  /**
   * @param items items or {@code null} for none
   */
  public PurchaseCollection setItems(List<Purchase> items) {
    // The list is stored as given, so later changes to it show up in this collection.
    this.items = items;
    return this;
  }

  @Override
  public PurchaseCollection set(String fieldName, Object value) {
    return (PurchaseCollection) super.set(fieldName, value);
  }

  @Override
  public PurchaseCollection clone() {
    return (PurchaseCollection) super.clone();
  }

}
