package com.quavaren.xml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * General-purpose {@link XmlItemHandler}. 
 */
public class GenericXmlItemHandler extends XmlItemHandler {
	
	public final HashMap<String,ArrayList<ValueIdentifier>> _singleTags;
	public final HashMap<ValueIdentifier,StringBuilder> _singleValues;
	public final HashMap<ValueIdentifier,ArrayList<StringBuilder>> _singleMultiples;

	public final HashMap<String,ArrayList<ValueIdentifier>> _expectedTags;
	public final String _itemTag;
	
	public HashMap<ValueIdentifier,StringBuilder> _collectedValues;
	public HashMap<ValueIdentifier,ArrayList<StringBuilder>> _collectedMultiples;
	public ArrayList<ValueIdentifier> _itemTagIdentifiers;
	public ValueIdentifier _currentValue = null;
	
	
	public boolean _inItemTag = false;
	public boolean _inNestedItemTag = false;
	
	public final String _customEncoding;

	public final int _expectedItemSize;
	
	public final ArrayList<HashMap<ValueIdentifier,StringBuilder>> _items;
	public final ArrayList<HashMap<ValueIdentifier,ArrayList<StringBuilder>>> _itemMultiples;
	
	
	
	/**
	 * Create a {@code GenericXmlItemHandler}. Also see
	 * {@link #GenericXmlItemHandler(String, List, List, String)}. 
	 * 
	 * @param itemTag the tag that separates each item in the XML document.
	 * 
	 * @param expectedValues a list of {@link ValueIdentifier}s specifying which
	 * elements will be parsed and where to find them.
	 */
	public GenericXmlItemHandler(String itemTag, List<ValueIdentifier> expectedValues)
	{
		this(itemTag, expectedValues, null, null);
	}
	
	/**
	 * Create a {@code GenericXmlItemHandler}. Also see
	 * {@link #GenericXmlItemHandler(String, List, List, String)}. 
	 * 
	 * @param itemTag the tag that separates each item in the XML document.
	 * 
	 * @param expectedValues a list of {@link ValueIdentifier}s specifying which
	 * elements will be parsed and where to find them.
	 * 
	 * @param singleExpectedValues used to define values that are outside of the
	 * {@code itemTag}, but should be parsed elements and attached to each item 
	 * (not to be confused with multiple items!).
	 */
	public GenericXmlItemHandler(String itemTag, List<ValueIdentifier> expectedValues, List<ValueIdentifier> singleExpectedValues) {
		this(itemTag, expectedValues, singleExpectedValues, null);
	}
	
	/**
	 * Create a {@code GenericXmlItemHandler}. Values extracted from XML will be
	 * consolidated into a list of items. Each item is represented by a map of
	 * {@link ValueIdentifier}s to their associated strings. Use the values in
	 * {@code singleExpectedValues} to apply the same value to every item.
	 * 
	 *<p/>There are two ways of identifying what values should be parsed: 
	 *<ol><li>Values can be taken from the actual tag/element. For instance,
	 *consider the tag {@code <note>Hello.</note>}. To retrieve the content of
	 *the tag, the associated {@code ValueIdentifier} would be
	 *initialized as so:<br/>
	 *<code>
	 *ValueIdentifier noteTag = new ValueIdentifier("note", false);
	 *</code>
	 *<br/>Later, the value "Hello." can be retrieved with a call to:<br/>
	 *<code>
	 *handler.getValueForIndex(i, noteTag);
	 *</code>
	 *<br/></li>
	 *<li>Alternatively, a value can be taken from an attribute of a tag. In the
	 *example <code>&lt;price currency="usd"&gt;19.99&lt;/price&gt;</code>, a 
	 *<code>ValueIdentifier</code> definition for <code>currency</code> would 
	 *look like so:<br/>
	 *<code>
	 *ValueIdentifier priceCurrency = new ValueIdentifier("price", null, null, "currency", false);
	 *</code>
	 *<br/>The attribute and attribute value arguments are both null, so every
	 *<code>&lt;price /&gt;</code> tag matches.
	 *The <code>valueFromAttribute</code>, set to <code>"currency"</code>,
	 *indicates which attribute contains the desired value. Now, the value "usd"
	 *may be retrieved by calling:<br/>
	 *<code>
	 *handler.getValueForIndex(i, priceCurrency);
	 *</code>
	 *</li></ol>
	 *<p/>To specify a value belonging to a parent item tag, use
	 *{@link ValueIdentifier#valueIdentifierForItemAttribute(String)}. The
	 *handling is different from normal attribute identifiers in that the 
	 *attribute value is parsed from the item tag only when parsing from within 
	 *the item. So if the item is defined as {@code <item value="item-value">},
	 *a value could be taken like so:<br/>
	 *<code>
	 *ValueIdentifier fromItem = ValueIdentifier.valueIdentifierForItemAttribute("value");
	 *</code>
	 *
	 * 
	 * @param itemTag the tag that separates each item in the XML document.
	 * 
	 * @param expectedValues a list of {@link ValueIdentifier}s specifying which
	 * identifiers will be parsed and where to find them.
	 * 
	 * @param singleExpectedValues used to define values that are outside of the
	 * {@code itemTag}, but should be parsed and attached to each item 
	 * (not to be confused with multiple items!).
	 * 
	 * @param customEncoding a custom encoding to be used, if any. Can be
	 * retrieved with {@link #getCustomEncoding()}. 
	 */
	public GenericXmlItemHandler(String itemTag, List<ValueIdentifier> expectedValues, List<ValueIdentifier> singleExpectedValues, String customEncoding) {
		_itemTag = itemTag;
		_expectedItemSize = (expectedValues.size() + (singleExpectedValues != null ? singleExpectedValues.size() : 0));
		_items = new ArrayList<HashMap<ValueIdentifier,StringBuilder>>(1);
		_itemMultiples = new ArrayList<HashMap<ValueIdentifier,ArrayList<StringBuilder>>>(1);
		
		_expectedTags = new HashMap<String,ArrayList<ValueIdentifier>>();
		
		_itemTagIdentifiers = new ArrayList<ValueIdentifier>();
		for (ValueIdentifier vi : expectedValues) {
			if (vi.getValueFromItemTagAttribute) {
				_itemTagIdentifiers.add(vi);
			} else {
				String tag = vi.tag;
				if (!_expectedTags.containsKey(tag))
					_expectedTags.put(tag, new ArrayList<ValueIdentifier>(1));
				_expectedTags.get(tag).add(vi);
			}
		}
		
		if (_itemTagIdentifiers.size() == 0) _itemTagIdentifiers = null;
		
		_singleTags = new HashMap<String,ArrayList<ValueIdentifier>>();
		
		int singleExpectedSize = (singleExpectedValues != null) ? singleExpectedValues.size() : 0;
		_singleValues = new HashMap<ValueIdentifier,StringBuilder>(singleExpectedSize);
		_singleMultiples = new HashMap<ValueIdentifier,ArrayList<StringBuilder>>(singleExpectedSize);
		
		if (singleExpectedValues != null) {
			for (ValueIdentifier svi : singleExpectedValues) {
				
				if (svi.hasMultiples) {
					_singleMultiples.put(svi, new ArrayList<StringBuilder>());
				} else {
					_singleValues.put(svi, new StringBuilder());
				}
				
				String tag = svi.tag;
				if (!_singleTags.containsKey(tag))
					_singleTags.put(tag, new ArrayList<ValueIdentifier>(1));
				_singleTags.get(tag).add(svi);
			}
		}
		_customEncoding = customEncoding;
	}

	@Override
	public void startElement(String uri, String localName, String qname,
			Attributes attributes) throws SAXException 
	{
		ArrayList<ValueIdentifier> vis = null;
		
		// Tags for single values are only honoured while outside an item; inside an item the same
		// tag name is checked against the item's expected tags instead.
		if (!_inItemTag && _singleTags.containsKey(qname)) {
			// Values outside of an item are collected into the shared single maps
			for (ValueIdentifier vi : _singleTags.get(qname)) {
				
				if (vi.attribute != null) {
					
					// The call is made on attributeValue, so an identifier with a non-null
					// attribute needs a non-null attributeValue, or this throws a
					// NullPointerException.
					if (!vi.attributeValue.equals(attributes.getValue(vi.attribute))) {
						continue;
					}
				}
				
				boolean hasMultiples = vi.hasMultiples;
				if (hasMultiples) {
					_singleMultiples.get(vi).add(new StringBuilder());
				} else {
					// A repeated single tag replaces the earlier value rather than appending to
					// it, so the last match before the next item wins.
					_singleValues.get(vi).setLength(0);
				}
				
				if (vi.valueFromAttribute != null) {
					
					String valueFromAttribute = attributes.getValue(vi.valueFromAttribute);
					if (valueFromAttribute != null) {
						if (hasMultiples) {
							_singleMultiples.get(vi).get(_singleMultiples.get(vi).size() - 1).append(valueFromAttribute);
						} else {
							_singleValues.get(vi).append(valueFromAttribute);
						}
					}
					
				} else if (_currentValue == null) {
					_currentValue = vi;
				}
			}
			return;
			
		} else if (_inItemTag || !localName.equals(_itemTag)) {

			// _collectedValues is null between items, so expected tags found outside any item are
			// ignored.
			if (_collectedValues != null && _expectedTags.containsKey(qname)) {
				vis = _expectedTags.get(qname);
			}
			if (vis == null) {
				// An item-named element that matches no identifier still counts as nested, so its
				// end tag does not close the outer item.
				if (localName.equals(_itemTag)) _inNestedItemTag = true;
				return;
			}
			
		} else {
			
			// The item's maps start with copies of the single values gathered so far. Later
			// changes to the shared single maps do not reach items that were already started.
			_inItemTag = true;

			_collectedValues = new HashMap<ValueIdentifier, StringBuilder>(_expectedItemSize);
			_collectedMultiples = new HashMap<ValueIdentifier, ArrayList<StringBuilder>>(_expectedItemSize);
			
			for (Map.Entry<ValueIdentifier, StringBuilder> entry : _singleValues.entrySet()) {
				_collectedValues.put(entry.getKey(), new StringBuilder(entry.getValue()));
			}
			
			for (Map.Entry<ValueIdentifier, ArrayList<StringBuilder>> entry : _singleMultiples.entrySet()) {
				
				// This placeholder list is overwritten by the copied list a few lines below.
				_collectedMultiples.put(entry.getKey(), new ArrayList<StringBuilder>(entry.getValue().size()));
				
				ArrayList<StringBuilder> al = new ArrayList<StringBuilder>(entry.getValue().size());
				for (StringBuilder sb : entry.getValue()) {
					al.add(new StringBuilder(sb));
				}
				_collectedMultiples.put(entry.getKey(), al);
			}
			
			// Every expected identifier gets an empty entry, so after parsing, a missing tag reads
			// back as an empty string rather than null.
			for (HashMap.Entry<String,ArrayList<ValueIdentifier>> valueIds : _expectedTags.entrySet()) {
				for (ValueIdentifier vi : valueIds.getValue()) {
					if (vi.hasMultiples) {
						_collectedMultiples.put(vi, new ArrayList<>());
					} else {
						_collectedValues.put(vi, new StringBuilder());	
					}
				}
			}
			
			if (_itemTagIdentifiers != null) {
				for (ValueIdentifier vi : _itemTagIdentifiers) {
					String attributeValue = attributes.getValue(vi.valueFromAttribute);
					// A missing item attribute is stored as an empty string, so getValueForIndex
					// returns "" instead of null for it.
					if (attributeValue == null) attributeValue = "";
					_collectedValues.put(vi, new StringBuilder(attributeValue));
				}
			}
			
			return;
		}
		
		for (ValueIdentifier vi : vis) {
			
			if (vi.attribute != null) {
				
				if (!vi.attributeValue.equals(attributes.getValue(vi.attribute))) {
					continue;
				}
			}
			
			boolean hasMultiples = vi.hasMultiples;
			if (hasMultiples) {
				_collectedMultiples.get(vi).add(new StringBuilder());
			}
			
			if (vi.valueFromAttribute != null) {
				
				String valueFromAttribute = attributes.getValue(vi.valueFromAttribute);
				if (valueFromAttribute != null) {
					if (hasMultiples) {
						_collectedMultiples.get(vi).get(_collectedMultiples.get(vi).size() - 1).append(valueFromAttribute);
					} else if (_collectedValues.get(vi).length() == 0) {
						_collectedValues.get(vi).append(valueFromAttribute);
					}
				}
				
			} else if (_currentValue == null) {
				// A single text value is captured only while it is still empty, so the first
				// non-empty occurrence in an item wins. Multiples always capture, each into its
				// newest builder.
				if (hasMultiples || _collectedValues.get(vi).length() == 0) _currentValue = vi;
			}
			
		}

		// An item-named tag that also matches an expected tag is marked nested, so its end tag
		// does not close the item.
		if (localName.equals(_itemTag)) _inNestedItemTag = true;
	}
	
	@Override
	public void endElement(String uri, String localName, String qname)
			throws SAXException {
		
		if (localName.equals(_itemTag)) {
			// Only one level of nesting is tracked, because this is a boolean and not a depth
			// count. Two nested item tags left open at once would close the outer item early.
			if (_inNestedItemTag) {
				_inNestedItemTag = false;
			} else {
				_inItemTag = false;
				_items.add(_collectedValues);
				_itemMultiples.add(_collectedMultiples);
				_collectedValues = null;
				_collectedMultiples = null;
			}
		}
		
		// Text after any end tag is no longer captured, so mixed content following a child element
		// is dropped.
		_currentValue = null;
	}
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		
		if (_currentValue != null) {
			
			// Item maps are checked before single maps because, inside an item, the copied entries
			// hold the same identifier keys and should receive the text.
			if (_collectedValues != null && _collectedValues.containsKey(_currentValue)) {
				_collectedValues.get(_currentValue).append(ch, start, length);
			} else if (_collectedMultiples != null && _collectedMultiples.containsKey(_currentValue)) {
				// The text goes into the last builder added, which startElement created for the
				// element now open.
				_collectedMultiples.get(_currentValue).get(_collectedMultiples.get(_currentValue).size() - 1).append(ch, start, length);
				
			} else if (_singleValues != null && _singleValues.containsKey(_currentValue)) {
				_singleValues.get(_currentValue).append(ch, start, length);
			} else if (_singleMultiples != null && _singleMultiples.containsKey(_currentValue)) {
				// Outside an item, text goes into the shared single maps, which later items copy
				// when they start.
				_singleMultiples.get(_currentValue).get(_singleMultiples.get(_currentValue).size() - 1).append(ch, start, length);
			}
		}
	}
	
	@Override
	public int size() {
		return _items.size();
	}
	
	/**
	 * Get the value at the specified index for the associated {@code ValueIdentifier}.
	 * Returns a string with the value, or null if no result was found.
	 * 
	 * @param i the index at which to retrieve the value.
	 * @param vi the identifier used to specify what value is desired.
	 * 
	 * @return the associated value (trimmed for whitespace), or null if none
	 * was found.
	 */
	public String getValueForIndex(int i, ValueIdentifier vi) {
		
		if (_items != null) {
			// This throws IndexOutOfBoundsException when i is outside 0 to size() - 1; it does not
			// return null.
			HashMap<ValueIdentifier,StringBuilder> multiValues = _items.get(i);
			if (multiValues != null)
			{
				StringBuilder value = multiValues.get(vi);
				// Identifiers with hasMultiples are stored in _itemMultiples, so they always
				// return null here.
				if (value != null)
					return value.toString().trim();
			}
		}
		
		return null;
	}
	
	@Override
	public String getCustomEncoding() {
		return _customEncoding;
	}
	
}
