/*
 * Accepts any node whose name equals the given element name in any letter case, so 'option'
 * matches OPTION; all other nodes are skipped.
 */
package net.valrivan.wurml.input;

import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;

public class ElementNameFilter implements NodeFilter{
	String name;
	
	public ElementNameFilter(String name){
		this.name = name;
	}
	
	public short acceptNode(Node arg0) {
		short retval = NodeFilter.FILTER_SKIP;
		if (arg0.getNodeName().equalsIgnoreCase(name)){
			retval = NodeFilter.FILTER_ACCEPT;
		}
		return retval;
	}	
}
