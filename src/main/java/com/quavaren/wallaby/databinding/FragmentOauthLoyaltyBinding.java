/*
 * Binds the loyalty sign-in screen from fragment_oauth_loyalty: a FrameLayout root with legal,
 * login and logout buttons, a loading container, and title and description texts. bind looks up
 * eight ids in order, including an action button and a progress bar that it only checks for
 * presence. It builds the holder when all eight exist; otherwise it throws, naming the first
 * absent id. inflate creates the tree and delegates to bind.
 */
package com.quavaren.wallaby.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.quavaren.wallaby.R;

public final class FragmentOauthLoyaltyBinding {
  @NonNull
  public final FrameLayout rootView;

  @NonNull
  public final Button buttonOauthLoyaltyLegal;

  @NonNull
  public final Button buttonOauthLoyaltyLogin;

  @NonNull
  public final Button buttonOauthLoyaltyLogout;

  @NonNull
  public final FrameLayout containerOauthLoyaltyLoading;

  @NonNull
  public final TextView textOauthLoyaltyDescription;

  @NonNull
  public final TextView textOauthLoyaltyTitle;

  /**
   * The three Button parameters share a type, so call sites must keep this order. Only bind's
   * lookups guarantee the arguments are non-null.
   */
  public FragmentOauthLoyaltyBinding(@NonNull FrameLayout rootView,
      @NonNull Button buttonOauthLoyaltyLegal, @NonNull Button buttonOauthLoyaltyLogin,
      @NonNull Button buttonOauthLoyaltyLogout, @NonNull FrameLayout containerOauthLoyaltyLoading,
      @NonNull TextView textOauthLoyaltyDescription, @NonNull TextView textOauthLoyaltyTitle) {
    this.rootView = rootView;
    this.buttonOauthLoyaltyLegal = buttonOauthLoyaltyLegal;
    this.buttonOauthLoyaltyLogin = buttonOauthLoyaltyLogin;
    this.buttonOauthLoyaltyLogout = buttonOauthLoyaltyLogout;
    this.containerOauthLoyaltyLoading = containerOauthLoyaltyLoading;
    this.textOauthLoyaltyDescription = textOauthLoyaltyDescription;
    this.textOauthLoyaltyTitle = textOauthLoyaltyTitle;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentOauthLoyaltyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating unattached makes the FrameLayout root the result that bind casts. parent, if any,
    // still supplies layout params, and it must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_oauth_loyalty, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentOauthLoyaltyBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Required by the layout but not kept as a field.
      id = R.id.button_oauth_loyalty_action;
      // This check runs first, so a layout without button_oauth_loyalty_action is reported by that
      // id no matter what else is absent. A different view class under this id throws
      // ClassCastException.
      if ((Button) ViewBindings.findChildViewById(rootView, id) == null) {
        break missingId;
      }

      id = R.id.button_oauth_loyalty_legal;
      Button buttonOauthLoyaltyLegal = ViewBindings.findChildViewById(rootView, id);
      if (buttonOauthLoyaltyLegal == null) {
        break missingId;
      }

      id = R.id.button_oauth_loyalty_login;
      Button buttonOauthLoyaltyLogin = ViewBindings.findChildViewById(rootView, id);
      if (buttonOauthLoyaltyLogin == null) {
        break missingId;
      }

      id = R.id.button_oauth_loyalty_logout;
      Button buttonOauthLoyaltyLogout = ViewBindings.findChildViewById(rootView, id);
      if (buttonOauthLoyaltyLogout == null) {
        break missingId;
      }

      id = R.id.container_oauth_loyalty_loading;
      FrameLayout containerOauthLoyaltyLoading = ViewBindings.findChildViewById(rootView, id);
      if (containerOauthLoyaltyLoading == null) {
        break missingId;
      }

      // Required by the layout but not kept as a field.
      id = R.id.progress_oauth_loyalty;
      // This lookup sits between the loading container and the texts, so its absence is reported
      // only once the five earlier lookups have succeeded.
      if ((ProgressBar) ViewBindings.findChildViewById(rootView, id) == null) {
        break missingId;
      }

      id = R.id.text_oauth_loyalty_description;
      TextView textOauthLoyaltyDescription = ViewBindings.findChildViewById(rootView, id);
      if (textOauthLoyaltyDescription == null) {
        break missingId;
      }

      id = R.id.text_oauth_loyalty_title;
      TextView textOauthLoyaltyTitle = ViewBindings.findChildViewById(rootView, id);
      if (textOauthLoyaltyTitle == null) {
        break missingId;
      }

      // Only the six kept views are passed in. The two presence-only lookups leave no reference in
      // the holder.
      return new FragmentOauthLoyaltyBinding((FrameLayout) rootView, buttonOauthLoyaltyLegal,
          buttonOauthLoyaltyLogin, buttonOauthLoyaltyLogout, containerOauthLoyaltyLoading,
          textOauthLoyaltyDescription, textOauthLoyaltyTitle);
    }
    // id still holds the failed lookup's id, which is turned here into its full resource name for
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
