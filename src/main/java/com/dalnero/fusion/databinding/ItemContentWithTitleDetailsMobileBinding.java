/*
 * Wraps a card layout whose ConstraintLayout root holds seven required child views, giving each a
 * typed final field. Both inflate overloads inflate the layout and hand its root to bind, which
 * can also wrap a view inflated elsewhere. bind resolves the children in a fixed order and throws
 * NullPointerException naming the first id it cannot find.
 */
package com.dalnero.fusion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalnero.fusion.R;

public final class ItemContentWithTitleDetailsMobileBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout cardImageContainer;

  @NonNull
  public final ConstraintLayout fdMovieCard;

  @NonNull
  public final ImageView imageFav;

  @NonNull
  public final ImageView ivMovie;

  @NonNull
  public final ConstraintLayout layoutCardContainer;

  @NonNull
  public final ProgressBar seekBar;

  @NonNull
  public final LinearLayout titleOverlayContainer;

  @NonNull
  public final TextView tvMovieTitle;

  private ItemContentWithTitleDetailsMobileBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout cardImageContainer, @NonNull ConstraintLayout fdMovieCard,
      @NonNull ImageView imageFav, @NonNull ImageView ivMovie,
      @NonNull ConstraintLayout layoutCardContainer, @NonNull ProgressBar seekBar,
      @NonNull LinearLayout titleOverlayContainer, @NonNull TextView tvMovieTitle) {
    this.rootView = rootView;
    this.cardImageContainer = cardImageContainer;
    this.fdMovieCard = fdMovieCard;
    this.imageFav = imageFav;
    this.ivMovie = ivMovie;
    this.layoutCardContainer = layoutCardContainer;
    this.seekBar = seekBar;
    this.titleOverlayContainer = titleOverlayContainer;
    this.tvMovieTitle = tvMovieTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemContentWithTitleDetailsMobileBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater cannot build layout params for the root, so its layout_
    // attributes are dropped and the caller must attach getRoot() itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemContentWithTitleDetailsMobileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is not forwarded. With true, the inflater would return the parent instead of
    // the layout's root, which bind needs, so attaching is done below.
    View root = inflater.inflate(R.layout.item_content_with_title_details_mobile, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true, since addView is called on it
      // directly.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemContentWithTitleDetailsMobileBinding bind(@NonNull View rootView) {
    int id;
    // Each step sets id before its lookup, so when a break leaves this labeled block, id still
    // holds the view that failed.
    missingId: {
      id = R.id.card_image_container;
      // findChildViewById yields null when nothing under rootView has this id. A view of another
      // class with the id throws ClassCastException at this assignment.
      FrameLayout cardImageContainer = ViewBindings.findChildViewById(rootView, id);
      if (cardImageContainer == null) {
        break missingId;
      }

      // fdMovieCard is the root itself, so it and rootView are one object. The cast throws
      // ClassCastException if the root is not a ConstraintLayout, and it runs only after
      // card_image_container has been found.
      ConstraintLayout fdMovieCard = (ConstraintLayout) rootView;

      id = R.id.image_fav;
      ImageView imageFav = ViewBindings.findChildViewById(rootView, id);
      if (imageFav == null) {
        break missingId;
      }

      id = R.id.iv_movie;
      ImageView ivMovie = ViewBindings.findChildViewById(rootView, id);
      if (ivMovie == null) {
        break missingId;
      }

      id = R.id.layout_card_container;
      ConstraintLayout layoutCardContainer = ViewBindings.findChildViewById(rootView, id);
      if (layoutCardContainer == null) {
        break missingId;
      }

      id = R.id.seekBar;
      ProgressBar seekBar = ViewBindings.findChildViewById(rootView, id);
      if (seekBar == null) {
        break missingId;
      }

      id = R.id.title_overlay_container;
      LinearLayout titleOverlayContainer = ViewBindings.findChildViewById(rootView, id);
      if (titleOverlayContainer == null) {
        break missingId;
      }

      id = R.id.tv_movie_title;
      TextView tvMovieTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvMovieTitle == null) {
        break missingId;
      }

      return new ItemContentWithTitleDetailsMobileBinding((ConstraintLayout) rootView,
          cardImageContainer, fdMovieCard, imageFav, ivMovie, layoutCardContainer, seekBar,
          titleOverlayContainer, tvMovieTitle);
    }
    // Gives the id's full package:type/entry name. Only the first missing view is reported, since
    // later ids are never checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
