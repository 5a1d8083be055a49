/*
 * Holds a parsed element and renders it as indented XML text, two spaces per level, with childless
 * elements self-closed. sort must order each child before the children are compared, because their
 * printed text is the key.
 */
package com.privofen.appsealing.org.xmlpull.v1;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

// One element of a binary XML tree: its name, its attributes as {qualified name, value} and its
// child elements.
public class AXMLPrinterNode {
	final String name;
	final List<String[]> attributes = new ArrayList<String[]>();
	final List<AXMLPrinterNode> children = new ArrayList<AXMLPrinterNode>();

	AXMLPrinterNode(String name) {
		this.name = name;
	}

	// Orders attributes by name and children by their text, recursively, so the text no longer
	// depends on the order in the file.
	public void sort() {
		// Sorted by qualified name, e.g. android:versionCode comes before package.
		Collections.sort(attributes, new Comparator<String[]>() {
			public int compare(String[] a, String[] b) {
				return a[0].compareTo(b[0]);
			}
		});
		// Children are sorted first, so each printed text used as a key is already in its final
		// order.
		for (AXMLPrinterNode child : children)
			child.sort();
		Collections.sort(children, new Comparator<AXMLPrinterNode>() {
			public int compare(AXMLPrinterNode a, AXMLPrinterNode b) {
				// Each comparison prints both subtrees, so the cost grows with their size.
				return a.toString().compareTo(b.toString());
			}
		});
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		print(sb, "");
		return sb.toString();
	}

	private void print(StringBuilder sb, String indent) {
		sb.append(indent).append('<').append(name);
		for (String[] attribute : attributes)
			sb.append(' ').append(attribute[0]).append("=\"").append(escape(attribute[1])).append('"');
		if (children.isEmpty()) {
			sb.append(" />\n");
			return;
		}
		sb.append(">\n");
		for (AXMLPrinterNode child : children)
			child.print(sb, indent + "  ");
		sb.append(indent).append("</").append(name).append(">\n");
	}

	private static String escape(String value) {
		// The & is replaced first, so the ampersands added by the later replacements are not
		// doubled.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}
}
