/*
 * Iterator over ParcelableEntity rows that also supports close and reset.
 */
package com.gardaza.contract.shared;

import java.util.Iterator;

public interface ParcelableEntityIterator extends Iterator<ParcelableEntity> {
	public void close();
	public void reset();
}
