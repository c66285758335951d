/*
 * Collects the required views of the activity_main_full_menu layout into one typed object,
 * following the same inflate-then-bind path as the other bindings. inflate builds the tree from
 * the layout resource and can attach it to a parent, then calls bind, which is also the entry
 * point for an existing tree. bind takes the drawer from the root view itself and looks up every
 * other required id beneath it, in a fixed order. The first absent id ends construction with a
 * NullPointerException naming it. Once built, the object only holds final references.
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

public final class ActivityMainFullMenuBinding {
  /**
   * Holds the same instance as drawerLayout, because bind uses the root itself as the drawer.
   */
  @NonNull
  public final DrawerLayout rootView;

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
   * Assigns each argument to its field without checks; bind guarantees each one is present before
   * calling. The first two arguments are expected to be one object.
   */
  public ActivityMainFullMenuBinding(@NonNull DrawerLayout rootView,
      @NonNull DrawerLayout drawerLayout, @NonNull ListView leftDrawer,
      @NonNull LinearLayout leftDrawerContainer, @NonNull FrameLayout mainBottomNav,
      @NonNull FrameLayout mainFullscreenContent, @NonNull RelativeLayout menuPlayerContainer,
      @NonNull FrameLayout menuWeatherContainer, @NonNull TextView nowPlayingDescription,
      @NonNull ImageView nowPlayingDivider, @NonNull NetworkImageView nowPlayingImage,
      @NonNull ColorableImageButton nowPlayingPlayButton, @NonNull TextView nowPlayingSleepTimer,
      @NonNull TextView nowPlayingTitle, @NonNull Toolbar toolbar) {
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
   * Returns the DrawerLayout at the top of the tree, the view a caller shows itself when inflate
   * did not attach it.
   */
  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attaching, so the root gets no layout parameters from a
   * container.
   */
  @NonNull
  public static ActivityMainFullMenuBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent goes to the inflater with false so layout parameters come from it while addView
   * below does the actual attaching. A true attachToParent with a null parent throws
   * NullPointerException at addView.
   */
  @NonNull
  public static ActivityMainFullMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_main_full_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks run in order and the first failure decides the reported id. For example, if both
   * left_drawer and toolbar were absent, the message would name left_drawer.
   */
  @NonNull
  public static ActivityMainFullMenuBinding bind(@NonNull View rootView) {
    // Leaving the block early keeps the id of the missing view for the exception below.
    int id;
    missingId: {
      id = R.id.logo;
      ImageView logo = ViewBindings.findChildViewById(rootView, id);
      if (logo == null) {
        break missingId;
      }

      // The drawer is the root view rather than one of its descendants, so it is cast instead of
      // looked up. A root of any other type throws ClassCastException here, before the remaining
      // lookups run.
      DrawerLayout drawerLayout = (DrawerLayout) rootView;

      id = R.id.left_drawer;
      // The returned view is cast to the declared type, so a view of another class with this id
      // throws ClassCastException rather than the missing-id exception.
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

      // Casting rootView again yields the same DrawerLayout already held in drawerLayout, so both
      // fields point at one object.
      return new ActivityMainFullMenuBinding((DrawerLayout) rootView, drawerLayout, leftDrawer,
          leftDrawerContainer, mainBottomNav, mainFullscreenContent, menuPlayerContainer,
          menuWeatherContainer, nowPlayingDescription, nowPlayingDivider, nowPlayingImage,
          nowPlayingPlayButton, nowPlayingSleepTimer, nowPlayingTitle, toolbar);
    }
    // getResourceName gives the id's full package:id/entry form, making the message readable
    // instead of a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
