/*
 * Describes how to pull one value out of each XML item and how to use it: whether it appears in
 * the list view or the content view, whether it is HTML, and its input and output format strings.
 * Each constructor reduces the tag, attribute and matching-attribute settings to a single
 * ValueIdentifier. It chooses among four sources: an item attribute, a tag's inner text, a tag's
 * attribute, or a tag filtered by another attribute's value. The static helpers textValue and
 * useTag accept null settings, so callers can pass an unconfigured tag directly.
 */
package com.quavaren.wallaby.feature;

import android.os.Build;
import android.text.Html;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.quavaren.xml.ValueIdentifier;

public class XmlTagSettings {

    public final boolean isInList; //include_listview
    public final boolean isInContent; //include_content
    public final boolean isHtml; //html
    public final String inputFormat; //format_in
    public final String outputFormat; //format_out

    /**
     * Where the value lives inside an item; set once in each constructor.
     */
    public final ValueIdentifier identifier;

    /**
     * Treats the tag as single-valued: hasMultipleValues is false.
     */
    public XmlTagSettings(JsonObject settings) {
        this(settings,false);
    }

    /**
     * Takes the raw strings directly and applies the same identifier rules as the JSON
     * constructor.
     */
    public XmlTagSettings(boolean isList, boolean isContent, boolean isHtmlValue, String format_in, String format_out,
                          String tag, String attr, String match_attr_name, String match_attr_value, boolean hasMultipleValues) {
        isInList = isList;
        isInContent = isContent;
        isHtml = isHtmlValue;
        inputFormat = format_in;
        outputFormat = format_out;

        // The placeholder "#itemnode#" or an empty tag means the value is an attribute of the item
        // element itself, named by attr.
        if ("#itemnode#".equals(tag) || TextUtils.isEmpty(tag)) {
            identifier = ValueIdentifier.valueIdentifierForItemAttribute(attr);
        } else if (TextUtils.isEmpty(match_attr_name)) {
            if (TextUtils.isEmpty(attr)) {
                identifier = new ValueIdentifier(tag, hasMultipleValues);
            } else {
                identifier = new ValueIdentifier(tag, attr, hasMultipleValues);
            }
        } else {
            // With a filter, the identifier is built from match_attr_name and match_attr_value. A
            // null valueFromAttribute selects the inner text; otherwise the attr attribute is
            // read. The item-attribute flag is false on this path.
            if (TextUtils.isEmpty(attr)) {
                String valueFromAttribute = null;
                boolean getValueFromItemAttr = false;
                identifier = new ValueIdentifier(tag, match_attr_name, match_attr_value, valueFromAttribute, getValueFromItemAttr, hasMultipleValues);
            } else {
                String valueFromAttribute = attr;
                boolean getValueFromItemAttr = false;
                identifier = new ValueIdentifier(tag, match_attr_name, match_attr_value, valueFromAttribute, getValueFromItemAttr, hasMultipleValues);
            }
        }
    }

    /**
     * Uses the given identifier as is; cloneWithNewIdentifier relies on this to copy the flags
     * unchanged.
     */
    public XmlTagSettings(boolean isList, boolean isContent, boolean isHtmlValue, String format_in, String format_out, ValueIdentifier valueIdentifier) {
        isInList = isList;
        isInContent = isContent;
        isHtml = isHtmlValue;
        inputFormat = format_in;
        outputFormat = format_out;
        identifier = valueIdentifier;
    }

    /**
     * Reads the same fields from settings keys. hasMultipleValues reaches every tag-based
     * identifier but not the item-attribute one.
     */
    public XmlTagSettings(JsonObject settings, boolean hasMultipleValues) {
        isInList = Feature.getSettingBoolean("include_listview", settings);
        isInContent = Feature.getSettingBoolean("include_content", settings);
        isHtml = Feature.getSettingBoolean("html", settings);
        inputFormat = Feature.getSettingString("format_in", settings);
        outputFormat = Feature.getSettingString("format_out", settings);
        String tag, attr, match_attr_name, match_attr_value;
        tag = Feature.getSettingString("node_name", settings);
        // attr_name is read in both branches, but the match settings are read only for real tags.
        // For example, node_name "media" and attr_name "url" with no match name give an identifier
        // for the url attribute of media.
        if ("#itemnode#".equals(tag) || TextUtils.isEmpty(tag)) {
            attr = Feature.getSettingString("attr_name", settings);
            identifier = ValueIdentifier.valueIdentifierForItemAttribute(attr);
        } else {
            attr = Feature.getSettingString("attr_name", settings);
            match_attr_name = Feature.getSettingString("match_attr_name", settings);
            match_attr_value = Feature.getSettingString("match_attr_value", settings);

            if (TextUtils.isEmpty(match_attr_name)) { //No matching attribute is provided
                if (TextUtils.isEmpty(attr)) { //Getting the inner text of the provided tag
                    identifier = new ValueIdentifier(tag, hasMultipleValues);
                } else { //Getting the attribute value of the provided tag
                    identifier = new ValueIdentifier(tag, attr, hasMultipleValues);
                }
            } else { //If a matching attribute is provided, this XmlTagSettings represents a value and attribute
                if (TextUtils.isEmpty(attr)) { //Getting the inner text of the tag with matching attribute
                    String valueFromAttribute = null;
                    boolean getValueFromItemAttr = false;
                    identifier = new ValueIdentifier(tag, match_attr_name, match_attr_value, valueFromAttribute, getValueFromItemAttr, hasMultipleValues);
                } else { //Getting the attribute value of the provided tag with a matching other attribute
                    String valueFromAttribute = attr;
                    boolean getValueFromItemAttr = false;
                    identifier = new ValueIdentifier(tag, match_attr_name, match_attr_value, valueFromAttribute, getValueFromItemAttr, hasMultipleValues);
                }
            }
        }
    }

    /**
     * Creates a copy of this object with a different identifier.
     * @param newIdentifier The new identifier.
     *
     * @return A copy of this object with the new identifier.
     */
    public XmlTagSettings cloneWithNewIdentifier(ValueIdentifier newIdentifier) {
        return new XmlTagSettings(isInList, isInContent, isHtml, inputFormat, outputFormat, newIdentifier);
    }

    /**
     * Parses HTML only when settings is non-null and marked html and the value is non-empty;
     * otherwise the value comes back unchanged, null included. API 24 and later pass
     * FROM_HTML_MODE_LEGACY, and older releases use the one-argument form.
     */
    public static CharSequence textValue(XmlTagSettings settings, String value) {
        if (settings != null && !TextUtils.isEmpty(value) && settings.isHtml) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return Html.fromHtml(value, Html.FROM_HTML_MODE_LEGACY);
            } else {
                return Html.fromHtml(value);
            }
        }
        return value;
    }

    /**
     * A null setting is never used. Otherwise isList picks the deciding flag: a tag with
     * include_listview true and include_content false is used for the list but not for the
     * content.
     */
    public static boolean useTag(XmlTagSettings xmlTagSettings, boolean isList) {
        if (xmlTagSettings == null) {
            return false;
        }
        return (isList && xmlTagSettings.isInList) || (!isList && xmlTagSettings.isInContent);
    }

    /**
     * Check if this object lacks a usable tag setting. This method will return true if:
     *   - There is no tag, or
     *   - The value is configured as an attribute of an item element and no attribute is specified
     *
     * @return True if this object represents an empty value
     */
    public boolean isEmpty() {
        if (identifier.tag == null) {
            return true;
        }
        // The attribute check applies only to item-attribute identifiers. A tag-based identifier
        // with a non-null tag counts as usable even without an attribute.
        if (identifier.getValueFromItemTagAttribute) {
            final String valueFromAttribute = identifier.valueFromAttribute;
            if (valueFromAttribute == null || valueFromAttribute.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        // Expands the identifier's fields inline, printing "null" when there is no identifier.
        return "XmlTagSettings{" +
                "isInList=" + isInList +
                ", isInContent=" + isInContent +
                ", isHtml=" + isHtml +
                ", inputFormat='" + inputFormat + '\'' +
                ", outputFormat='" + outputFormat + '\'' +
                ", identifier=" + (identifier == null ? "null" :
                        "ValueIdentifier{tag=" + identifier.tag +
                        ", attribute=" + identifier.attribute +
                        ", attributeValue=" + identifier.attributeValue +
                        ", valueFromAttribute=" + identifier.valueFromAttribute +
                        ", getValueFromItemTagAttribute=" + identifier.getValueFromItemTagAttribute +
                        ", hasMultiples=" + identifier.hasMultiples + "}") +
                '}';
    }
}
