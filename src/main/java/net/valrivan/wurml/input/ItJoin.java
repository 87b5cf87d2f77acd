package net.valrivan.wurml.input;

import java.util.Iterator;

/**
 * A join of two Iterables I call "it", for the usage
 * of ItJoin as a mapping application which iterates over
 * cartesian products with a small set of primitive
 * elements
 */

public class ItJoin implements Iterator {
	
	public static class Pair{
		public Object first,second;
		public Pair(Object first, Object second){
			this.first = first;
			this.second = second;			
		}
	}
	
	private Iterable it1;
	private Iterator it_it;
	private Iterator it1_it;
	private Object it_o;
	private boolean started;

	private void initFields(){
		it_o = null;
		started = false;		
	}	
	
	/**
	 * Walks the cartesian product with it as the outer loop. it1 must be re-iterable, because it
	 * is restarted for each outer element.
	 */
	public ItJoin(Iterable it, Iterable it1) throws java.io.UnsupportedEncodingException{
		initFields();
		this.it1 = it1;
		it_it = it.iterator();
		it1_it = it1.iterator();		
	}

	/**
	 * O(1).
	 */
	public boolean hasNext() {
		boolean retval = false;
		if (!started){
			retval = it_it.hasNext() && it1_it.hasNext();
		}else{
			// After the first pair, more remain while the inner iterator has items or another
			// outer element exists.
			retval = it1_it.hasNext() || it_it.hasNext();
		}

		return retval;
	}

	/**
	 * Returns a <code>Pair</code>
	 */
	public Object next() {
		Object retval;
		if (!started){
			it_o = it_it.next();
			started = true;
		}
	    if (it1_it.hasNext()){
	        retval = new Pair(it_o,it1_it.next());
	    }else{
	    	// When the inner iterator is exhausted, take the next outer element and restart the
	    	// inner one from the start.
	    	it_o = it_it.next();
	    	it1_it = it1.iterator();
	        retval = new Pair(it_o,it1_it.next());
	    }
		
		return retval;
	}
	
	public void remove(){
		throw new UnsupportedOperationException(
				"this iterator does not support the remove() method");		
	}
}
