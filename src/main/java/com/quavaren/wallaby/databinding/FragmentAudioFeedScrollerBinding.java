/*
 * Holds the root FrameLayout of fragment_audio_feed_scroller together with its next and previous
 * ColorableImageButtons and the RecyclerView. bind resolves the three child ids in order, then
 * builds the holder. inflate produces the view tree and delegates to bind, so both entry points
 * share the same checks.
 */
package com.quavaren.wallaby.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.quavaren.view.ColorableImageButton;
import com.quavaren.wallaby.R;

public final class FragmentAudioFeedScrollerBinding {
  @NonNull
  public final FrameLayout rootView;

  @NonNull
  public final ColorableImageButton audioFeedScrollerNextButton;

  @NonNull
  public final ColorableImageButton audioFeedScrollerPreviousButton;

  @NonNull
  public final RecyclerView audioFullScroller;

  public FragmentAudioFeedScrollerBinding(@NonNull FrameLayout rootView,
      @NonNull ColorableImageButton audioFeedScrollerNextButton,
      @NonNull ColorableImageButton audioFeedScrollerPreviousButton,
      @NonNull RecyclerView audioFullScroller) {
    this.rootView = rootView;
    this.audioFeedScrollerNextButton = audioFeedScrollerNextButton;
    this.audioFeedScrollerPreviousButton = audioFeedScrollerPreviousButton;
    this.audioFullScroller = audioFullScroller;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAudioFeedScrollerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating detached makes the return value the FrameLayout root that bind casts, while parent
    // still supplies layout params. Attaching happens afterwards, and attachToParent true with a
    // null parent is not allowed.
    View root = inflater.inflate(R.layout.fragment_audio_feed_scroller, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAudioFeedScrollerBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup writes id before searching, so after a break the exception below names the view
    // whose lookup returned null. Later lookups are skipped.
    missingId: {
      id = R.id.audio_feed_scroller_next_button;
      ColorableImageButton audioFeedScrollerNextButton = ViewBindings.findChildViewById(rootView, id);
      if (audioFeedScrollerNextButton == null) {
        break missingId;
      }

      id = R.id.audio_feed_scroller_previous_button;
      ColorableImageButton audioFeedScrollerPreviousButton = ViewBindings.findChildViewById(rootView, id);
      if (audioFeedScrollerPreviousButton == null) {
        break missingId;
      }

      id = R.id.audio_full_scroller;
      RecyclerView audioFullScroller = ViewBindings.findChildViewById(rootView, id);
      if (audioFullScroller == null) {
        break missingId;
      }

      // The two buttons share a type, so their order here must match the constructor's parameter
      // order.
      return new FragmentAudioFeedScrollerBinding((FrameLayout) rootView,
          audioFeedScrollerNextButton, audioFeedScrollerPreviousButton, audioFullScroller);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
