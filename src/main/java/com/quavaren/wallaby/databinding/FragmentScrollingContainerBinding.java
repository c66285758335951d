/*
 * Wraps a scrolling container layout whose root is a FrameLayout, either by inflating it or by
 * binding a view that already exists. The inflate method always hands its result to bind, which
 * checks four ids in order and throws on the first one missing. The root is kept and returned by
 * getRoot, so the caller can place it in the view hierarchy.
 */
package com.quavaren.wallaby.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.quavaren.wallaby.R;

public final class FragmentScrollingContainerBinding {
  /**
   * The layout's top view, kept so getRoot can return it after inflate or bind.
   */
  @NonNull
  public final FrameLayout rootView;

  @NonNull
  public final FrameLayout scrollingContainerFull;

  @NonNull
  public final FrameLayout scrollingContainerMain;

  @NonNull
  public final LinearLayout scrollingContainerScrollContainer;

  @NonNull
  public final ScrollView scrollingContainerScroller;

  public FragmentScrollingContainerBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout scrollingContainerFull, @NonNull FrameLayout scrollingContainerMain,
      @NonNull LinearLayout scrollingContainerScrollContainer,
      @NonNull ScrollView scrollingContainerScroller) {
    this.rootView = rootView;
    this.scrollingContainerFull = scrollingContainerFull;
    this.scrollingContainerMain = scrollingContainerMain;
    this.scrollingContainerScrollContainer = scrollingContainerScrollContainer;
    this.scrollingContainerScroller = scrollingContainerScroller;
  }

  /**
   * Returns the same root that was passed to bind, so a caller that inflated through this class
   * gets the view to add or return.
   */
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentScrollingContainerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent while attachToRoot is false lets the root get layout params that suit the
    // parent, without attaching it yet.
    View root = inflater.inflate(R.layout.fragment_scrolling_container, parent, false);
    // With attachToParent true the parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentScrollingContainerBinding bind(@NonNull View rootView) {
    // Holds the id of the last lookup, so the error path can report which view was absent.
    int id;
    missingId: {
      // The root is cast before any lookup, so a root that is not a FrameLayout throws
      // ClassCastException before any id is checked.
      FrameLayout rootViewContainer = (FrameLayout) rootView;

      id = R.id.scrolling_container_full;
      LinearLayout scrollingContainerFull = ViewBindings.findChildViewById(rootView, id);
      if (scrollingContainerFull == null) {
        break missingId;
      }

      id = R.id.scrolling_container_main;
      FrameLayout scrollingContainerMain = ViewBindings.findChildViewById(rootView, id);
      if (scrollingContainerMain == null) {
        break missingId;
      }

      id = R.id.scrolling_container_scroll_container;
      LinearLayout scrollingContainerScrollContainer = ViewBindings.findChildViewById(rootView, id);
      if (scrollingContainerScrollContainer == null) {
        break missingId;
      }

      id = R.id.scrolling_container_scroller;
      // The last lookup; when several views are absent, the one found earliest in this order is
      // reported.
      ScrollView scrollingContainerScroller = ViewBindings.findChildViewById(rootView, id);
      if (scrollingContainerScroller == null) {
        break missingId;
      }

      return new FragmentScrollingContainerBinding((FrameLayout) rootView, rootViewContainer,
          scrollingContainerMain, scrollingContainerScrollContainer, scrollingContainerScroller);
    }
    // Example: if the first lookup succeeds but scrolling_container_main is absent, id still holds
    // that id here and the message names it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
