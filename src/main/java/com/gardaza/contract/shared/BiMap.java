/*
 * HashMap that can also look up a key by value by scanning all entries.
 */
package com.gardaza.contract.shared;

import java.util.HashMap;

public class BiMap<K,V> extends HashMap<K,V> {
		public K getKeyByValue(V value) {
			for(K k : keySet()) {
				final V val = get(k);
				if(value.equals(val)) {
					return k;
				}
			}
			return null;
		}
	}
