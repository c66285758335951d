/*
 * Holds a form-to-email feature: the submit button title, style, recipient addresses, subject and
 * an ordered list of form items parsed from the "items" settings array. FormItem reads one item
 * object and keeps either the input fields (input type, key, minimum length) or the display fields
 * (alignment, message inclusion), setting the other group to null or zero. Phones get
 * FormToEmailFragment from both selection and the container path, while tablets get an
 * EmptyFeatureFragment in the container; EXTERNAL detail display is refused on selection.
 */
package com.quavaren.wallaby.feature;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quavaren.wallaby.EmptyFeatureFragment;
import com.quavaren.wallaby.FormToEmailFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FormToEmail extends Feature {

    public final List<FormItem> items;
    public final String submitTitle;
    public final boolean modernStyle;
    public final String emailAddresses;
    public final String emailSubject;

    public FormToEmail(int id, String name, DisplayType displayType, String image, List<String> buttonTags, String legacyData, int top, DetailDisplayType detailDisplayTypeForValue, int legacyItemPosition, JsonObject settings) {
        super(id, name, FeatureType.FORM_TO_EMAIL, displayType, image, buttonTags, legacyData, top, detailDisplayTypeForValue, legacyItemPosition, settings);

        submitTitle = getSettingString("submit_title", _settings);
        // Only the exact value "modern" turns on modern style; any other value, or null, gives
        // false.
        modernStyle = "modern".equals(getSettingString("style", _settings));
        emailAddresses = getSettingString("email", _settings);
        emailSubject = getSettingString("subject", _settings);

        JsonArray rawItems = getSettingArray("items");
        // A missing items array yields an immutable empty list, so getItems never returns null.
        if (rawItems == null) {
            items = Collections.emptyList();
        } else {
            int size = rawItems.size();
            items = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                JsonElement rawElement = rawItems.get(i);
                // Elements that are not JSON objects are skipped, so the item count can be smaller
                // than the array size, while the remaining order is kept.
                if (rawElement.isJsonObject()) {
                    items.add(new FormItem(rawElement.getAsJsonObject()));
                }
            }
        }
    }

    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface catalogFragment, boolean isTablet) {
        // On a tablet the container shows an empty placeholder fragment rather than the form.
        return isTablet ? EmptyFeatureFragment.newInstance(this) : FormToEmailFragment.newInstance(this);
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface fsi) {
        if (_detailDisplayType == DetailDisplayType.EXTERNAL) {
            Log.e("FormToEmail", "Form to EMail Feature cannot be used with external detail display type.");
            return;
        }
        fsi.showFeatureFragment(this, FormToEmailFragment.newInstance(this));
    }

    @NonNull
    public List<FormItem> getItems() {
        return items;
    }

    public String getSubmitTitle() {
        return submitTitle;
    }

    public String getEmailAddresses() {
        return emailAddresses;
    }

    public String getEmailSubject() {
        return emailSubject;
    }

    public boolean isModernStyle() {
        return modernStyle;
    }

    /**
     * One form row; its type string decides which of the four type checks is true, and an unknown
     * type makes all four false.
     */
    public static class FormItem {
        public final String type;
        public final String displayText;
        public final String alignment;
        public final boolean includedInMessage;

        public final String inputType;
        public final String key;
        public final int minLength;

        public FormItem(JsonObject settings) {
            type = getSettingString("type", settings);
            displayText = getSettingString("display", settings);

            // Input rows always count toward the message and have a null alignment, so all three
            // alignment checks return false for them; other rows get a null input type and key and
            // a minLength of 0.
            if ("input".equals(type)) {
                alignment = null;
                includedInMessage = true;

                inputType = getSettingString("input_type", settings);
                key = getSettingString("key_name", settings);
                minLength = getSettingInt("min_length", settings);
            } else {
                alignment = getSettingString("alignment", settings);
                includedInMessage = getSettingBoolean("include_in_msg", settings);

                inputType = null;
                key = null;
                minLength = 0;
            }
        }

        public boolean isText() {
            return "text".equals(type);
        }

        public boolean isHeading() {
            return "heading".equals(type);
        }

        public boolean isInput() {
            return "input".equals(type);
        }

        public boolean isSpacer() {
            return "spacer".equals(type);
        }

        /**
         * The stored values "left" and "right" are reported as start and end.
         */
        public boolean isAlignStart() {
            return "left".equals(alignment);
        }

        public boolean isAlignCenter() {
            return "center".equals(alignment);
        }

        public boolean isAlignEnd() {
            return "right".equals(alignment);
        }

        public boolean isIncludedInMessage() {
            return includedInMessage;
        }

        /**
         * Short and long input checks both return false for non-input rows, whose inputType is
         * null.
         */
        public boolean isShortInput() {
            return "short".equals(inputType);
        }

        public boolean isLongInput() {
            return "long".equals(inputType);
        }

        public String getKey() {
            return key;
        }

        public String getDisplayText() {
            return displayText;
        }

        public int getMinLength() {
            return minLength;
        }
    }
}
