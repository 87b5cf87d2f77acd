package net.valrivan.wurml.input;

import java.util.Iterator;

/**
 * This class is used to allow non-primitive Iterators
 * fit in with modular utilities such as ItJoin
 */
public interface Iterable {
	/**
	 * Each call should return a fresh iterator, because ItJoin restarts the inner one.
	 */
	public abstract Iterator iterator();
}
