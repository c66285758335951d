/*
 * Shows one image, sized and aligned by the feature's codes, and routes a tap on it by the
 * feature's link. The link can open an email composer, the dialer, a video player, an audio
 * viewer, an in-app web fragment or an external viewer. onAttach takes the Volley provider, event
 * tracker and registration client from the host. It reads the arguments, and a
 * FeatureContainerFragment parent's content height replaces the passed height. onCreateView builds
 * the image and attaches the click handler only when the image link is non-empty. onClick logs the
 * click, then picks a target from the link's scheme, file extension and display type.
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureContainerFragment;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.StaticImage;
import com.jacobsmedia.activity.VideoPlayerActivity;
import com.jacobsmedia.view.AlertDialogFragment;

import java.util.Locale;

public class StaticImageFragment extends Fragment implements View.OnClickListener {

    public StaticImage _feature;
    public VolleyProvider _volleyProvider;
    /**
     * Height used for size code 3.
     */
    public int _fullHeight;
    public EventTrackerInterface _eventTracker;

    public static StaticImageFragment newInstance(StaticImage feature, int fullHeight) {
        StaticImageFragment f = new StaticImageFragment();
        Bundle args = new Bundle(2);
        args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        args.putInt("com.quavaren.wallaby.FULL_HEIGHT", fullHeight);
        f.setArguments(args);
        return f;
    }

    /**
     * Null when the host supplies none; onClick then uses the raw link.
     */
    public RegistrationClient registrationClient;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        _volleyProvider = (VolleyProvider) context;
        // The host must implement VolleyProvider, EventTrackerInterface and
        // FeatureSupportInterface, or these casts throw ClassCastException.
        _eventTracker = (EventTrackerInterface) context;

        FeatureSupportInterface featureSupportInterface = (FeatureSupportInterface) context;
        registrationClient = featureSupportInterface.getRegistrationClient();

        Bundle args = getArguments();
        _feature = args.getParcelable("com.quavaren.wallaby.FEATURE");
        _fullHeight = args.getInt("com.quavaren.wallaby.FULL_HEIGHT");

        Fragment parentFragment = getParentFragment();
        // Inside a container, the live content-area height wins over the value passed to
        // newInstance.
        if (parentFragment instanceof FeatureContainerFragment) {
            _fullHeight = ((FeatureContainerFragment) parentFragment).getContentAreaHeight();
        }
    }

    @Override
    public void onClick(View view) {
        // An empty link makes a tap do nothing and logs no event.
        if (!TextUtils.isEmpty(_feature.getLink())) {
            String link = _feature.getLink();
            _eventTracker.logEvent(EventTrackerInterface.EventType.IMAGE_CLICK, _feature.getName());

            // EXTRA_EMAIL and EXTRA_CC take String arrays, so single addresses are wrapped. The
            // message/rfc822 type targets email apps. Body and subject are added even when null.
            if (MailTo.isMailTo(link)) {
                MailTo mt = MailTo.parse(link);
                Intent intent = new Intent(Intent.ACTION_SEND);
                if (mt.getTo() != null) {
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
                }
                intent.putExtra(Intent.EXTRA_TEXT, mt.getBody());
                intent.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
                if (mt.getCc() != null) {
                    intent.putExtra(Intent.EXTRA_CC, new String[] {mt.getCc()});
                }
                intent.setType("message/rfc822");
                try {
                    startActivity(intent);
                } catch(ActivityNotFoundException anfe) {
                    // No app can handle the intent; ignore.
                }
            } else if (link.startsWith("tel:")) {
                // ACTION_DIAL fills in the number in the dialer without placing the call.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(link));
                try {
                    startActivity(intent);
                } catch(ActivityNotFoundException anfe) {
                    // No app can handle the intent; ignore.
                }
            } else {
                // The MIME type is guessed from the link's extension: a link ending in .mp4 gives
                // mp4, then video/mp4, which goes to VideoPlayerActivity. Links with no known
                // extension fall through to the web branch.
                String fileExtension = MimeTypeMap.getFileExtensionFromUrl(link);
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
                if(mimeType!=null && mimeType.startsWith("video/")){
                    Intent intent = new Intent(getActivity(),VideoPlayerActivity.class);
                    intent.setData(Uri.parse(link));
                    startActivity(intent);
                } else if (mimeType!=null && mimeType.startsWith("audio/")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // normalizeMimeType lowercases the type and drops parameters, so intent
                    // matching succeeds.
                    intent.setDataAndType(Uri.parse(link), Intent.normalizeMimeType(mimeType));
                    try {
                        startActivity(intent);
                    } catch(ActivityNotFoundException anfe) {
                        // No app can handle the intent; ignore.
                    }
                } else {
                    String convertedLink = link;
                    if(registrationClient != null) {
                        convertedLink = registrationClient.processWebLink(link);
                    }

                    // Opens in-app only when all three hold: the display type is not EXTERNAL, the
                    // link does not start with the jav4- prefix, and it starts with http in any
                    // case, which also covers https. Anything else goes to ACTION_VIEW.
                    if(_feature.getContentDisplayType() != Feature.DetailDisplayType.EXTERNAL
                            && !convertedLink.startsWith("jav4-")
                            && convertedLink.toLowerCase(Locale.US).startsWith("http")
                    ) {
                        FeatureColors colors = _feature.getColors();
                        FeatureSupportInterface baseActivity = (FeatureSupportInterface) getActivity();
                        baseActivity.showFeatureContentFragment(this, _feature, _feature.getContentDisplayType(),
                                WebLinkFragment.newInstance(convertedLink, colors.getBackground(), colors.getForeground()));
                    } else {

                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(convertedLink));
                        try {
                            startActivity(intent);
                        } catch(ActivityNotFoundException anfe) {
                            // Unlike the other branches, a missing handler here shows an alert
                            // instead of being ignored.
                            AlertDialogFragment.newInstance(R.string.alert_no_browser, false).show(getChildFragmentManager(), "alert");
                        }
                    }
                }
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_static_image, container, false);

        // Consume touch events.
        view.setOnTouchListener((v, e) -> true);

        // Set background color
        view.setBackgroundColor(_feature.getColors().getBackground());

        NetworkImageView image = view.findViewById(R.id.image);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) image.getLayoutParams();

        // Size codes: 4 large, 3 full height, 2 medium, 1 small. Any other value keeps the
        // layout's own height.
        switch(_feature.getSize()) {
            case 4:
                layoutParams.height = getResources().getDimensionPixelSize(R.dimen.image_height_large);
                break;
            case 3:
                layoutParams.height = _fullHeight;
                break;
            case 2:
                layoutParams.height = getResources().getDimensionPixelSize(R.dimen.image_height_medium);
                break;
            case 1:
                layoutParams.height = getResources().getDimensionPixelSize(R.dimen.image_height_small);
                break;
        }

        // Align codes: 1 top, 2 center, 3 bottom, each centered horizontally. Other values keep
        // the layout's gravity.
        switch(_feature.getAlign()) {
            case 1:
                layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
                break;
            case 2:
                layoutParams.gravity = Gravity.CENTER;
                break;
            case 3:
                layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                break;
        }

        image.setLayoutParams(layoutParams);

        // Fill crops to cover the view; otherwise the whole image fits inside it.
        image.setScaleType(_feature.isScaleFill() ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
        // Whether the listener is attached depends on the image link, while onClick acts on
        // getLink.
        if (!TextUtils.isEmpty(_feature.getImageLink())) {
            image.setOnClickListener(this);
        }
        // The image is fetched through the provider's shared ImageLoader.
        image.setImageUrl(_feature.getImageLink(), _volleyProvider.getImageLoader());

        return view;
    }
}
