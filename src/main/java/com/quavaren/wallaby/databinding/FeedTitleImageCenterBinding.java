/*
 * Binds the two required views of the feed_title_image_center layout, a title text and a network
 * image, under a ConstraintLayout root. inflate builds the tree and hands it to bind. bind finds
 * both ids and throws a NullPointerException naming the first one that is absent.
 */
package com.quavaren.wallaby.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.wallaby.R;

public final class FeedTitleImageCenterBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final TextView rssFeedTitle;

  @NonNull
  public final NetworkImageView rssFeedTitleImage;

  public FeedTitleImageCenterBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView rssFeedTitle, @NonNull NetworkImageView rssFeedTitleImage) {
    this.rootView = rootView;
    this.rssFeedTitle = rssFeedTitle;
    this.rssFeedTitleImage = rssFeedTitleImage;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Only this three-argument form exists here. The parent lends layout parameters to the inflater,
   * while addView does the attaching, so a true flag needs a non-null parent.
   */
  @NonNull
  public static FeedTitleImageCenterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.feed_title_image_center, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The title is checked before the image, so if both are missing the message names
   * rss_feed_title.
   */
  @NonNull
  public static FeedTitleImageCenterBinding bind(@NonNull View rootView) {
    // Leaving the block early keeps the id of the missing view for the exception below.
    int id;
    missingId: {
      id = R.id.rss_feed_title;
      TextView rssFeedTitle = ViewBindings.findChildViewById(rootView, id);
      if (rssFeedTitle == null) {
        break missingId;
      }

      id = R.id.rss_feed_title_image;
      NetworkImageView rssFeedTitleImage = ViewBindings.findChildViewById(rootView, id);
      if (rssFeedTitleImage == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout, or this cast throws ClassCastException after both
      // lookups have succeeded.
      return new FeedTitleImageCenterBinding((ConstraintLayout) rootView, rssFeedTitle,
          rssFeedTitleImage);
    }
    // The id is turned into its package:id/entry name for a readable message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
