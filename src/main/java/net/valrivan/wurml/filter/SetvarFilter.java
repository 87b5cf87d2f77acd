/*
 * Accepts setvar elements, in any letter case, whose name attribute equals the given name exactly.
 * The name must be non-null because it is the receiver of equals.
 */
package net.valrivan.wurml.filter;

import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;

public class SetvarFilter implements NodeFilter{
	
	String name;
	public SetvarFilter(String name) {
		this.name = name;
	}
	
	public short acceptNode(Node arg0) {
		short retval = NodeFilter.FILTER_SKIP;
		if (arg0.getNodeName().equalsIgnoreCase("SETVAR")){
			Node attr = arg0.getAttributes().getNamedItem("name");
			if (attr != null){
				if (name.equals(attr.getNodeValue())){
					retval = NodeFilter.FILTER_ACCEPT;
				}
			}
		}
		return retval;
	}
}
