/*
 * Gives typed access to the item_pager layout: a RelativeLayout root holding one image and two
 * text views, imgfilme2, namefilme2 and rate2. inflate builds the layout and hands its root to
 * bind, which looks up the three children in order and throws naming the first one absent. Only
 * after that is the private constructor called.
 */
package com.dalnero.fusion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalnero.fusion.R;

public final class ItemPagerBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView imgfilme2;

  @NonNull
  public final TextView namefilme2;

  @NonNull
  public final TextView rate2;

  private ItemPagerBinding(@NonNull RelativeLayout rootView, @NonNull ImageView imgfilme2,
      @NonNull TextView namefilme2, @NonNull TextView rate2) {
    this.rootView = rootView;
    this.imgfilme2 = imgfilme2;
    this.namefilme2 = namefilme2;
    this.rate2 = rate2;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPagerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPagerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps root as the inflated layout. The parent, if any, only supplies
    // LayoutParams, and addView below needs it to be non-null.
    View root = inflater.inflate(R.layout.item_pager, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPagerBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first one missing is reported by its ID.
    int id;
    missingId: {
      id = R.id.imgfilme2;
      ImageView imgfilme2 = ViewBindings.findChildViewById(rootView, id);
      if (imgfilme2 == null) {
        break missingId;
      }

      id = R.id.namefilme2;
      TextView namefilme2 = ViewBindings.findChildViewById(rootView, id);
      if (namefilme2 == null) {
        break missingId;
      }

      id = R.id.rate2;
      TextView rate2 = ViewBindings.findChildViewById(rootView, id);
      if (rate2 == null) {
        break missingId;
      }

      // The root is cast after the lookups, so a root that is not a RelativeLayout but has all
      // three children fails here with ClassCastException rather than with the missing-view
      // message.
      return new ItemPagerBinding((RelativeLayout) rootView, imgfilme2, namefilme2, rate2);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
