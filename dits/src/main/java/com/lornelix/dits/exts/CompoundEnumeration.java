/*
 * Yields the elements of an array of enumerations in order, skipping null and exhausted ones.
 */
package com.lornelix.dits.exts;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * The elements of several enumerations, one after the other.
 */
public class CompoundEnumeration<E> implements Enumeration<E> {

	private final Enumeration<E>[] enumerations;

	private int index = 0;

	public CompoundEnumeration(Enumeration<E>[] enumerations) {
		this.enumerations = enumerations;
	}

	@Override
	public boolean hasMoreElements() {
		// index only moves forward, so an enumeration once passed is not revisited even if it
		// gains elements later.
		while (index < enumerations.length) {
			if (enumerations[index] != null && enumerations[index].hasMoreElements()) {
				return true;
			}
			index++;
		}
		return false;
	}

	@Override
	public E nextElement() {
		// Called first so that index points at an enumeration that has an element.
		if (!hasMoreElements()) {
			throw new NoSuchElementException();
		}
		return enumerations[index].nextElement();
	}
}
