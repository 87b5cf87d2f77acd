/*
 * Node filter for input elements, with the tag matched in any letter case. With no name it accepts
 * every input; otherwise it accepts only inputs whose name attribute equals that name exactly.
 */
package net.valrivan.wurml.filter;

import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;

public class InputFilter implements NodeFilter {
	private String name;
	
	public InputFilter(){
		this(null);
	}
	
	public InputFilter(String name){
		this.name = name;
	}
	
	public short acceptNode(Node arg0) {
		short retval = NodeFilter.FILTER_SKIP;
		if (arg0.getNodeName().equalsIgnoreCase("input")){
			if (name == null){
				retval = NodeFilter.FILTER_ACCEPT;
			}else{
				Node attr = arg0.getAttributes().getNamedItem("name");
				if (attr != null){
					if (name.equals(attr.getNodeValue())){
						retval = NodeFilter.FILTER_ACCEPT;						
					}
				}				
				
			}
		}
		return retval;
	}
}
