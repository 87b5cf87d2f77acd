package net.valrivan.wurml.filter;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;

/**
 * This will accept an option element only if it is 
 * a child of a select element with the given name,
 * and if it has an option value.
 */
public class OptionWithValues implements NodeFilter{
	String name;
	
	public OptionWithValues(String name){ 
		this.name = name; 
	}
	
	public short acceptNode(Node arg0) {
		NamedNodeMap attr,attr2;
		short retval = NodeFilter.FILTER_SKIP;
		if (arg0.getNodeName().equalsIgnoreCase("OPTION")){
			Node parent = arg0.getParentNode();
			if (parent.getNodeName().equalsIgnoreCase("SELECT")){
				attr = parent.getAttributes();
				attr2 = arg0.getAttributes();
				Node nam = attr.getNamedItem("name");
				if (nam != null){
					// The select name must match exactly, as in the other filters. A null name
					// never matches.
					if (nam.getNodeValue().equals(name)){
						// Options without a value attribute are skipped, so callers can read value
						// without a check.
						if (attr2.getNamedItem("value") != null){
							retval = NodeFilter.FILTER_ACCEPT;
						}
					}
				}
			}
		}
		return retval;
	}	
}
