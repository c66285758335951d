/*
 * Gathers the required views of the activity_video layout into one object with a typed field for
 * each. inflate builds the tree from the layout resource, optionally adds it to a parent, and
 * passes the root to bind; bind can also be called directly on a tree that already exists. bind
 * looks up every required id under the root in a fixed order and builds the object only when all
 * of them are found. Otherwise it throws a NullPointerException naming the first id that was
 * absent. The fields are final and assigned once, so a binding keeps the same views for its
 * lifetime.
 */
package com.quavaren.wallaby.databinding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBindings;

import com.quavaren.view.ColorableImageButton;
import com.quavaren.view.YTPlayerView;
import com.quavaren.wallaby.R;

public final class ActivityVideoBinding {
  /**
   * The view bind received, cast to LinearLayout; getRoot returns it.
   */
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextView videoAuthor;

  @NonNull
  public final TextView videoAutoPlay;

  @NonNull
  public final ImageView videoBottomOverlay;

  @NonNull
  public final RelativeLayout videoControlsBottom;

  @NonNull
  public final RelativeLayout videoControlsTop;

  @NonNull
  public final TextView videoDate;

  /**
   * Typed as ColorableImageButton, so the view with this id must be that class or a subclass.
   * Otherwise the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final ColorableImageButton videoFavoriteButton;

  @NonNull
  public final RelativeLayout videoMain;

  @NonNull
  public final ColorableImageButton videoNextButton;

  @NonNull
  public final ColorableImageButton videoPlayButton;

  @NonNull
  public final ColorableImageButton videoPrevButton;

  @NonNull
  public final SeekBar videoSeekBar;

  @NonNull
  public final ColorableImageButton videoShareButton;

  @NonNull
  public final TextView videoSubtitle;

  /**
   * The lookup for this field requires a SurfaceView or subclass under the video_surface id.
   */
  @NonNull
  public final SurfaceView videoSurface;

  @NonNull
  public final TextView videoTime;

  @NonNull
  public final TextView videoTimeRemaining;

  @NonNull
  public final TextView videoTitle;

  @NonNull
  public final ImageView videoTopOverlay;

  /**
   * Found under the video_y_t_player id. It must be a YTPlayerView for bind to succeed.
   */
  @NonNull
  public final YTPlayerView videoYTPlayer;

  /**
   * Copies each reference into its final field with no checks of its own. bind is the caller that
   * ensures none are null, so code calling this directly must meet that itself.
   */
  public ActivityVideoBinding(@NonNull LinearLayout rootView, @NonNull Toolbar toolbar,
      @NonNull TextView videoAuthor, @NonNull TextView videoAutoPlay,
      @NonNull ImageView videoBottomOverlay, @NonNull RelativeLayout videoControlsBottom,
      @NonNull RelativeLayout videoControlsTop, @NonNull TextView videoDate,
      @NonNull ColorableImageButton videoFavoriteButton, @NonNull RelativeLayout videoMain,
      @NonNull ColorableImageButton videoNextButton, @NonNull ColorableImageButton videoPlayButton,
      @NonNull ColorableImageButton videoPrevButton, @NonNull SeekBar videoSeekBar,
      @NonNull ColorableImageButton videoShareButton, @NonNull TextView videoSubtitle,
      @NonNull SurfaceView videoSurface, @NonNull TextView videoTime,
      @NonNull TextView videoTimeRemaining, @NonNull TextView videoTitle,
      @NonNull ImageView videoTopOverlay, @NonNull YTPlayerView videoYTPlayer) {
    this.rootView = rootView;
    this.toolbar = toolbar;
    this.videoAuthor = videoAuthor;
    this.videoAutoPlay = videoAutoPlay;
    this.videoBottomOverlay = videoBottomOverlay;
    this.videoControlsBottom = videoControlsBottom;
    this.videoControlsTop = videoControlsTop;
    this.videoDate = videoDate;
    this.videoFavoriteButton = videoFavoriteButton;
    this.videoMain = videoMain;
    this.videoNextButton = videoNextButton;
    this.videoPlayButton = videoPlayButton;
    this.videoPrevButton = videoPrevButton;
    this.videoSeekBar = videoSeekBar;
    this.videoShareButton = videoShareButton;
    this.videoSubtitle = videoSubtitle;
    this.videoSurface = videoSurface;
    this.videoTime = videoTime;
    this.videoTimeRemaining = videoTimeRemaining;
    this.videoTitle = videoTitle;
    this.videoTopOverlay = videoTopOverlay;
    this.videoYTPlayer = videoYTPlayer;
  }

  /**
   * The top of the view tree, which a caller must add to the screen itself when inflate did not
   * attach it.
   */
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, so the root gets no container layout parameters and stays
   * unattached.
   */
  @NonNull
  public static ActivityVideoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passing the parent with false lets the inflater size the root with the parent's layout
   * parameters while leaving attachment to the addView call. If attachToParent is true, parent
   * must be non-null, or addView throws NullPointerException.
   */
  @NonNull
  public static ActivityVideoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_video, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks run in the order below and stop at the first missing id. For example, if both
   * video_seek_bar and video_title were absent, the exception would name video_seek_bar because it
   * is checked earlier.
   */
  @NonNull
  public static ActivityVideoBinding bind(@NonNull View rootView) {
    // Leaving the block early keeps the id of the missing view for the exception below.
    int id;
    missingId: {
      id = R.id.toolbar;
      // findChildViewById searches beneath the root and returns null for an absent id. Its result
      // is cast to the declared type, so a view of the wrong class throws ClassCastException here
      // instead.
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.video_author;
      TextView videoAuthor = ViewBindings.findChildViewById(rootView, id);
      if (videoAuthor == null) {
        break missingId;
      }

      id = R.id.video_auto_play;
      TextView videoAutoPlay = ViewBindings.findChildViewById(rootView, id);
      if (videoAutoPlay == null) {
        break missingId;
      }

      id = R.id.video_bottom_overlay;
      ImageView videoBottomOverlay = ViewBindings.findChildViewById(rootView, id);
      if (videoBottomOverlay == null) {
        break missingId;
      }

      id = R.id.video_controls_bottom;
      RelativeLayout videoControlsBottom = ViewBindings.findChildViewById(rootView, id);
      if (videoControlsBottom == null) {
        break missingId;
      }

      id = R.id.video_controls_top;
      RelativeLayout videoControlsTop = ViewBindings.findChildViewById(rootView, id);
      if (videoControlsTop == null) {
        break missingId;
      }

      id = R.id.video_date;
      TextView videoDate = ViewBindings.findChildViewById(rootView, id);
      if (videoDate == null) {
        break missingId;
      }

      id = R.id.video_favorite_button;
      ColorableImageButton videoFavoriteButton = ViewBindings.findChildViewById(rootView, id);
      if (videoFavoriteButton == null) {
        break missingId;
      }

      id = R.id.video_main;
      RelativeLayout videoMain = ViewBindings.findChildViewById(rootView, id);
      if (videoMain == null) {
        break missingId;
      }

      id = R.id.video_next_button;
      ColorableImageButton videoNextButton = ViewBindings.findChildViewById(rootView, id);
      if (videoNextButton == null) {
        break missingId;
      }

      id = R.id.video_play_button;
      ColorableImageButton videoPlayButton = ViewBindings.findChildViewById(rootView, id);
      if (videoPlayButton == null) {
        break missingId;
      }

      id = R.id.video_prev_button;
      ColorableImageButton videoPrevButton = ViewBindings.findChildViewById(rootView, id);
      if (videoPrevButton == null) {
        break missingId;
      }

      id = R.id.video_seek_bar;
      SeekBar videoSeekBar = ViewBindings.findChildViewById(rootView, id);
      if (videoSeekBar == null) {
        break missingId;
      }

      id = R.id.video_share_button;
      ColorableImageButton videoShareButton = ViewBindings.findChildViewById(rootView, id);
      if (videoShareButton == null) {
        break missingId;
      }

      id = R.id.video_subtitle;
      TextView videoSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (videoSubtitle == null) {
        break missingId;
      }

      id = R.id.video_surface;
      SurfaceView videoSurface = ViewBindings.findChildViewById(rootView, id);
      if (videoSurface == null) {
        break missingId;
      }

      id = R.id.video_time;
      TextView videoTime = ViewBindings.findChildViewById(rootView, id);
      if (videoTime == null) {
        break missingId;
      }

      id = R.id.video_time_remaining;
      TextView videoTimeRemaining = ViewBindings.findChildViewById(rootView, id);
      if (videoTimeRemaining == null) {
        break missingId;
      }

      id = R.id.video_title;
      TextView videoTitle = ViewBindings.findChildViewById(rootView, id);
      if (videoTitle == null) {
        break missingId;
      }

      id = R.id.video_top_overlay;
      ImageView videoTopOverlay = ViewBindings.findChildViewById(rootView, id);
      if (videoTopOverlay == null) {
        break missingId;
      }

      // Last lookup; reaching the constructor below means all twenty-one views were found.
      id = R.id.video_y_t_player;
      YTPlayerView videoYTPlayer = ViewBindings.findChildViewById(rootView, id);
      if (videoYTPlayer == null) {
        break missingId;
      }

      // The root must itself be a LinearLayout. Any other root type throws ClassCastException here
      // even though every child was found.
      return new ActivityVideoBinding((LinearLayout) rootView, toolbar, videoAuthor, videoAutoPlay,
          videoBottomOverlay, videoControlsBottom, videoControlsTop, videoDate, videoFavoriteButton,
          videoMain, videoNextButton, videoPlayButton, videoPrevButton, videoSeekBar,
          videoShareButton, videoSubtitle, videoSurface, videoTime, videoTimeRemaining, videoTitle,
          videoTopOverlay, videoYTPlayer);
    }
    // getResourceName converts the numeric id into its package:id/entry name, so the message
    // identifies the view by name rather than by number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
