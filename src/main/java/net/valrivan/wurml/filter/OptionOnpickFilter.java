/*
 * Accepts an option element only when it sits directly under a select element and has an onpick
 * attribute. Tag names match in any letter case; all other nodes are skipped.
 */
package net.valrivan.wurml.filter;

import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;

/**
 * Accepts option nodes
 */
public class OptionOnpickFilter implements NodeFilter{
	public short acceptNode(Node arg0) {
		short retval = NodeFilter.FILTER_SKIP;
		if (arg0.getNodeName().equalsIgnoreCase("OPTION") && arg0.getParentNode().getNodeName().equalsIgnoreCase("SELECT") && arg0.getAttributes().getNamedItem("onpick")!=null){
			retval = NodeFilter.FILTER_ACCEPT;
		}
		return retval;
	}
}
