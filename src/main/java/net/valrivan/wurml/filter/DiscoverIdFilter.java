/*
 * Node filter that accepts a node only when its id attribute equals the given string exactly;
 * every other node is skipped.
 */
package net.valrivan.wurml.filter;

import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;

public class DiscoverIdFilter implements NodeFilter {
	String id;
	public DiscoverIdFilter(String id) {
		this.id = id;
	}

	public short acceptNode(Node arg0) {
		short retval = NodeFilter.FILTER_SKIP;
		Node attr = arg0.getAttributes().getNamedItem("id");
		if (attr != null) {
			if (attr.getNodeValue().equals(id)) {
				retval = NodeFilter.FILTER_ACCEPT;
			}
		}
		return retval;
	}
}
