/*
 * Binds the two text views of a post list header under a root view that the caller already has;
 * bind is the only way in and throws if either id is missing.
 */
package com.quavaren.wallaby.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

import com.quavaren.wallaby.R;

public final class FragmentTwitterPostListBinding {
  @NonNull
  public final TextView twitterPostsButton;

  @NonNull
  public final TextView twitterPostsTitle;

  /**
   * Keeps no reference to the root, so the caller has to hold on to the root view itself.
   */
  public FragmentTwitterPostListBinding(@NonNull TextView twitterPostsButton,
      @NonNull TextView twitterPostsTitle) {
    this.twitterPostsButton = twitterPostsButton;
    this.twitterPostsTitle = twitterPostsTitle;
  }

  @NonNull
  public static FragmentTwitterPostListBinding bind(@NonNull View rootView) {
    // Holds the id of the last lookup, which is the missing one when the block is left early.
    int id;
    missingId: {
      id = R.id.twitter_posts_button;
      TextView twitterPostsButton = ViewBindings.findChildViewById(rootView, id);
      if (twitterPostsButton == null) {
        break missingId;
      }

      id = R.id.twitter_posts_title;
      TextView twitterPostsTitle = ViewBindings.findChildViewById(rootView, id);
      if (twitterPostsTitle == null) {
        break missingId;
      }

      // The root is required to be a LinearLayout
      LinearLayout rootLayout = (LinearLayout) rootView;
      return new FragmentTwitterPostListBinding(twitterPostsButton, twitterPostsTitle);
    }
    // Example: if only the title is absent, id is R.id.twitter_posts_title here and the message
    // names it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
