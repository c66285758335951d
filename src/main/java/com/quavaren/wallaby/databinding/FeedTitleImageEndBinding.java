/*
 * Binds the two required views of the feed_title_image_end layout, a title text and a network
 * image, under a ConstraintLayout root. inflate creates the tree and passes it to bind. bind looks
 * up both ids and throws a NullPointerException naming the first one it cannot find.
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

public final class FeedTitleImageEndBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final TextView rssFeedTitle;

  @NonNull
  public final NetworkImageView rssFeedTitleImage;

  public FeedTitleImageEndBinding(@NonNull ConstraintLayout rootView,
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
   * This is the only inflate form in the class. The parent supplies layout parameters, and addView
   * attaches the view only when asked, which requires a non-null parent.
   */
  @NonNull
  public static FeedTitleImageEndBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.feed_title_image_end, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups go title first, then image. With both absent, the exception reports rss_feed_title.
   */
  @NonNull
  public static FeedTitleImageEndBinding bind(@NonNull View rootView) {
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

      // Succeeds only when the layout's root is a ConstraintLayout; otherwise ClassCastException
      // is thrown here.
      return new FeedTitleImageEndBinding((ConstraintLayout) rootView, rssFeedTitle,
          rssFeedTitleImage);
    }
    // Converts the missing numeric id into its package:id/entry name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
