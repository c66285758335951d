/*
 * Collects the required views of the activity_main layout into one object, so callers reach each
 * view through a typed field instead of repeated lookups. Callers start at inflate, which builds
 * the view tree from the layout resource and can add it to a parent, or at bind when a tree
 * already exists. Both paths end in bind, which looks up each required id under the root and hands
 * the results to the constructor. All references are final, so a built object keeps the same views
 * for its whole life. A missing id stops construction with a NullPointerException that names it.
 */
package com.quavaren.wallaby.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBindings;

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.view.ColorableImageButton;
import com.quavaren.wallaby.R;

public final class ActivityMainBinding {
  /**
   * The same object that bind received, cast to LinearLayout, and the value getRoot returns.
   */
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final DrawerLayout drawerLayout;

  @NonNull
  public final ListView leftDrawer;

  @NonNull
  public final LinearLayout leftDrawerContainer;

  @NonNull
  public final FrameLayout mainBottomNav;

  @NonNull
  public final FrameLayout mainFullscreenContent;

  @NonNull
  public final RelativeLayout menuPlayerContainer;

  @NonNull
  public final FrameLayout menuWeatherContainer;

  @NonNull
  public final TextView nowPlayingDescription;

  @NonNull
  public final ImageView nowPlayingDivider;

  @NonNull
  public final NetworkImageView nowPlayingImage;

  @NonNull
  public final ColorableImageButton nowPlayingPlayButton;

  @NonNull
  public final TextView nowPlayingSleepTimer;

  @NonNull
  public final TextView nowPlayingTitle;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Stores the references as given and checks nothing itself; the NonNull annotations only
   * document the contract, which bind meets by rejecting any absent view before calling here.
   */
  public ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull DrawerLayout drawerLayout,
      @NonNull ListView leftDrawer, @NonNull LinearLayout leftDrawerContainer,
      @NonNull FrameLayout mainBottomNav, @NonNull FrameLayout mainFullscreenContent,
      @NonNull RelativeLayout menuPlayerContainer, @NonNull FrameLayout menuWeatherContainer,
      @NonNull TextView nowPlayingDescription, @NonNull ImageView nowPlayingDivider,
      @NonNull NetworkImageView nowPlayingImage, @NonNull ColorableImageButton nowPlayingPlayButton,
      @NonNull TextView nowPlayingSleepTimer, @NonNull TextView nowPlayingTitle,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.drawerLayout = drawerLayout;
    this.leftDrawer = leftDrawer;
    this.leftDrawerContainer = leftDrawerContainer;
    this.mainBottomNav = mainBottomNav;
    this.mainFullscreenContent = mainFullscreenContent;
    this.menuPlayerContainer = menuPlayerContainer;
    this.menuWeatherContainer = menuWeatherContainer;
    this.nowPlayingDescription = nowPlayingDescription;
    this.nowPlayingDivider = nowPlayingDivider;
    this.nowPlayingImage = nowPlayingImage;
    this.nowPlayingPlayButton = nowPlayingPlayButton;
    this.nowPlayingSleepTimer = nowPlayingSleepTimer;
    this.nowPlayingTitle = nowPlayingTitle;
    this.toolbar = toolbar;
  }

  /**
   * The outermost view of the tree, which the caller must place on screen itself when inflate was
   * not asked to attach it.
   */
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the inflated root gets no layout parameters from a container and is left
   * unattached.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater gets the parent with false so it can derive layout parameters from it without
   * adding the view; the addView below does the attaching. A true attachToParent with a null
   * parent fails at addView with a NullPointerException.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups run in a fixed order and stop at the first absent id. When several views are missing,
   * the exception names only the earliest; for example, left_drawer is reported ahead of toolbar.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Leaving the block early keeps the id of the missing view for the exception below.
    int id;
    missingId: {
      id = R.id.drawer_layout;
      // findChildViewById searches below the root and returns null when the id is absent. Its
      // result is cast to the declared type, so a view of another class carrying this id throws
      // ClassCastException here instead of reaching the missing-id message.
      DrawerLayout drawerLayout = ViewBindings.findChildViewById(rootView, id);
      if (drawerLayout == null) {
        break missingId;
      }

      id = R.id.left_drawer;
      ListView leftDrawer = ViewBindings.findChildViewById(rootView, id);
      if (leftDrawer == null) {
        break missingId;
      }

      id = R.id.left_drawer_container;
      LinearLayout leftDrawerContainer = ViewBindings.findChildViewById(rootView, id);
      if (leftDrawerContainer == null) {
        break missingId;
      }

      id = R.id.main_bottom_nav;
      FrameLayout mainBottomNav = ViewBindings.findChildViewById(rootView, id);
      if (mainBottomNav == null) {
        break missingId;
      }

      id = R.id.main_fullscreen_content;
      FrameLayout mainFullscreenContent = ViewBindings.findChildViewById(rootView, id);
      if (mainFullscreenContent == null) {
        break missingId;
      }

      id = R.id.menu_player_container;
      RelativeLayout menuPlayerContainer = ViewBindings.findChildViewById(rootView, id);
      if (menuPlayerContainer == null) {
        break missingId;
      }

      id = R.id.menu_weather_container;
      FrameLayout menuWeatherContainer = ViewBindings.findChildViewById(rootView, id);
      if (menuWeatherContainer == null) {
        break missingId;
      }

      id = R.id.now_playing_description;
      TextView nowPlayingDescription = ViewBindings.findChildViewById(rootView, id);
      if (nowPlayingDescription == null) {
        break missingId;
      }

      id = R.id.now_playing_divider;
      ImageView nowPlayingDivider = ViewBindings.findChildViewById(rootView, id);
      if (nowPlayingDivider == null) {
        break missingId;
      }

      id = R.id.now_playing_image;
      NetworkImageView nowPlayingImage = ViewBindings.findChildViewById(rootView, id);
      if (nowPlayingImage == null) {
        break missingId;
      }

      id = R.id.now_playing_play_button;
      ColorableImageButton nowPlayingPlayButton = ViewBindings.findChildViewById(rootView, id);
      if (nowPlayingPlayButton == null) {
        break missingId;
      }

      id = R.id.now_playing_sleep_timer;
      TextView nowPlayingSleepTimer = ViewBindings.findChildViewById(rootView, id);
      if (nowPlayingSleepTimer == null) {
        break missingId;
      }

      id = R.id.now_playing_title;
      TextView nowPlayingTitle = ViewBindings.findChildViewById(rootView, id);
      if (nowPlayingTitle == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // This cast requires the layout's root to be a LinearLayout. Any other root type throws
      // ClassCastException, and only after every lookup has already succeeded.
      return new ActivityMainBinding((LinearLayout) rootView, drawerLayout, leftDrawer,
          leftDrawerContainer, mainBottomNav, mainFullscreenContent, menuPlayerContainer,
          menuWeatherContainer, nowPlayingDescription, nowPlayingDivider, nowPlayingImage,
          nowPlayingPlayButton, nowPlayingSleepTimer, nowPlayingTitle, toolbar);
    }
    // getResourceName turns the numeric id into its full package:id/entry form, so the message
    // shows a readable name rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
