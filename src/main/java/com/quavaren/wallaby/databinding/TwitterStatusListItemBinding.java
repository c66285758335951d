/*
 * Collects the views of a status list item from an already inflated view. bind checks ten ids in a
 * fixed order, from twitter_item_layout to twitter_item_twitter_button, and throws naming the
 * first one missing. It then casts the root to RelativeLayout and builds a binding with the nine
 * views after the layout. Unlike the other bindings here, it keeps no reference to the root and
 * has no getRoot or inflate method, so the caller must keep the root view itself.
 */
package com.quavaren.wallaby.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.view.ColorableImageButton;
import com.quavaren.wallaby.R;

public final class TwitterStatusListItemBinding {

  public final TextView twitterItemDate;

  public final ColorableImageButton twitterItemFavoriteButton;

  public final TextView twitterItemFullName;

  public final NetworkImageView twitterItemImage;

  public final ColorableImageButton twitterItemReplyButton;

  public final ColorableImageButton twitterItemRetweetButton;

  public final TextView twitterItemScreenName;

  public final TextView twitterItemStatus;

  public final ColorableImageButton twitterItemTwitterButton;

  /**
   * The argument order here must match the order bind passes them in, since several parameters
   * share a type.
   */
  public TwitterStatusListItemBinding(TextView twitterItemDate,
      ColorableImageButton twitterItemFavoriteButton, TextView twitterItemFullName,
      NetworkImageView twitterItemImage, ColorableImageButton twitterItemReplyButton,
      ColorableImageButton twitterItemRetweetButton, TextView twitterItemScreenName,
      TextView twitterItemStatus, ColorableImageButton twitterItemTwitterButton) {
    this.twitterItemDate = twitterItemDate;
    this.twitterItemFavoriteButton = twitterItemFavoriteButton;
    this.twitterItemFullName = twitterItemFullName;
    this.twitterItemImage = twitterItemImage;
    this.twitterItemReplyButton = twitterItemReplyButton;
    this.twitterItemRetweetButton = twitterItemRetweetButton;
    this.twitterItemScreenName = twitterItemScreenName;
    this.twitterItemStatus = twitterItemStatus;
    this.twitterItemTwitterButton = twitterItemTwitterButton;
  }

  public static TwitterStatusListItemBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The layout must be present for bind to succeed, yet the binding keeps no field for it.
      id = R.id.twitter_item_layout;
      LinearLayout twitterItemLayout = ViewBindings.findChildViewById(rootView, id);
      if (twitterItemLayout == null) {
        break missingId;
      }

      // The lookups run in this order, so with several views missing, the message names the first
      // in this sequence.
      id = R.id.twitter_item_date;
      TextView twitterItemDate = ViewBindings.findChildViewById(rootView, id);
      if (twitterItemDate == null) {
        break missingId;
      }

      id = R.id.twitter_item_favorite_button;
      ColorableImageButton twitterItemFavoriteButton = ViewBindings.findChildViewById(rootView, id);
      if (twitterItemFavoriteButton == null) {
        break missingId;
      }

      id = R.id.twitter_item_full_name;
      TextView twitterItemFullName = ViewBindings.findChildViewById(rootView, id);
      if (twitterItemFullName == null) {
        break missingId;
      }

      id = R.id.twitter_item_image;
      NetworkImageView twitterItemImage = ViewBindings.findChildViewById(rootView, id);
      if (twitterItemImage == null) {
        break missingId;
      }

      id = R.id.twitter_item_reply_button;
      ColorableImageButton twitterItemReplyButton = ViewBindings.findChildViewById(rootView, id);
      if (twitterItemReplyButton == null) {
        break missingId;
      }

      id = R.id.twitter_item_retweet_button;
      ColorableImageButton twitterItemRetweetButton = ViewBindings.findChildViewById(rootView, id);
      if (twitterItemRetweetButton == null) {
        break missingId;
      }

      id = R.id.twitter_item_screen_name;
      TextView twitterItemScreenName = ViewBindings.findChildViewById(rootView, id);
      if (twitterItemScreenName == null) {
        break missingId;
      }

      id = R.id.twitter_item_status;
      TextView twitterItemStatus = ViewBindings.findChildViewById(rootView, id);
      if (twitterItemStatus == null) {
        break missingId;
      }

      id = R.id.twitter_item_twitter_button;
      ColorableImageButton twitterItemTwitterButton = ViewBindings.findChildViewById(rootView, id);
      if (twitterItemTwitterButton == null) {
        break missingId;
      }

      // The root must be a RelativeLayout; any other type throws ClassCastException before a
      // binding is built.
      RelativeLayout rootLayout = (RelativeLayout) rootView;
      return new TwitterStatusListItemBinding(twitterItemDate, twitterItemFavoriteButton, twitterItemFullName, twitterItemImage, twitterItemReplyButton, twitterItemRetweetButton, twitterItemScreenName, twitterItemStatus, twitterItemTwitterButton);
    }
    // Only reached through a break, with id naming the lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
