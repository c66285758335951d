/*
 * Exposes a web page screen whose root is a LinearLayout: a NoZoomControlWebView, a progress bar,
 * and back, forward and share buttons inside a navigation container with a background view. The
 * inflate method builds the layout and passes it to bind. The bind method looks up seven views in
 * a fixed order and throws, naming the first absent one. The root is kept for getRoot.
 */
package com.quavaren.wallaby.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.quavaren.view.NoZoomControlWebView;
import com.quavaren.wallaby.R;

public final class FragmentWebLinkBinding {
  /**
   * Top view of the layout; bind casts it to LinearLayout after every lookup passes.
   */
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final ImageButton webLinkBackButton;

  @NonNull
  public final ImageButton webLinkForwardButton;

  /**
   * Plain View, so any view class with this id satisfies the lookup.
   */
  @NonNull
  public final View webLinkNavigationBackground;

  @NonNull
  public final ConstraintLayout webLinkNavigationContainer;

  @NonNull
  public final ProgressBar webLinkProgress;

  @NonNull
  public final ImageButton webLinkShareButton;

  /**
   * Looked up with the NoZoomControlWebView type, so a view of another class under this id throws
   * ClassCastException during bind.
   */
  @NonNull
  public final NoZoomControlWebView webLinkWebView;

  public FragmentWebLinkBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton webLinkBackButton, @NonNull ImageButton webLinkForwardButton,
      @NonNull View webLinkNavigationBackground,
      @NonNull ConstraintLayout webLinkNavigationContainer, @NonNull ProgressBar webLinkProgress,
      @NonNull ImageButton webLinkShareButton, @NonNull NoZoomControlWebView webLinkWebView) {
    this.rootView = rootView;
    this.webLinkBackButton = webLinkBackButton;
    this.webLinkForwardButton = webLinkForwardButton;
    this.webLinkNavigationBackground = webLinkNavigationBackground;
    this.webLinkNavigationContainer = webLinkNavigationContainer;
    this.webLinkProgress = webLinkProgress;
    this.webLinkShareButton = webLinkShareButton;
    this.webLinkWebView = webLinkWebView;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentWebLinkBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only for layout params; the view is not attached by inflate itself.
    View root = inflater.inflate(R.layout.fragment_web_link, parent, false);
    // With attachToParent true the parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentWebLinkBinding bind(@NonNull View rootView) {
    // Holds the id of the most recent lookup, so the error path knows which view was missing.
    int id;
    missingId: {
      id = R.id.web_link_back_button;
      ImageButton webLinkBackButton = ViewBindings.findChildViewById(rootView, id);
      if (webLinkBackButton == null) {
        break missingId;
      }

      id = R.id.web_link_forward_button;
      ImageButton webLinkForwardButton = ViewBindings.findChildViewById(rootView, id);
      if (webLinkForwardButton == null) {
        break missingId;
      }

      id = R.id.web_link_navigation_background;
      View webLinkNavigationBackground = ViewBindings.findChildViewById(rootView, id);
      if (webLinkNavigationBackground == null) {
        break missingId;
      }

      id = R.id.web_link_navigation_container;
      ConstraintLayout webLinkNavigationContainer = ViewBindings.findChildViewById(rootView, id);
      if (webLinkNavigationContainer == null) {
        break missingId;
      }

      id = R.id.web_link_progress;
      ProgressBar webLinkProgress = ViewBindings.findChildViewById(rootView, id);
      if (webLinkProgress == null) {
        break missingId;
      }

      id = R.id.web_link_share_button;
      ImageButton webLinkShareButton = ViewBindings.findChildViewById(rootView, id);
      if (webLinkShareButton == null) {
        break missingId;
      }

      id = R.id.web_link_web_view;
      // The last lookup; a layout that lacks several views reports the earliest one in this order.
      NoZoomControlWebView webLinkWebView = ViewBindings.findChildViewById(rootView, id);
      if (webLinkWebView == null) {
        break missingId;
      }

      // The root is cast only here, so a root of the wrong type fails only after every child was
      // found.
      return new FragmentWebLinkBinding((LinearLayout) rootView, webLinkBackButton,
          webLinkForwardButton, webLinkNavigationBackground, webLinkNavigationContainer,
          webLinkProgress, webLinkShareButton, webLinkWebView);
    }
    // Example: if the share button is absent, id is R.id.web_link_share_button and the message
    // names that resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
