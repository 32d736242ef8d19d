/*
 * Gives typed access to the item_home_poster layout, whose RelativeLayout root carries a movie
 * image and a card container. inflate builds the layout and hands its root to bind, which looks up
 * both children and throws if either is absent. The private constructor is reached only from bind.
 */
package com.dalnero.fusion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalnero.fusion.R;

public final class ItemHomePosterBinding implements ViewBinding {
  /**
   * Returned by getRoot and also exposed as fdHomePosterCard.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout fdHomePosterCard;

  @NonNull
  public final ImageView ivMovie;

  @NonNull
  public final RelativeLayout layoutCardContainer;

  private ItemHomePosterBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout fdHomePosterCard, @NonNull ImageView ivMovie,
      @NonNull RelativeLayout layoutCardContainer) {
    this.rootView = rootView;
    this.fdHomePosterCard = fdHomePosterCard;
    this.ivMovie = ivMovie;
    this.layoutCardContainer = layoutCardContainer;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemHomePosterBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the view is left detached and the root's layout_ attributes get no parent
    // LayoutParams.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemHomePosterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_home_poster, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemHomePosterBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first one missing is reported by its ID.
    int id;
    missingId: {
      RelativeLayout fdHomePosterCard = (RelativeLayout) rootView;

      id = R.id.iv_movie;
      // Only the root's descendants are searched, so an iv_movie ID set on the root itself would
      // not satisfy this lookup.
      ImageView ivMovie = ViewBindings.findChildViewById(rootView, id);
      if (ivMovie == null) {
        break missingId;
      }

      id = R.id.layout_card_container;
      RelativeLayout layoutCardContainer = ViewBindings.findChildViewById(rootView, id);
      if (layoutCardContainer == null) {
        break missingId;
      }

      return new ItemHomePosterBinding((RelativeLayout) rootView, fdHomePosterCard, ivMovie,
          layoutCardContainer);
    }
    // If both children are missing, only iv_movie, the first one checked, is named in the
    // exception.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
