/*
 * Binds fragment_form_to_email, whose LinearLayout root holds a RecyclerView list and a title
 * TextView. inflate builds the tree, and bind checks both children before constructing the holder.
 */
package com.quavaren.wallaby.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.quavaren.wallaby.R;

public final class FragmentFormToEmailBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final RecyclerView listFormToEmail;

  @NonNull
  public final TextView textFormToEmailTitle;

  public FragmentFormToEmailBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView listFormToEmail, @NonNull TextView textFormToEmailTitle) {
    this.rootView = rootView;
    this.listFormToEmail = listFormToEmail;
    this.textFormToEmailTitle = textFormToEmailTitle;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentFormToEmailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false gives the new root layout params without returning
    // parent, so bind can cast the result to LinearLayout. A requested attach then needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.fragment_form_to_email, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFormToEmailBinding bind(@NonNull View rootView) {
    int id;
    // The list is looked up before the title, so when both are absent the error names
    // list_form_to_email.
    missingId: {
      id = R.id.list_form_to_email;
      RecyclerView listFormToEmail = ViewBindings.findChildViewById(rootView, id);
      if (listFormToEmail == null) {
        break missingId;
      }

      id = R.id.text_form_to_email_title;
      TextView textFormToEmailTitle = ViewBindings.findChildViewById(rootView, id);
      if (textFormToEmailTitle == null) {
        break missingId;
      }

      return new FragmentFormToEmailBinding((LinearLayout) rootView, listFormToEmail,
          textFormToEmailTitle);
    }
    // getResourceName turns the failed id into its full package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
