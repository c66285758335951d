/*
 * Shows one location from a directory feature. onCreateView reads the feature and item from the
 * arguments, styles and fills the name, distance, image, address, subtitle, description, phone and
 * link views, and hides each one whose settings turn it off. The phone, link and directions
 * buttons all route to onClick. Directions builds a maps query from the stored address or the
 * coordinates, while the other two buttons carry their target string as a tag and go through
 * doLink, which picks an intent by link scheme. onClick relies on _addressString and
 * _locationItem, which only onCreateView sets.
 */
package com.quavaren.wallaby;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import com.android.volley.toolbox.NetworkImageView;
import com.google.android.gms.maps.model.LatLng;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.LocationItem;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.LocationDirectory;
import com.quavaren.wallaby.feature.XmlTagSettings;
import com.jacobsmedia.view.AlertDialogFragment;

import java.net.URISyntaxException;
import java.util.Locale;

public class LocationDetailFragment extends Fragment implements View.OnClickListener {
	
	/**
	 * Feature and item travel as parcelables under "feature" and "item", the keys onCreateView
	 * reads back; if either is missing, onCreateView throws.
	 */
	public static LocationDetailFragment newInstance(LocationDirectory feature, LocationItem item) {
		LocationDetailFragment fragment = new LocationDetailFragment();
		Bundle args = new Bundle(2);
		args.putParcelable("feature", feature);
		args.putParcelable("item", item);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * The address text as displayed, set in onCreateView; when it is null or empty, directions
	 * fall back to coordinates.
	 */
	public String _addressString;
	/**
	 * Set in onCreateView and read by onClick, so clicks assume the view has been created.
	 */
	public LocationItem _locationItem;

	@Override public void onClick(View view) {
		// Matched by id first because this button's tag is the LocationItem, not a String.
		if (view.getId() == R.id.directions_button) {
			String addressString;
			if (TextUtils.isEmpty(_addressString)) {
				// No address for directions. Get coordinates.
				LatLng latLng = _locationItem.getLocation();
				if (latLng != null) {
					// Locale.US keeps a dot as the decimal separator, so the comma only separates
					// the two values; for example 1.5 and -2.25 give "1.500000,-2.250000".
					addressString = String.format(Locale.US, "%f,%f", latLng.latitude, latLng.longitude);
				} else {
					// With no coordinates either, daddr is sent empty.
					addressString = "";
				}
			} else {
				// Start with the name of the location
				addressString = _locationItem.getName();
				// Add address details.
				addressString += ", " + _addressString;
			}
			
			// appendQueryParameter encodes the value, so the commas and spaces in the address
			// survive inside daddr.
			Uri mapUri = Uri.parse("http://maps.google.com/").buildUpon().appendQueryParameter("daddr", addressString).build();
			Intent intent = new Intent(Intent.ACTION_VIEW, mapUri);
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				// Show a message.
				AlertDialogFragment f = AlertDialogFragment.newInstance(R.string.download_app_alert_message, false);
				f.show(getChildFragmentManager(), "alert");
			}
		} else if (view.getTag() instanceof String) {
			String link = (String) view.getTag();
			if (! TextUtils.isEmpty(link)) {
				doLink(link);
			}
		}
	}
	
	/**
	 * Handle a link.
	 */
	public final void doLink(String link) {
		// Dispatches by scheme: mailto becomes a send intent, tel a dialer intent, intent: a
		// parsed intent limited to browsable targets, and anything else ACTION_VIEW.
		Intent intent;
		
		if (MailTo.isMailTo(link)) {
			MailTo mtl = MailTo.parse(link);
			intent = new Intent(Intent.ACTION_SEND);
			// EXTRA_EMAIL and EXTRA_CC take String arrays, so each address is wrapped in a
			// one-element array and added only when the link has it.
			if (mtl.getTo() != null) intent.putExtra(Intent.EXTRA_EMAIL, new String[] {mtl.getTo()});
			intent.putExtra(Intent.EXTRA_TEXT, mtl.getBody());
			intent.putExtra(Intent.EXTRA_SUBJECT, mtl.getSubject());
			if (mtl.getCc() != null) intent.putExtra(Intent.EXTRA_CC, new String[] {mtl.getCc()});
			// The message/rfc822 type asks for email apps rather than any app that can share text.
			intent.setType("message/rfc822");
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				// With no mail app the link is dropped without any message, unlike the other
				// branches.
				return;
			}
		} else if (link.startsWith("tel:")) {
			Uri phone = Uri.parse(link);
			// ACTION_DIAL only puts the number into the dialer; it does not place the call.
			intent = new Intent(Intent.ACTION_DIAL, phone);
			try {
		        startActivity(intent);
			} catch(ActivityNotFoundException e) {
	            AlertDialogFragment f = AlertDialogFragment.newInstance(R.string.alert_message_missing_dialer, false);
	            f.show(getChildFragmentManager(), "alert");
			}
		} else if (link.startsWith("intent:")) {
			// Intent
			//
			// Format:
			// intent:HOST/URI#Intent;
			// scheme=SCHEME;
			// package=PACKAGE;
			// action=ACTION;
			// category=CATEGORY;
			// component=COMPONENT;
			// S.browser_fallback_url=ENCODED_URL;
			// end
			try {
				intent = Intent.parseUri(link, Intent.URI_INTENT_SCHEME);
				if (intent == null) return;
				// Adding BROWSABLE and clearing the component and selector limits the parsed
				// intent to activities that accept browser links, so the link string cannot name
				// an exact target.
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				intent.setComponent(null);
				intent.setSelector(null);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// If no app takes the intent, a browser_fallback_url extra from the link is
					// handled by calling doLink again; without one, nothing happens.
					if (intent.hasExtra("browser_fallback_url")) {
						String fallbackUrl = intent.getStringExtra("browser_fallback_url");
						doLink(fallbackUrl);
					}
				}
			} catch (URISyntaxException e) {
			}
		} else {
			Uri data = Uri.parse(link);
			intent = new Intent(Intent.ACTION_VIEW, data);
			try {
		        startActivity(intent);
			} catch(ActivityNotFoundException e) {
	            AlertDialogFragment f = AlertDialogFragment.newInstance(R.string.download_app_alert_message, false);
	            f.show(getChildFragmentManager(), "alert");
			}
		}
	}

	@Override public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		
		// The arguments come from newInstance; a fragment created any other way fails here.
		Bundle args = getArguments();
		if (args == null) {
			throw new IllegalArgumentException("Missing data.");
		}
		
		LocationDirectory feature = (LocationDirectory) args.getParcelable("feature");
		
		_locationItem = (LocationItem) args.getParcelable("item");
		if (feature == null || _locationItem == null) {
			throw new IllegalArgumentException("Missing data.");
		}
		
		FeatureColors colors = feature.getColors();
		int fgColor = colors.getForeground();
		ColorStateList buttonTextColor = colors.getButtonText();
		ColorStateList buttonBackgroundColor = colors.getButtonBackground();

		View view = inflater.inflate(R.layout.location_detail_fragment, container, false);
		
		view.setBackgroundColor(colors.getBackground());

		// Name
		XmlTagSettings nameTagSettings = feature.getNameTag();
		// textValue applies the tag settings to the raw name; the result fills the header and,
		// when the tag is enabled, the tag line too.
		CharSequence name = XmlTagSettings.textValue(nameTagSettings, _locationItem.getName());
		TextView nameView = (TextView) view.findViewById(R.id.pin_header_name);
		nameView.setTextColor(fgColor);
		nameView.setText(name);
		
		TextView nameTagView = (TextView) view.findViewById(R.id.pin_header_name_tag);
		if (XmlTagSettings.useTag(nameTagSettings, false)) {
			nameTagView.setTextColor(fgColor);
			nameTagView.setText(name);
		} else {
			nameTagView.setVisibility(View.GONE);
		}
		
		// Distance
		view.findViewById(R.id.pin_header_divider).setBackgroundColor(fgColor);
		TextView distanceView = (TextView) view.findViewById(R.id.pin_header_distance);
		distanceView.setTextColor(fgColor);
		// getDistance is divided by metres per mile or by 1000; for example 3218.68 gives about 2
		// miles or 3.22 km.
		if (feature.isMiles()) {
			// Distance in miles
			distanceView.setText(getString(R.string.text_format_miles_distance_away, (_locationItem.getDistance() / 1609.34f)));
		} else {
			// Distance in km
			distanceView.setText(getString(R.string.text_format_km_distance_away, (_locationItem.getDistance() / 1000f)));
		}
		
		// Image
		NetworkImageView imageView = (NetworkImageView) view.findViewById(R.id.image_view);
		// The image is hidden when the feature turns images off or the item has no image link.
		if (! feature.useImage(false) || TextUtils.isEmpty(_locationItem.getImageLink())) {
			imageView.setVisibility(View.GONE);
		} else {
			imageView.setBackgroundColor(fgColor);
			// The host must implement VolleyProvider; requireContext throws if the fragment is
			// detached.
			VolleyProvider volleyProvider = (VolleyProvider) requireContext();
			imageView.setImageUrl(_locationItem.getImageLink(), volleyProvider.getImageLoader());
		}

		// Address
		XmlTagSettings addressTagSettings = feature.getAddressTag();
		CharSequence address = XmlTagSettings.textValue(addressTagSettings, _locationItem.getAddress());
		// Stored even when the address view is hidden, so directions can still use it.
		_addressString = (address != null) ? address.toString() : null;
		TextView addressView = (TextView) view.findViewById(R.id.address);
		if (XmlTagSettings.useTag(addressTagSettings, false)) {
			addressView.setTextColor(fgColor);
			addressView.setText(address);
		} else {
			addressView.setVisibility(View.GONE);
		}
		
		// Subtitle
		XmlTagSettings subtitleTagSettings = feature.getSubtitleTag();
		TextView subtitleView = (TextView) view.findViewById(R.id.subtitle);
		if (XmlTagSettings.useTag(subtitleTagSettings, false)) {
			subtitleView.setTextColor(fgColor);
			subtitleView.setText(XmlTagSettings.textValue(subtitleTagSettings, _locationItem.getSubtitle()));
		} else {
			subtitleView.setVisibility(View.GONE);
		}

		// Description
		XmlTagSettings descriptionTagSettings = feature.getDescriptionTag();
		TextView descriptionView = (TextView) view.findViewById(R.id.description);
		if (XmlTagSettings.useTag(descriptionTagSettings, false)) {
			descriptionView.setTextColor(fgColor);
			descriptionView.setText(XmlTagSettings.textValue(descriptionTagSettings, _locationItem.getDescription()));
		} else {
			descriptionView.setVisibility(View.GONE);
		}
		
		// Phone
		XmlTagSettings phoneTagSettings = feature.getPhoneTag();
		TextView phoneView = (TextView) view.findViewById(R.id.phone_button);
		if (XmlTagSettings.useTag(phoneTagSettings, false)) {
			CharSequence phone = XmlTagSettings.textValue(phoneTagSettings, _locationItem.getPhone());
			phoneView.setTextColor(buttonBackgroundColor);
			phoneView.setText(phone);
			// If textValue returns null the tag is null, so a click does nothing.
			phoneView.setTag(phone != null ? "tel:" + phone.toString() : null);
			phoneView.setOnClickListener(this);
		} else {
			phoneView.setVisibility(View.GONE);
		}

		// Link button
		XmlTagSettings linkTagSettings = feature.getLinkTag();
		Button linkButton = (Button) view.findViewById(R.id.link_button);
		if (XmlTagSettings.useTag(linkTagSettings, false)) {
			ViewCompat.setBackgroundTintList(linkButton, buttonBackgroundColor);
			linkButton.setTextColor(buttonTextColor);
			// The item's link becomes the tag that onClick reads; a null link fails the String
			// check there, so the click does nothing.
			linkButton.setTag(_locationItem.getLink());
			linkButton.setOnClickListener(this);
		} else {
			linkButton.setVisibility(View.GONE);
		}
		
		// Directions button.
		Button directionsButton = (Button) view.findViewById(R.id.directions_button);
		// The directions button is always shown, even when the item has neither an address nor
		// coordinates.
		ViewCompat.setBackgroundTintList(directionsButton, buttonBackgroundColor);
		directionsButton.setTextColor(buttonTextColor);
		directionsButton.setTag(_locationItem);
		directionsButton.setOnClickListener(this);

		return view;
	}
}
