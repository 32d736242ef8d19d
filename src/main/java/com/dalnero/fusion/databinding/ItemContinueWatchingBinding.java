/*
 * Wraps a card layout whose RelativeLayout root holds four required child views, each in a typed
 * final field, with the root also exposed as fdContinueCard. Either inflate overload inflates the
 * layout and passes its root to bind, which resolves the children in order and throws on the first
 * id it cannot find.
 */
package com.dalnero.fusion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalnero.fusion.R;

public final class ItemContinueWatchingBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FrameLayout cardImageContainer;

  @NonNull
  public final RelativeLayout fdContinueCard;

  @NonNull
  public final ImageView ivMovie;

  @NonNull
  public final RelativeLayout layoutCardContainer;

  @NonNull
  public final ProgressBar seekBar;

  private ItemContinueWatchingBinding(@NonNull RelativeLayout rootView,
      @NonNull FrameLayout cardImageContainer, @NonNull RelativeLayout fdContinueCard,
      @NonNull ImageView ivMovie, @NonNull RelativeLayout layoutCardContainer,
      @NonNull ProgressBar seekBar) {
    this.rootView = rootView;
    this.cardImageContainer = cardImageContainer;
    this.fdContinueCard = fdContinueCard;
    this.ivMovie = ivMovie;
    this.layoutCardContainer = layoutCardContainer;
    this.seekBar = seekBar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemContinueWatchingBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attaching, so the caller must add getRoot() to a view tree.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemContinueWatchingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only lets the inflater build layout params for the root. Passing false keeps the
    // returned view the layout's root rather than the parent.
    View root = inflater.inflate(R.layout.item_continue_watching, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true throws NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemContinueWatchingBinding bind(@NonNull View rootView) {
    int id;
    // id is reassigned before every lookup so that the error code after this block can name the
    // one that failed.
    missingId: {
      id = R.id.card_image_container;
      FrameLayout cardImageContainer = ViewBindings.findChildViewById(rootView, id);
      if (cardImageContainer == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a RelativeLayout. This runs only after
      // card_image_container has been found.
      RelativeLayout fdContinueCard = (RelativeLayout) rootView;

      id = R.id.iv_movie;
      ImageView ivMovie = ViewBindings.findChildViewById(rootView, id);
      if (ivMovie == null) {
        break missingId;
      }

      id = R.id.layout_card_container;
      // A separate child found by id, distinct from the RelativeLayout root even though it has the
      // same type.
      RelativeLayout layoutCardContainer = ViewBindings.findChildViewById(rootView, id);
      if (layoutCardContainer == null) {
        break missingId;
      }

      id = R.id.seekBar;
      ProgressBar seekBar = ViewBindings.findChildViewById(rootView, id);
      if (seekBar == null) {
        break missingId;
      }

      return new ItemContinueWatchingBinding((RelativeLayout) rootView, cardImageContainer,
          fdContinueCard, ivMovie, layoutCardContainer, seekBar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
