/*
 * Shows a single feed panel either as HTML in a WebView or, when there is no HTML, as an image
 * loaded from the panel's image URL. Panel taps and links clicked inside the HTML both go through
 * openLink, which logs a click event and then chooses how to open the URL. The choices are an
 * email composer, the dialer, the video player, an audio app, an outside app, or a full-screen
 * in-app web page. The host activity must implement EventTrackerInterface, FeatureSupportInterface
 * and VolleyProvider.
 */
package com.quavaren.wallaby;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.FeedPanel;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.XmlFeed;
import com.jacobsmedia.activity.VideoPlayerActivity;
import com.jacobsmedia.view.AlertDialogFragment;

import java.util.Locale;

public class XmlPanelFragment extends Fragment implements View.OnClickListener {
    private static final String ARG_PANEL = "com.quavaren.wallaby.PANEL";
    private static final String ARG_FEATURE_TITLE = "com.quavaren.wallaby.FEATURE_TITLE";

    public static XmlPanelFragment newInstance(FeedPanel panel, String featureTitle) {
	    XmlPanelFragment f = new XmlPanelFragment();
	    Bundle b = new Bundle(2);
	    b.putParcelable(ARG_PANEL, panel);
        b.putString(ARG_FEATURE_TITLE, featureTitle);

	    f.setArguments(b);
	    return f;
	}

	private FeedPanel _panel;
	private String _featureTitle;
	private EventTrackerInterface _eventTracker;
    private RegistrationClient registrationClient;

	@Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            _eventTracker = (EventTrackerInterface)context;
            // Fetched once here and kept for openLink, which passes web links through it only when
            // it is not null.
            registrationClient = ((FeatureSupportInterface)context).getRegistrationClient();
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement EventTrackerInterface and FeatureSupportInterface");
        }
	}

	@Override
	public void onClick(View v) {
		// The listener is only attached when the link URL is non-empty, but the check is repeated
		// here before opening.
		if (!TextUtils.isEmpty(_panel.getLinkUrl())) {
			openLink(_panel.getLinkUrl());
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle a = getArguments();
		_panel = a.getParcelable(ARG_PANEL);
		_featureTitle = a.getString(ARG_FEATURE_TITLE);
		
		View v;
		// Non-empty web content takes priority; the image URL and the click listener are used only
		// when it is empty.
		if (!TextUtils.isEmpty(_panel.getWebContent())) {
			WebView view = new WebView(getActivity());
			v = view;
			WebSettings settings = view.getSettings();
			settings.setJavaScriptEnabled(true);
			settings.setDomStorageEnabled(true);

			// Returning true stops the WebView from navigating itself, so every link inside the
			// panel's HTML is routed through openLink, just like a tap on an image panel.
			view.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					openLink(url);
					return true;
				}
			});
			view.loadDataWithBaseURL(null, _panel.getWebContent(), "text/html", "UTF-8", null);
		} else {
			NetworkImageView view = new NetworkImageView(getActivity());
			v = view;

			if (!TextUtils.isEmpty(_panel.getLinkUrl())) {
				v.setOnClickListener(this);
			}
			Feature f = _panel.getFeature();
			// CENTER_CROP fills the panel and may cut off edges, while FIT_CENTER shows the whole
			// image with possible margins. Fill is used only when the panel's feature is an
			// XmlFeed with scale fill set.
			view.setScaleType((f instanceof XmlFeed && ((XmlFeed)f).isScaleFill()) ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
			try {
                view.setImageUrl(_panel.getImageUrl(), ((VolleyProvider)getActivity()).getImageLoader());
            } catch (ClassCastException e) {
                throw new ClassCastException(getActivity() + " must implement VolleyProvider");
            }
		}
		// Both kinds of view fill the page the pager gives them.
		v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return v;
	}

    private void openLink(String url) {
		// The panel index is reported one-based, so panel 0 is logged as "1".
		_eventTracker.logEvent(EventTrackerInterface.EventType.PANEL_CLICK, _featureTitle,
				String.valueOf(_panel.getPanelIndex() + 1));

		Intent i;
		// A mailto link becomes an ACTION_SEND carrying the address, body, subject and cc from the
		// parsed link; the message/rfc822 type targets email apps. If no email app is present, the
		// link is ignored silently.
		if (MailTo.isMailTo(url)) {
			MailTo mt = MailTo.parse(url);
			i = new Intent(Intent.ACTION_SEND);
			if (mt.getTo() != null) {
				i.putExtra(Intent.EXTRA_EMAIL, new String[] { mt.getTo() });
			}
			i.putExtra(Intent.EXTRA_TEXT, mt.getBody());
			i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
			if (mt.getCc() != null) {
				i.putExtra(Intent.EXTRA_CC, new String[] { mt.getCc() });
			}
			i.setType("message/rfc822");

			try {
				startActivity(i);
			} catch (ActivityNotFoundException e) {
				// email not configured on device
			}
		} else if (url.startsWith("tel:")) {
			// ACTION_DIAL only fills in the number in the dialer; it does not place the call.
			i = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
			try {
				startActivity(i);
			} catch (ActivityNotFoundException e) {
				// dialing not supported
			}
		} else {
			MimeTypeMap mtm = MimeTypeMap.getSingleton();
			// The MIME type comes from the URL's file extension. A link ending in .mp4 maps to
			// video/mp4 and plays in VideoPlayerActivity, while .mp3 maps to audio/mpeg and goes
			// to any app that views audio. Links without a known extension fall through to the web
			// handling below.
			String format = mtm.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));
			if (format != null) {
				if (format.startsWith("video/")) {
					Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
					intent.setData(Uri.parse(url));
					startActivity(intent);
					return;
				} else if (format.startsWith("audio/")) {
					Intent audio= new Intent(Intent.ACTION_VIEW);
					audio.setDataAndType(Uri.parse(url), Intent.normalizeMimeType(format));
					try{
						startActivity(audio);
					}catch (android.content.ActivityNotFoundException ex){
						// no application available to play audio
					}
					return;
				}
			}

            // The link is replaced by whatever the registration client returns, before deciding
            // where it opens.
            if (registrationClient != null) {
                url = registrationClient.processWebLink(url);
            }

			// Links open in another app when the panel asks for it or the URL does not start with
			// "http". The comparison is case-insensitive, so https also counts, and only http and
			// https links stay inside the app.
			if (_panel.isOpenExternal() || !url.toLowerCase(Locale.US).startsWith("http")) {
				i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					AlertDialogFragment.newInstance(R.string.dialog_no_application_available, false)
						.show(getChildFragmentManager(), "alert");
				}
			} else {
                // The in-app page is shown full screen with the feature's background and
                // foreground colours.
                Feature feature = _panel.getFeature();
                FeatureColors colors = feature.getColors();
                try {
                    ((FeatureSupportInterface)getActivity()).showFeatureContentFragment(feature, Feature.DetailDisplayType.FULLSCREEN,
                            WebLinkFragment.newInstance(url, colors.getBackground(), colors.getForeground()));
                } catch (ClassCastException e) {
                    throw new ClassCastException(getActivity().toString() + " must implement FeatureSupportInterface");
                }
            }
		}
	}
}
