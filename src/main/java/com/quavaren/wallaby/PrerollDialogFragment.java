/*
 * Shows a preroll ad in an AlertDialog, either as a remotely loaded image or as a web page. In web
 * mode, taps on links are sent out to other screens instead of loading in place. newInstance packs
 * the link, mode and colours into arguments that onCreateDialog reads back. onAttach registers the
 * fragment with the host activity's back-button interceptor and picks up its registration client,
 * and onDismiss removes that registration and tells the listener. The host must implement
 * BackButtonInterceptorInterface and FeatureSupportInterface, plus VolleyProvider in image mode,
 * or a ClassCastException is thrown.
 */
package com.quavaren.wallaby;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.jacobsmedia.activity.VideoPlayerActivity;

import java.util.Locale;

/**
 * Dialog that shows a preroll ad, either as an image or as a web page.
 */
public class PrerollDialogFragment extends DialogFragment implements BackButtonInterceptorInterface.OnBackButtonInterceptedInterface, View.OnClickListener {

	public static final int classInitFlag = 0;

	/**
	 * Set from the host activity in onAttach and used again in onDismiss to remove this fragment,
	 * so each registration is paired with a removal.
	 */
	public BackButtonInterceptorInterface _backButtonIntercept;
	/**
	 * May be null; when it is a PrerollDialogListener2 the image also becomes clickable.
	 */
	public PrerollDialogListener _listener;
	public RegistrationClient registrationClient;

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		try {
			// Both casts sit in one try, so a host missing either interface gets one message
			// naming both.
			_backButtonIntercept = (BackButtonInterceptorInterface) activity;
			registrationClient = ((FeatureSupportInterface) activity).getRegistrationClient();
		} catch (ClassCastException e) {
			throw new ClassCastException(activity + " must implement BackButtonInterceptorInterface and FeatureSupportInterface");
		}
		// Registered only after both casts succeed; a back press then dismisses the dialog through
		// onBackButtonIntercepted.
		_backButtonIntercept.addBackButtonInterceptor(this);
	}

	public void setListener(PrerollDialogListener listener) {
		_listener = listener;
	}

	@Override
	public void onBackButtonIntercepted() {
		dismiss();
	}

	/**
	 * The fragment must be built here, because onCreateDialog reads all four arguments back from
	 * this bundle; the colours are passed on to WebLinkFragment when a web link opens.
	 */
	public static PrerollDialogFragment newInstance(String link, boolean isImage, int backgroundColor, int foregroundColor) {
		PrerollDialogFragment fragment = new PrerollDialogFragment();

		// Capacity 4 matches the four keys written below.
		Bundle args = new Bundle(4);
		args.putString("com.quavaren.wallaby.LINK", link);
		args.putBoolean("com.quavaren.wallaby.IS_IMAGE", isImage);
		args.putInt("com.quavaren.wallaby.BACKGROUND_COLOR", backgroundColor);
		args.putInt("com.quavaren.wallaby.FOREGROUND_COLOR", foregroundColor);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onClick(View v) {
		dismiss();
		// Dismissing also leads onDismiss to call onPrerollDialogClosed, so a
		// PrerollDialogListener2 hears about both the close and the click.
		if (_listener instanceof PrerollDialogListener2) {
            ((PrerollDialogListener2) _listener).onImageClicked();
        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "InflateParams"})
	@Override
	public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = getActivity().getLayoutInflater();

		View layout = inflater.inflate(R.layout.fragment_preroll, null);

		Bundle args = getArguments();
		int bgColor = args.getInt("com.quavaren.wallaby.BACKGROUND_COLOR");
		int fgColor = args.getInt("com.quavaren.wallaby.FOREGROUND_COLOR");

		final View progress = layout.findViewById(R.id.progress);
		progress.setVisibility(View.VISIBLE);
		WebView web = layout.findViewById(R.id.web);
		NetworkImageView imageView = layout.findViewById(R.id.image);

		boolean isImage = args.getBoolean("com.quavaren.wallaby.IS_IMAGE");
		if (isImage) {
			web.setVisibility(View.GONE);
			// The click listener is attached only for PrerollDialogListener2, so a plain listener
			// gets a non-clickable image.
			if (_listener instanceof PrerollDialogListener2) {
                imageView.setOnClickListener(this);
            }
            try {
				imageView.setImageUrl(args.getString("com.quavaren.wallaby.LINK"), ((VolleyProvider) getActivity()).getImageLoader());
			} catch (ClassCastException e) {
				throw new ClassCastException(getActivity().toString() + " must implement VolleyProvider");
			}
		} else {
			imageView.setVisibility(View.GONE);
			WebSettings settings = web.getSettings();
			settings.setJavaScriptEnabled(true);
			settings.setDomStorageEnabled(true);
			web.setWebChromeClient(new WebChromeClient());
			web.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					progress.setVisibility(View.INVISIBLE);
				}

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					progress.setVisibility(View.VISIBLE);
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					if (MailTo.isMailTo(url)) {
						MailTo mail = MailTo.parse(url);
						Intent intent = new Intent(Intent.ACTION_SEND);
						if (mail.getTo() != null) {
							intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mail.getTo()});
						}
						intent.putExtra(Intent.EXTRA_TEXT, mail.getBody());
						intent.putExtra(Intent.EXTRA_SUBJECT, mail.getSubject());
						if (mail.getCc() != null) {
							intent.putExtra(Intent.EXTRA_CC, new String[]{mail.getCc()});
						}
						// The message/rfc822 type targets email apps; if none is installed, the
						// ActivityNotFoundException is swallowed and the link still counts as
						// handled.
						intent.setType("message/rfc822");
						try {
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
							// Ignore
						}
						return true;
					} else if (url.startsWith("tel:")) {
						Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
						try {
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
							// Ignore
						}
						return true;
					}

					MimeTypeMap myMime = MimeTypeMap.getSingleton();
					Intent newIntent;
					// The type comes only from the URL's file extension, so a media URL without
					// one is treated as an ordinary link.
					String mimeType = myMime.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));
					if (mimeType != null) {
						if (mimeType.startsWith("video/")) {
							newIntent = new Intent(getActivity(), VideoPlayerActivity.class);
							newIntent.setData(Uri.parse(url));
							startActivity(newIntent);
							return true;
						} else if (mimeType.startsWith("audio/")) {
							newIntent = new Intent(Intent.ACTION_VIEW);
							newIntent.setDataAndType(Uri.parse(url), Intent.normalizeMimeType(mimeType));
							try {
								startActivity(newIntent);
							} catch (ActivityNotFoundException e) {
								// Ignore
							}
							return true;
						}
					}

					// Lower-casing first lets HTTP: and https: both match; the ad dialog closes
					// before the processed link opens full-screen in WebLinkFragment.
					if (url.toLowerCase(Locale.US).startsWith("http")) {
						String newUrl = registrationClient != null ? registrationClient.processWebLink(url) : url;
						dismiss();
						newIntent = FragmentContainerActivity.createIntent(getActivity(), WebLinkFragment.class.getName(),
								WebLinkFragment.createArguments(newUrl, bgColor, fgColor));
						startActivity(newIntent);
						return true;
					}

					// Any other scheme is consumed and ignored.
					return true;
				}
			});
			// The first link also goes through the registration client when the host supplied one;
			// this initial load does not pass through shouldOverrideUrlLoading.
			String link = args.getString("com.quavaren.wallaby.LINK");
			if (registrationClient != null) {
				link = registrationClient.processWebLink(link);
			}
			web.loadUrl(link);
		}

		return new AlertDialog.Builder(getActivity())
				.setView(layout)
				.setNegativeButton(R.string.close, (dialog, which) -> {

				})
				.create();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Undoes the registration made in onAttach so the interceptor no longer refers to a closed
		// dialog.
		_backButtonIntercept.removeBackButtonInterceptor(this);
		if (_listener != null) {
			_listener.onPrerollDialogClosed();
		}
	}

	public interface PrerollDialogListener {
		void onPrerollDialogClosed();
	}

	public interface PrerollDialogListener2 extends PrerollDialogListener {
		void onImageClicked();
	}
}
