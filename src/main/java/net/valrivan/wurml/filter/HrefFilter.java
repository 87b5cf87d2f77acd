package net.valrivan.wurml.filter;

import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;

/**
 * This filter works on anchor tags with href attributes, AND
 * on wml go tags
 */
public class HrefFilter implements NodeFilter{
	/**
	 * Accepts A or GO elements of any letter case, and only when they carry an href attribute.
	 */
	public short acceptNode(Node arg0) {
		short retval = NodeFilter.FILTER_SKIP;
		String nodename = arg0.getNodeName();
		if (nodename.equalsIgnoreCase("A") || nodename.equalsIgnoreCase("GO")){
			Node attr = arg0.getAttributes().getNamedItem("href");
			if (attr != null){
				retval = NodeFilter.FILTER_ACCEPT;
			}
		}
		return retval;
	}
}
