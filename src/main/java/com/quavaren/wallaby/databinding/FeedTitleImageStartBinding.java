/*
 * Wraps the feed_title_image_start layout's root ConstraintLayout and its two required children, a
 * title TextView and a NetworkImageView, in one holder whose references are public and final.
 * Callers either inflate the layout through inflate, which then calls bind, or hand an already
 * inflated root straight to bind. bind checks that both children exist before it builds the
 * holder.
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

public final class FeedTitleImageStartBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final TextView rssFeedTitle;

  @NonNull
  public final NetworkImageView rssFeedTitleImage;

  public FeedTitleImageStartBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView rssFeedTitle, @NonNull NetworkImageView rssFeedTitleImage) {
    this.rootView = rootView;
    this.rssFeedTitle = rssFeedTitle;
    this.rssFeedTitleImage = rssFeedTitleImage;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FeedTitleImageStartBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false keeps the returned view as the layout's own root, which
    // bind needs, and passing parent still lets it supply layout params. When attachToParent is
    // true, parent must be non-null.
    View root = inflater.inflate(R.layout.feed_title_image_start, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FeedTitleImageStartBinding bind(@NonNull View rootView) {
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

      return new FeedTitleImageStartBinding((ConstraintLayout) rootView, rssFeedTitle,
          rssFeedTitleImage);
    }
    // Reached only on a failed lookup, with id still holding that lookup's id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
