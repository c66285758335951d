package com.quavaren.xml;

/**
 * Used by the GenericXmlItemHandler to describe what data from the XML file is
 * desired. The {@code tag} and {@code attribute} fields are used to identify
 * the tags declaring the desired values. If the {@code attribute} field is not
 * null, its attribute value must match the specified {@code attributeValue} or
 * the value(s) will not be returned.
 * 
 * <p/>If the {@code valueFromAttribute} is not null, the value will be read from
 * the specified attribute instead of from tag content. If this is done, beware
 * that specifying the same {@code ValueIdentifier} for multiple identifiers may
 * result in the first result overwriting the value.
 * 
 * <ul>
 * <li>If a {@code valueFromAttribute} is not specified, xml
 * between the open and close tags (exclusive) will be parsed into the value
 * returned by {@link GenericXmlItemHandler}.</li>
 * 
 * <li><em>Every</em> tag matching
 * {@code tag} is checked, even if the {@code attribute} and
 * {@code attributeValue} don't match. Other tags may contain the desired data.
 * If you don't care if an attribute matches, {@code attribute} and
 * {@code attributeValue} should both be null.</li>
 * 
 * <li>If a {@code valueFromAttribute} is specified, and there are multiple tags
 * of the same type with different attributes, beware! If the multiple tags of
 * the same type are nested, the first found attribute will be used.</li>
 * 
 * </ul>
 * 
 * @see GenericXmlItemHandler
 *
 */
public class ValueIdentifier {
	/**
	 * The tag that contains the desired value.
	 */
	public final String tag;
	
	/**
	 * The attribute of {@code tag} that indicates that we are in the correct
	 * instance.
	 */
	public final String attribute;
	
	/**
	 * The value the desired attribute must be for {@code tag} to match.
	 */
	public final String attributeValue;
	
	/**
	 * If specified, the name of the attribute holding the desired value.
	 */
	public final String valueFromAttribute;

	/**
	 * If true, take the value from {@code valueFromAttribute}, read from an
	 * attribute in the item tag, instead of through inner tags.
	 */
	public final boolean getValueFromItemTagAttribute;

	/**
	 * Whether to parse multiple values into a list. By default this is false
	 * and only a single value is expected.
	 */
	public final boolean hasMultiples;

	/**
	 * Create a component for identifying values in our parsed items.
	 *
	 * @param tag the tag that identifies that data we are looking for.
	 * @param hasMultiples if true, look for multiple values with the given tag.
	 */
	public ValueIdentifier(String tag, boolean hasMultiples) {
		this(tag, null, null, null, false, hasMultiples);
	}

	/**
	 * Create a component for identifying values in our parsed items.
	 *
	 * @param tag the tag that identifies that data we are looking for.
	 * @param valueFromAttribute the name of an attribute with the desired value,
	 *                           if any.
	 * @param hasMultiples if true, look for multiple values with the given tag.
	 */
	public ValueIdentifier(String tag, String valueFromAttribute, boolean hasMultiples) {
		this(tag, null, null, valueFromAttribute, false, hasMultiples);
	}

	/**
	 * Create a component for identifying values in our parsed items.
	 * 
	 * @param tag the tag that identifies that data we are looking for.
	 * 
	 * @param attribute an attribute of {@code tag} that indicates that we are 
	 * in the correct instance of tag.
	 * 
	 * @param attributeValue another indication of whether we are in the correct
	 * instance of tag.
	 * 
	 * @param valueFromAttribute the name of an attribute with the desired value, 
	 * if any.
	 * @param getValueFromItemTagAttribute If true, the tag specified 
	 *                                     by {@code valueFromAttribute} refers
	 *                                     to the attribute in the configured
	 *                                     item tag.
	 */
	public ValueIdentifier(String tag, String attribute, String attributeValue,
						   String valueFromAttribute, boolean getValueFromItemTagAttribute) {
		this(tag, attribute, attributeValue, valueFromAttribute, getValueFromItemTagAttribute, false);
	}

	/**
	 * Create a component for identifying values in our parsed items.
	 *
	 * @param tag the tag that identifies that data we are looking for.
	 *
	 * @param attribute an attribute of {@code tag} that indicates that we are
	 * in the correct instance of tag.
	 *
	 * @param attributeValue another indication of whether we are in the correct
	 * instance of tag.
	 *
	 * @param valueFromAttribute the name of an attribute with the desired value,
	 * if any.
	 * @param getValueFromItemTagAttribute If true, the tag specified
	 *                                     by {@code valueFromAttribute} refers
	 *                                     to the attribute in the configured
	 *                                     item tag.
	 * @param hasMultiples if true, look for multiple values with the given tag.
	 */
	public ValueIdentifier(String tag, String attribute, String attributeValue,
						   String valueFromAttribute, boolean getValueFromItemTagAttribute,
						   boolean hasMultiples) {
		this.tag = tag;
		this.attribute = attribute;
		this.attributeValue = attributeValue;
		this.valueFromAttribute = valueFromAttribute;
		this.getValueFromItemTagAttribute = getValueFromItemTagAttribute;
		this.hasMultiples = hasMultiples;
	}

	/**
	 * Identify values from in a parent item tag only when parsing from within
	 * the item. So if the item is defined as <code>&lt;item value="item-value"/&gt;</code>,
	 * a value could be taken like so:
	 *
	 * <CODE>ValueIdentifier fromItem = ValueIdentifier.valueIdentifierForItemAttribute("value")</CODE>
	 *
	 * @param valueFromAttribute the name of an attribute with the desired value.
	 * @return a value identifier for use within items.
	 */
	public static ValueIdentifier valueIdentifierForItemAttribute(String valueFromAttribute) {
		// An empty tag is used because the handler routes these identifiers by
		// getValueFromItemTagAttribute and never by tag name.
		return new ValueIdentifier("", null, null, valueFromAttribute,true);
	}

	@Override
	public boolean equals(Object o) {
		// Every field takes part in equality, so two separately built identifiers with the same
		// settings find the same map entries in the handler.
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		ValueIdentifier that = (ValueIdentifier) o;

		// hasMultiples is compared too. Identical identifiers that differ only in this flag are
		// different keys, and a value stored under one cannot be read back with the other.
		if (getValueFromItemTagAttribute != that.getValueFromItemTagAttribute) return false;
		if (hasMultiples != that.hasMultiples) return false;
		// Null fields are equal only to null; a null tag and an empty tag are different keys.
		if (tag != null ? !tag.equals(that.tag) : that.tag != null) return false;
		if (attribute != null ? !attribute.equals(that.attribute) : that.attribute != null)
			return false;
		if (attributeValue != null ? !attributeValue.equals(that.attributeValue) : that.attributeValue != null)
			return false;
		return valueFromAttribute != null ? valueFromAttribute.equals(that.valueFromAttribute) : that.valueFromAttribute == null;
	}

	/**
	 * This hashes the same fields that equals compares, so equal identifiers always give equal
	 * hashes as HashMap keys need. The booleans add 1 or 0 after the usual multiply by 31.
	 */
	@Override
	public int hashCode() {
		// Null fields add 0, so an identifier with only a tag set hashes as that tag's hash times
		// 31 to the fifth power.
		int result = tag != null ? tag.hashCode() : 0;
		result = 31 * result + (attribute != null ? attribute.hashCode() : 0);
		result = 31 * result + (attributeValue != null ? attributeValue.hashCode() : 0);
		result = 31 * result + (valueFromAttribute != null ? valueFromAttribute.hashCode() : 0);
		result = 31 * result + (getValueFromItemTagAttribute ? 1 : 0);
		result = 31 * result + (hasMultiples ? 1 : 0);
		return result;
	}
}
