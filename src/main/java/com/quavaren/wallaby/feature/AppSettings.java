/*
 * Application settings feature that adds two behaviors to its shared base: it reports
 * subscriptions as available exactly when a JACAPUSH API is registered, and it serves as its own
 * settings object.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.api.ApiType;

import java.util.List;

@SuppressLint("ParcelCreator")
public class AppSettings extends AppSettingsCommon {

	public AppSettings(int id, String name, DisplayType disType,
					   final String iconName, List<String> tags, final String app_data,
					   final int sort_order, DetailDisplayType detailDisplayType, int groupId, final JsonObject settings) {
		super(id, name, disType, iconName, tags, app_data, sort_order, detailDisplayType, groupId,
				settings);
	}

	@Override
	public final boolean hasSubscriptions(FeatureSupportInterface features) {
		// Returns false when no API of type JACAPUSH is found.
		return features.getApiOfType(ApiType.JACAPUSH) != null;
	}

	@Override
	public final AppSettings getAppSettings() {
		// Returns this object itself, so callers reading settings through the feature get this
		// instance.
		return this;
	}
}
