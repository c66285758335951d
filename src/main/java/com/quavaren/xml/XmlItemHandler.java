/*
 * Base class for SAX handlers that turn a document into indexed items. Subclasses supply size and
 * getValueForIndex, and the two encoding hooks let a subclass override how the response's charset
 * is chosen.
 */
package com.quavaren.xml;

import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that collects repeated items from an XML document; values are read back by item
 * index and {@link ValueIdentifier}.
 */
public abstract class XmlItemHandler extends DefaultHandler {

	/**
	 * @return the number of items parsed.
	 */
	public abstract int size();

	/**
	 * Valid indices run from 0 to size() - 1; what happens for a value the item lacks is left to
	 * the subclass.
	 */
	public abstract String getValueForIndex(int i, ValueIdentifier vi);

	/**
	 * @return an encoding that overrides the response's charset, or null to use it.
	 */
	public String getCustomEncoding() {
		return null;
	}

	/**
	 * @return the charset used when the response names none (XML's own default).
	 */
	public String getDefaultCharset() {
		return "UTF-8";
	}
}
