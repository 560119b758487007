package com.gardaza.shared;

/**
 * A pair of values that can be changed after creation.
 */
public class MutablePair<F, S> {
	public F first;
	public S second;

	public MutablePair(F first, S second) {
		this.first = first;
		this.second = second;
	}
}
