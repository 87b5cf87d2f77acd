/*
 * Holds configured input values as a map from URL prefix to a map from input name to a list of
 * strings. The settings constructor walks the DOM with nested node iterators: first url elements,
 * then input elements under each url's parent, then value elements inside each input. getValues
 * returns the list for the longest URL key that is a prefix of the requested URL.
 */
package net.valrivan.wurml.input;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.valrivan.wurml.filter.InputFilter;

import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;

/**
 * Contains the wurml-configured Input variable values
 */

public class InputContainer{
	Map urlMap;
		
	public InputContainer(){
		// Longer keys sort first, and getValues relies on this order to find the most specific
		// prefix.
		urlMap = new java.util.TreeMap(new URLComparator());
	}

	/**
	 * Construct an input container from a settings node holding
	 * url elements, each followed by the input values for that url
	 */
	public InputContainer(org.w3c.dom.Node settings){
		this();

		org.apache.xerces.dom.DocumentImpl doc = new org.apache.xerces.dom.DocumentImpl();
		org.w3c.dom.traversal.NodeIterator it1,it2,it3;
		org.w3c.dom.Node urlnode,inputnode,valuenode;
		it1 = doc.createNodeIterator(settings,(short)NodeFilter.SHOW_ELEMENT,new URLFilter());
		while ((urlnode = it1.nextNode())!=null){
			String url = urlnode.getFirstChild().getNodeValue();
			Map varmap = new HashMap();
			List urlvallist = new ArrayList();
			// Inputs are gathered from the url element's parent, so they are its siblings or
			// descendants of them.
			it2 = doc.createNodeIterator(urlnode.getParentNode(),(short)NodeFilter.SHOW_ELEMENT,new InputFilter());
			while ((inputnode = it2.nextNode())!=null){
				List vallist = new ArrayList();
				String name = inputnode.getAttributes().getNamedItem("name").getNodeValue();
				it3 = doc.createNodeIterator(inputnode,(short)NodeFilter.SHOW_ELEMENT,new ValueFilter());
				while ((valuenode = it3.nextNode())!=null){
					// A value element with no child adds an empty string.
					vallist.add(valuenode.getFirstChild() == null ? "" : valuenode.getFirstChild().getNodeValue());					
				}
				varmap.put(name,vallist);				
			}
			urlMap.put(url,varmap);
		}
	}
	
	public synchronized List getValues(String url, String name){
		List retval = null;
		Iterator it1 = urlMap.keySet().iterator();
		String current;
		while ((retval == null) && it1.hasNext()){
			current = it1.next().toString();
			if (url.startsWith(current)){
				retval = (List)((Map)urlMap.get(current)).get(name);
			}
			
		}		
		if (retval == null){
			retval = new ArrayList();
		}
		return retval;
	}

	/**
	 * this class allows the urlmap to be ordered with the
	 * most specific urls first
	 */
	static class URLComparator implements Comparator{
		public int compare(Object arg0, Object arg1) {
			int retval;
			String url1 = arg0.toString();
			String url2 = arg1.toString();
			if (url1.length() > url2.length()){
				retval = -1;
			}else if (url1.length() < url2.length()){
				retval = 1;
			}else{
				// Keys of equal length fall back to string order, so distinct keys never collide
				// in the TreeMap.
				retval = url1.compareTo(url2);
			}
			return retval;
		}	
	}

	/**
	 * finds VALUE nodes
	 */
	static class ValueFilter implements NodeFilter{
		public short acceptNode(Node arg0) {
			short retval = NodeFilter.FILTER_SKIP;
			if (arg0.getNodeName().equalsIgnoreCase("value")){
					retval = NodeFilter.FILTER_ACCEPT;
			}
			return retval;
		}	
	}
	/**
	 * finds a URL node
	 */
	static class URLFilter implements NodeFilter{
		public short acceptNode(Node arg0) {
			short retval = NodeFilter.FILTER_SKIP;
			if (arg0.getNodeName().equalsIgnoreCase("url")){
					retval = NodeFilter.FILTER_ACCEPT;
			}
			return retval;
		}	
	}

}
