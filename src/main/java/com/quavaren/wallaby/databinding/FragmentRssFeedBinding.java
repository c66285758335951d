/*
 * Holds typed references to the views of an RSS feed screen, found by id under a root view that
 * the caller has already inflated. The bind method is the only way in. It looks up each required
 * view in a fixed order, throws as soon as one is absent, and otherwise builds the object from the
 * views it found. There is no inflate method or root accessor, so the caller keeps and places the
 * root view itself.
 */
package com.quavaren.wallaby.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.quavaren.wallaby.R;

public final class FragmentRssFeedBinding {
  /**
   * Found by the platform id android.R.id.empty rather than an app id, as the list below is found
   * by android.R.id.list.
   */
  @NonNull
  public final TextView empty;

  @NonNull
  public final RecyclerView list;

  @NonNull
  public final LinearLayout listContainer;

  @NonNull
  public final FrameLayout listProgressContainer;

  @NonNull
  public final Button rssFeedAllButton;

  @NonNull
  public final Button rssFeedButton2;

  @NonNull
  public final Button rssFeedButton3;

  @NonNull
  public final LinearLayout rssFeedButtonContainer;

  /**
   * Stores each argument as given and checks nothing, so bind is the path that guarantees each
   * field refers to a view it actually found.
   */
  public FragmentRssFeedBinding(@NonNull TextView empty, @NonNull RecyclerView list,
      @NonNull LinearLayout listContainer, @NonNull FrameLayout listProgressContainer,
      @NonNull Button rssFeedAllButton, @NonNull Button rssFeedButton2,
      @NonNull Button rssFeedButton3, @NonNull LinearLayout rssFeedButtonContainer) {
    this.empty = empty;
    this.list = list;
    this.listContainer = listContainer;
    this.listProgressContainer = listProgressContainer;
    this.rssFeedAllButton = rssFeedAllButton;
    this.rssFeedButton2 = rssFeedButton2;
    this.rssFeedButton3 = rssFeedButton3;
    this.rssFeedButtonContainer = rssFeedButtonContainer;
  }

  @NonNull
  public static FragmentRssFeedBinding bind(@NonNull View rootView) {
    // Always holds the id of the most recent lookup, so when a break leaves the block it names the
    // view that was missing.
    int id;
    // Each break skips the return and falls through to the error path after the block; reaching
    // the return means every lookup succeeded.
    missingId: {
      id = android.R.id.empty;
      // The result type is inferred from the assignment, so a view that has this id but is of
      // another class throws ClassCastException here instead of taking the null path.
      TextView empty = ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }

      id = android.R.id.list;
      RecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.list_container;
      LinearLayout listContainer = ViewBindings.findChildViewById(rootView, id);
      if (listContainer == null) {
        break missingId;
      }

      id = R.id.list_progress;
      // This id must be present for bind to succeed, like every other lookup in the block.
      ProgressBar listProgress = ViewBindings.findChildViewById(rootView, id);
      if (listProgress == null) {
        break missingId;
      }

      id = R.id.list_progress_container;
      FrameLayout listProgressContainer = ViewBindings.findChildViewById(rootView, id);
      if (listProgressContainer == null) {
        break missingId;
      }

      id = R.id.rss_feed_all_button;
      Button rssFeedAllButton = ViewBindings.findChildViewById(rootView, id);
      if (rssFeedAllButton == null) {
        break missingId;
      }

      id = R.id.rss_feed_button_2;
      Button rssFeedButton2 = ViewBindings.findChildViewById(rootView, id);
      if (rssFeedButton2 == null) {
        break missingId;
      }

      id = R.id.rss_feed_button_3;
      Button rssFeedButton3 = ViewBindings.findChildViewById(rootView, id);
      if (rssFeedButton3 == null) {
        break missingId;
      }

      id = R.id.rss_feed_button_container;
      LinearLayout rssFeedButtonContainer = ViewBindings.findChildViewById(rootView, id);
      if (rssFeedButtonContainer == null) {
        break missingId;
      }

      id = R.id.this_progress_text;
      TextView thisProgressText = ViewBindings.findChildViewById(rootView, id);
      if (thisProgressText == null) {
        break missingId;
      }

      // The root is required to be a LinearLayout
      LinearLayout rootLayout = (LinearLayout) rootView;
      return new FragmentRssFeedBinding(empty, list, listContainer,
          listProgressContainer, rssFeedAllButton, rssFeedButton2, rssFeedButton3,
          rssFeedButtonContainer);
    }
    // Example: if only the list is absent, id is android.R.id.list at this point, and
    // getResourceName turns it into its full name, android:id/list.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view surfaces as NullPointerException at bind time, not later when a field is
    // read.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
