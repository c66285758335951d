/*
 * Describes an alarm feature whose colors and extra audio choices are read once from its settings
 * when it is built. Selecting it, or asking for a container fragment, builds a fresh alarm
 * fragment. That fragment gets the configured extra audio plus one entry for each stream of every
 * audio player feature that the support interface returns.
 */
package com.quavaren.wallaby.feature;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quavaren.wallaby.AlarmFragment;
import com.quavaren.wallaby.data.AlarmAudio;
import com.quavaren.wallaby.data.Stream;

import java.util.ArrayList;
import java.util.List;

public class Alarm extends Feature {

	public final int _backgroundColor;
	public final int _foregroundColor;
	public final ArrayList<AlarmAudio> _additionalAudio;

	public Alarm(int id, String name,
				 DisplayType disType, final String iconName, List<String> tags,
				 final String app_data, final int sort_order,
				 DetailDisplayType detailDisplayType, int groupId, final JsonObject settings) {
		super(id, name, FeatureType.ALARM, disType, iconName, tags, app_data, sort_order, detailDisplayType, groupId, settings);
		getSettingColor(Color.BLACK, "highlight_color");
		getSettingColor(Color.BLACK, "section_header");
		// If section_text is not set, the foreground color falls back to black; if section_color
		// is not set, the background color falls back to white.
		_foregroundColor = getSettingColor(Color.BLACK, "section_text");
		_backgroundColor = getSettingColor(Color.WHITE, "section_color");

		JsonArray audioArray = getSettingArray("additional_audio");

		// Without an additional_audio array the list is empty, not null, so getAdditionalAudio
		// callers can iterate without a check.
		if (audioArray != null) {
			_additionalAudio = new ArrayList<>(audioArray.size());
			for (JsonElement i : audioArray) {
				// Every element must be a JSON object; getAsJsonObject throws
				// IllegalStateException on any other element.
				_additionalAudio.add(new AlarmAudio(i.getAsJsonObject()));
			}
		} else {
			_additionalAudio = new ArrayList<>(0);
		}
	}

	@Override
	public void onSelected(Context context, FeatureSupportInterface features) {
		// With an EXTERNAL detail display, nothing is shown and only an error is logged.
		if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
			Fragment frag = prepareFragment(features);
			features.showFeatureFragment(this, frag);
		} else {
			Log.e("Alarm", "Alarm Feature cannot be used with external detail display type.");
		}
	}

	@Override
	public Fragment fragmentForContainer(Context mContext, FeatureSupportInterface features, boolean assignId) {
		return prepareFragment(features);
	}

	public final AlarmFragment prepareFragment(FeatureSupportInterface features) {
		ArrayList<AlarmAudio> audio = new ArrayList<>();
		for (Feature f : features.getFeaturesOfType(FeatureType.AUDIO_PLAYER)) {
			// Features of the audio player type are used only if they are AudioPlayer instances.
			if (f instanceof AudioPlayer) {
				for (Stream stream : ((AudioPlayer) f).getStreams()) {
					String url = stream.getAacUrl();
					// The AAC URL is preferred; for example, a stream with an empty AAC URL and a
					// URL of "u" contributes "u".
					if (null == url || url.length() == 0) {
						url = stream.getUrl();
					}
					audio.add(new AlarmAudio(stream.getId(), stream.getName(), url, true));
				}
			}
		}
		return AlarmFragment.newInstance(this, audio);
	}

	public int getBackgroundColor() {
		return _backgroundColor;
	}

	public int getForegroundColor() {
		return _foregroundColor;
	}

	public ArrayList<AlarmAudio> getAdditionalAudio() {
		return _additionalAudio;
	}
}
