/*
 * Coordinates the splash ads shown by MainCommonActivity and holds the state shared by the ad
 * callbacks and SplashAdManagerRunnable. Whichever ad ends, the same completion steps clear
 * active, call the activity's onSplashAdComplete and run onCompleteRunnables. For the preroll
 * dialog it is the dialog's listener: a close or an image click cancels the pending dismiss
 * runnable, drops the dialog reference and posts completion on the main handler. An image click
 * also opens any stored webLink, choosing an email, dialer, video, audio or general view intent
 * from its scheme or file type.
 */
package com.quavaren.wallaby;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.jacobsmedia.activity.VideoPlayerActivity;

import java.util.ArrayList;

/**
 * A class to manage loading of an open ad, interstitial ad, and a prerolldialog
 */
public class SplashAdManager implements PrerollDialogFragment.PrerollDialogListener2 {
   public final MainCommonActivity activity;
   /**
    * Main-looper handler used to post completion and the delayed dismissal, so both run on the UI
    * thread.
    */
   public final Handler handler;

   // Runnables to be run when any of the splash ads is dismissed or completes.
   public final ArrayList<Runnable> onCompleteRunnables = new ArrayList<>(3);
   // True if a splash ad is active
   public boolean active;

   // The following member manages a Google open ad
   public AppOpenAd appOpenAd;

   // The following member manages a Google interstitial ad
   public InterstitialAd interstitialAd;

   // The next three members manage a prerolldialog ad
   public PrerollDialogFragment prerollDialogFragment;
   /**
    * Action 2 dismisses the preroll dialog; kept as one instance so removeCallbacks can cancel it
    * once the dialog closes by other means.
    */
   public final SplashAdManagerRunnable dismissRunnable = new SplashAdManagerRunnable(this,2);
   /**
    * Opened once on the next image click, then cleared.
    */
   public String webLink;

   public SplashAdManager(@NonNull MainCommonActivity activity) {
      this.activity = activity;
      this.handler = new Handler(Looper.getMainLooper());
   }

   @Override
   public void onImageClicked() {
      // Cancels the pending dismissal so it does not act on a dialog that is already closing.
      handler.removeCallbacks(dismissRunnable);
      prerollDialogFragment = null;
      // Completion is posted, not run inline, so it happens after this listener call returns.
      handler.post(new SplashAdManagerRunnable(this,1));

      if (webLink != null) {
         openLink(webLink);
         // Cleared so a second click does not open the link again.
         webLink = null;
      }
   }

   @Override
   public void onPrerollDialogClosed() {
      handler.removeCallbacks(dismissRunnable);
      prerollDialogFragment = null;
      handler.post(new SplashAdManagerRunnable(this,0));
   }

   public final void openLink(@NonNull String url) {
      // mailto links become an ACTION_SEND email with to, cc, subject and body taken from the
      // link; the message/rfc822 type targets mail apps.
      if (MailTo.isMailTo(url)) {
         MailTo mailTo = MailTo.parse(url);
         Intent intent = new Intent(Intent.ACTION_SEND);
         if (mailTo.getTo() != null) {
            intent.putExtra(Intent.EXTRA_EMAIL, new String[] { mailTo.getTo() });
         }
         intent.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());
         intent.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
         if (mailTo.getCc() != null) {
            intent.putExtra(Intent.EXTRA_CC, new String[] { mailTo.getCc() });
         }
         intent.setType("message/rfc822");
         try {
            activity.startActivity(intent);
         }
         catch (ActivityNotFoundException ignored) {}
      }
      else if (url.startsWith("tel:")) {
         // tel links open the dialer with the number filled in; no call is placed.
         Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
         try {
            activity.startActivity(intent);
         }
         catch (ActivityNotFoundException ignored) {}
      }
      else {
         MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
         // The type comes from the URL's extension: clip.mp4 maps to video/mp4 and opens in
         // VideoPlayerActivity, while an unknown extension falls through to a plain ACTION_VIEW.
         String extension = MimeTypeMap.getFileExtensionFromUrl(url);
         String mimeType = mimeTypeMap.getMimeTypeFromExtension(extension);
         if (mimeType != null) {
            if (mimeType.startsWith("video/")) {
               Intent intent = new Intent(activity, VideoPlayerActivity.class);
               intent.setData(Uri.parse(url));
               activity.startActivity(intent);
               return;
            }
            if (mimeType.startsWith("audio/")) {
               Intent intent = new Intent(Intent.ACTION_VIEW);
               // normalizeMimeType lowercases the type and strips its parameters so handlers can
               // match it.
               intent.setDataAndType(Uri.parse(url), Intent.normalizeMimeType(mimeType));
               try {
                  activity.startActivity(intent);
               }
               catch (ActivityNotFoundException ignored) {}
               return;
            }
         }
         // Any other link, or a type that is neither video nor audio, goes to whatever app views
         // the URI.
         Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
         try {
            activity.startActivity(intent);
         }
         catch (ActivityNotFoundException ignored) {}
      }
   }
}
