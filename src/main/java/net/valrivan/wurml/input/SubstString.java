package net.valrivan.wurml.input;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.valrivan.wurml.Logger;
import net.valrivan.wurml.WurML;
import net.valrivan.wurml.filter.InputFilter;
import net.valrivan.wurml.filter.OptionWithValues;
import net.valrivan.wurml.filter.SetvarFilter;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;

/**
 * During Wurm expansion, there are places where one must do 
 * string substitution.  This class represents a string
 * with the potential to be substituted on.  Two forms of
 * substitution are supported -- it is possible to check
 * a string for wml variables, scan the current document
 * for values, and return an iterator for all values of
 * that variable, and it is also possible to substitute
 * values in for variables in the string.
 *
 */

public class SubstString implements Iterable{
	/**
	 * MIXED scans orig for $ references. RAW keeps orig as literal text but still looks up values
	 * for it, which can set abort. VAR adds one entry naming orig without any lookup.
	 */
	public final static int MODE_MIXED = 0;
	public final static int MODE_RAW = 1;
	public final static int MODE_VAR = 2;

	/**
	 * Chosen by a :e, :u or :n suffix. ESC URL-encodes the value and UNESC URL-decodes it, both
	 * using encoding.
	 */
	public final static int VAR_ESC = 0;
	public final static int VAR_UNESC = 1;
	public final static int VAR_NO_ESC = 2;
	
	/**
	 * vars maps each variable name to its candidate values and is filled by findValues.
	 */
	protected Map vars;
	/**
	 * systemVariables is read as the last source of values and is written during iteration.
	 */
	protected Map systemVariables;	
	private URL url;
	protected List entryList;
	protected int nVars;
	protected String orig;

	private Logger logger;
	/**
	 * Set when a WML variable has no usable values. iterator() then yields nothing.
	 */
	private boolean abort;
	/**
	 * complaints is shared across instances so that each name is warned about only once.
	 */
	private List complaints;
	private String encoding;
	
	private void initFields(){
		vars = new HashMap();
		entryList = new ArrayList();
		abort = false;
	}
	
	private final void init(Logger logger, URL url, Map systemVariables, List complaints, String orig, String encoding){
		this.logger = logger;
		this.complaints = complaints;
		nVars = 0;
		this.orig = orig;
		this.systemVariables = systemVariables;
		this.url = url;
		this.encoding = encoding;
	}

	/**
	 * @param node the root of the wml document in which we are scanning for input
	 */
	public SubstString(Logger logger, URL url, Node node, Map systemVariables, String orig, List complaints, String doctype, int mode, String encoding) throws MalformedVariableException{
		initFields();
		init(logger,url,systemVariables,complaints,orig,encoding);
		if (mode == MODE_MIXED){
			String varname;
			int esc_mode;
			int preStartIndex;
			int i = 0;
			int j,k,l;
			// Each pass consumes one $ reference. i marks the start of pending literal text, and j
			// marks where the next pass resumes.
			for (;(i<orig.length()) && (i!=-1);i=j){
				j = orig.indexOf('$',i);
				if (j == -1) break;
				l = j+1;
				if (l == orig.length()) throw new MalformedVariableException("variable name missing after the final '$' in `"+orig+"'");
				// $$ is an escaped dollar: the literal up to and including the first $ is kept.
				// For example, 'a$$b' gives the entries 'a$' and 'b'.
				if (orig.charAt(l)=='$'){
					Entry entry = new Entry(orig.substring(i,l),null,VAR_NO_ESC);
					entryList.add(entry);
					j = l+1;
					continue; // skip the rest of this iteration
				}

				// Formal form: $(name) or $(name:suffix), where the suffix selects the escape
				// mode.
				if (orig.charAt(l)=='('){
					int close = orig.indexOf(')',l);
					if (close==-1) throw new MalformedVariableException("formal variable found with no terminating ')'");
					// The literal text before the reference ends just before the $.
					preStartIndex = (l==0) ? 0 : l-1;
					j = close+1;
					varname = orig.substring(l+1,close);
					k = varname.indexOf(':');
					if (k!=-1){
						if (varname.length() <= k+1) throw new MalformedVariableException("variable ends with colon (':') and has no suffix in `"+orig+"'");
						String subvar = varname.substring(k+1);
						varname = varname.substring(0,k);
						esc_mode = parseEscapeMode(subvar,orig);
					}else{
						esc_mode = VAR_NO_ESC;
					}
				}else{
					// Bare form: $name starts with a letter or underscore and continues over
					// letters, digits and underscores.
					if (orig.charAt(l)=='_'||Character.isLetter(orig.charAt(l))){
						for (k=l+1;k<orig.length();k++){
							if (orig.charAt(k)!='_' && !Character.isLetterOrDigit(orig.charAt(k))){
								break;
							}
						}					
					}else{
						throw new MalformedVariableException("variable must start with a letter or underscore ('_') in `"+orig+"'");
					}
	
					varname = orig.substring(l,k);
					/* no escape mode in this case */
					esc_mode = VAR_NO_ESC;						
	
					preStartIndex = j;
					j = k;					
				}
				// Counts distinct names: a variable holds one value at a time, so '$a-$a' with
				// the values x and y yields x-x and y-y. Values are looked up at parse time.
				if (!vars.containsKey(varname)){
					nVars++;
					findValues(node,varname,doctype);
				}
				String prev = "";
				if (preStartIndex>i){
					prev = orig.substring(i,preStartIndex);
				}
				addEntry(new Entry(prev,varname,esc_mode));
			}
			if (i<orig.length()){
				addEntry(new Entry(orig.substring(i),null,VAR_NO_ESC));
			}
			// With no references the string is its literals, so '$$' still becomes '$'.
			if (nVars == 0) this.orig = getSubst(new String[0]);
		}else if (mode == MODE_RAW){
			addEntry(new Entry(orig,null,VAR_NO_ESC));
			findValues(node,orig,doctype);
		}else{
			addEntry(new Entry("",orig,VAR_NO_ESC));
		}
	}

	private static int parseEscapeMode(String subvar, String orig) throws MalformedVariableException{
		int retval;
		if (subvar.equals("e") || subvar.equals("escape")){
			retval = VAR_ESC;
		}else if (subvar.equals("u") || subvar.equals("unesc")){
			retval = VAR_UNESC;
		}else if (subvar.equals("n") || subvar.equals("noesc")){
			retval = VAR_NO_ESC;
		}else{
			throw new MalformedVariableException("unrecognized variable suffix `"+subvar+"' found in `"+orig+"'");
		}
		return retval;
	}
	
	private void addEntry(Entry a){
		entryList.add(a);
	}	

	/**
	 * repl holds one value per variable entry, in entryList order. Passing fewer values throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public String getSubst(String[] repl){
		StringBuffer sb = new StringBuffer();
		int i = 0;
		for (Iterator it = entryList.iterator();it.hasNext();){
			Entry current = (Entry)it.next();
			sb.append(current.literal);
			if (current.var != null){
				sb.append(repl[i++]);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Only the exact doctype "wml" uses the WML search. Every other doctype reads select options
	 * only.
	 */
	private void findValues(Node node, String varname, String doctype){
		List l;
		if (doctype.equals("wml")){
			l = findValuesForWML(node,varname);
		}else{
			l = findValuesForXHTML(node,varname);
		}
		vars.put(varname,l);		
	}

	private List findValuesForXHTML(Node node, String varname){
		List retval = new ArrayList();
		org.apache.xerces.dom.DocumentImpl doc = new org.apache.xerces.dom.DocumentImpl();
		org.w3c.dom.traversal.NodeIterator it1;
		org.w3c.dom.Node node1,attr;		

		// XHTML values come only from the options of a select with this name.
		it1 = doc.createNodeIterator(node,(short)NodeFilter.SHOW_ELEMENT,new OptionWithValues(varname));
		while ((node1=it1.nextNode())!=null){
			// OptionWithValues accepts only options that have a value attribute, so attr is not
			// null here.
			attr = node1.getAttributes().getNamedItem("value");
			retval.add(attr.getNodeValue());			
		}		

		return retval;
	}
	
	/**
	 * Sources are tried in order: options of a matching select, configured values for matching
	 * inputs, setvar values, then systemVariables. Each later source is used only if the earlier
	 * ones found nothing.
	 */
	private List findValuesForWML(Node node, String varname){
		List retval = new ArrayList();
		boolean newlist=false;
		org.apache.xerces.dom.DocumentImpl doc = new org.apache.xerces.dom.DocumentImpl();
		org.w3c.dom.traversal.NodeIterator it1;
		org.w3c.dom.Node node1,attr;
		
		it1 = doc.createNodeIterator(node,(short)NodeFilter.SHOW_ELEMENT,new OptionWithValues(varname));	
		while ((node1=it1.nextNode())!=null){
			newlist = true;
			attr = node1.getAttributes().getNamedItem("value");
			retval.add(attr.getNodeValue());
		}
		if (retval.size() == 0){
			it1 = doc.createNodeIterator(node,(short)NodeFilter.SHOW_ELEMENT,new InputFilter(varname));	
			int input=0;
			Node inp1=null;
			while ((node1=it1.nextNode())!=null){
				// An input marked emptyok contributes an empty string as a candidate value.
				if (node1.getAttributes().getNamedItem("emptyok")!=null){
					retval.add("");
				}
				// Configured values are added once per matching input, so repeated inputs repeat
				// the values.
				retval.addAll(WurML.inputContainer.getValues(url.toExternalForm(),varname));
				if (!newlist && retval.size() == 0){
					// An input with no configured values aborts the whole string, and is warned
					// about once per name.
					abort = true;
					if (!complaints.contains(varname)){
						complaints.add(varname);
						StringBuffer buf = new StringBuffer();
						buf.append("in document ").append(url.toExternalForm()).append(": ");
						buf.append("no configured values to use for ");					
						buf.append("<INPUT name = '").append(varname).append("' ");
						String maxlength = null;
						String format = null;
						NamedNodeMap map = node1.getAttributes();
						Node n1;
						if ((n1=map.getNamedItem("maxlength")) != null){
							maxlength = n1.getNodeValue();
						}
						if ((n1=map.getNamedItem("format")) != null){
							format = n1.getNodeValue();
						}	
						if (format != null){
							buf.append("format='").append(format).append("' ");
						}
						if (maxlength != null){
							buf.append("maxlength='").append(maxlength).append("' ");
						}					
						buf.append('>');
						logger.warning(buf.toString());
					}
				}
				
				input++;
			}
			// Several inputs sharing one name are reported once. A name already in complaints
			// stays silent.
			if (input > 1 && !complaints.contains(varname)){
				complaints.add(varname);
				logger.warning(input + " Input nodes found with id = `"+varname+"'");
			}		
		}
		if (retval.size() == 0){
			it1 = doc.createNodeIterator(node,(short)NodeFilter.SHOW_ELEMENT,new SetvarFilter(varname));	
			while ((node1=it1.nextNode())!=null){
				// Every matching setvar must have a value attribute, otherwise this throws.
				retval.add((node1.getAttributes().getNamedItem("value").getNodeValue()));
			}
		}
		// Once aborted, systemVariables are not consulted.
		if (!abort){
			if (!newlist && retval.size() == 0){
				Object var = systemVariables.get(varname);
				if (var == null){
					if (!complaints.contains(varname)){
						complaints.add(varname);
						logger.warning("no variable found with id `"+varname+"' in document `"+url.toExternalForm()+"'");
					}
					abort = true;
				}else{
					// The system variable becomes the only value. It must be a String, because
					// substitution casts it to one.
					retval.add(var);
				}
			}
		}
		return retval;
	}
		
	/**
	 * Uses the encoding given at construction. An unsupported encoding name throws.
	 */
	public String escape(String in) throws java.io.UnsupportedEncodingException{
		return java.net.URLEncoder.encode(in,encoding);
	}

	public String unescape(String in) throws java.io.UnsupportedEncodingException{
		return java.net.URLDecoder.decode(in,encoding);
	}

	/**
	 * creates an iterator of substituted strings
	 */
	public Iterator iterator(){
		Iterator retval;
		// An aborted string yields nothing. With no references, orig is yielded once.
		if (abort){
			retval = new SingletonIterator();
		}else{
			if (nVars == 0){
				retval = new SingletonIterator(orig);
			}else{
				retval = new SubstIterator();
			}
		}
		return retval;
	}

	static class Entry{
		String literal;
		String var;
		int esc_mode;
		public Entry(String literal, String var, int esc_mode){
			this.literal = literal;
			this.var = var;
			this.esc_mode = esc_mode;
		}
	}

	/**
	 * Iterates over substitutions
	 */
	protected class SubstIterator implements Iterator{
		/**
		 * arr is an odometer of value indexes, one per distinct name in names, with the last
		 * position turning fastest. null means exhausted. varlist holds the values of each
		 * reference in its own escape form, and slot the position in arr of its name.
		 */
		int[] arr;
		List[] varlist;
		String[] names;
		int[] slot;
		int nRefs;

		public SubstIterator(){
			// Escaped lists are built once here. VAR_NO_ESC reuses the list held in vars.
			if (nVars > 0){
				arr = new int[nVars];
				varlist = new List[entryList.size()];
				slot = new int[entryList.size()];
				List distinct = new ArrayList();
				for (int i=0;i<nVars;i++){
					arr[i] = 0;
				}
				int nvar = 0;
				for (Iterator it = entryList.iterator();it.hasNext();){
					Entry current = (Entry)it.next();
					if (current.var != null){
						List src,dest;
						dest = new ArrayList();
						if (!distinct.contains(current.var)) distinct.add(current.var);
						slot[nvar] = distinct.indexOf(current.var);
						src = (List)vars.get(current.var);
						if (current.esc_mode==VAR_NO_ESC){
							varlist[nvar] = src;
						}else{
							for (Iterator it2 = src.iterator();it2.hasNext();){
								try{
									if (current.esc_mode==VAR_ESC){
										dest.add(escape((String)it2.next()));
									}else{
										dest.add(unescape((String)it2.next()));										
									}
								}catch (java.io.UnsupportedEncodingException e){
									throw new RuntimeException(e);
								}
							}
							varlist[nvar] = dest;
						}
						nvar++;
					}
				}
				names = (String[])distinct.toArray(new String[nVars]);
				nRefs = nvar;
			}else{
				arr = null;
			}
		}

		
		/**
		 * Every value list must be non-empty, otherwise the first next() throws
		 * IndexOutOfBoundsException.
		 */
		public boolean hasNext() {
			boolean retval = false;
			if (arr != null){
				retval = true;
			}
			return retval;
		}

		public Object next() {
			String retval;
			if (nVars == 0){
				retval = orig;
				arr = null;
			}else{
				String[] repl = new String[nRefs];
				for (int i=0;i<nRefs;i++){
					repl[i] = (String)varlist[i].get(arr[slot[i]]);
					// Each chosen value is also written to systemVariables, so later lookups of
					// that name see the current value.
					systemVariables.put(names[slot[i]],repl[i]);
				}
				// Advance with carry. For example, sizes [2,3] run (0,0), (0,1), (0,2), (1,0), and
				// after (1,2) arr becomes null.
				arr[nVars-1]++;
				for (int i=nVars-1;i>=0;i--){
					if (arr[i] >= ((List)vars.get(names[i])).size()){
						if (i > 0){
							arr[i] = 0;
							arr[i-1]++;						
						}else{
							arr = null;
						}
					}	
				}
				retval = getSubst(repl);
			}
			return retval;
		}

		public void remove() {
			throw new UnsupportedOperationException(
					"this iterator does not support the remove() method");
		}
	}

	/**
	 * The no-argument form starts used and yields nothing. The other form yields o once. next()
	 * after that returns o again instead of throwing.
	 */
	protected class SingletonIterator implements Iterator{
		boolean used;
		Object o;
		private void initFields(){ used = false; }
		
		public SingletonIterator(){
			this.initFields();
			used = true;
		}

		public SingletonIterator(Object o){
			this.initFields();
			this.o = o;
		}
		
		public boolean hasNext() {
			boolean retval=false;
			if (!used){
				retval = true;
			}
			return retval;
		}

		public Object next() {
			used = true;
			return o;
		}

		public void remove() {
			throw new UnsupportedOperationException("this iterator does not support the remove() method");
		}
	}
}
