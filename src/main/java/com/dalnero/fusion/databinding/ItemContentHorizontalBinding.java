/*
 * Gives typed access to the children of the item_content_horizontal layout, whose root must be an
 * androidx ConstraintLayout. Either inflate overload builds the tree and hands it to bind. bind
 * resolves each required child by id in a fixed order and, at the first miss, throws with that
 * id's name. rootView and fdMovieCard reference the same root object, and the card container is
 * also a ConstraintLayout.
 */
package com.dalnero.fusion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalnero.fusion.R;

public final class ItemContentHorizontalBinding implements ViewBinding {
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
  public final TextView tvMovieTitle;

  private ItemContentHorizontalBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout cardImageContainer, @NonNull ConstraintLayout fdMovieCard,
      @NonNull ImageView imageFav, @NonNull ImageView ivMovie,
      @NonNull ConstraintLayout layoutCardContainer, @NonNull ProgressBar seekBar,
      @NonNull TextView tvMovieTitle) {
    this.rootView = rootView;
    this.cardImageContainer = cardImageContainer;
    this.fdMovieCard = fdMovieCard;
    this.imageFav = imageFav;
    this.ivMovie = ivMovie;
    this.layoutCardContainer = layoutCardContainer;
    this.seekBar = seekBar;
    this.tvMovieTitle = tvMovieTitle;
  }

  /**
   * Returns the ConstraintLayout type so callers can use it without casting.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemContentHorizontalBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflating with no parent and no attachment, so the root has no layout
    // parameters from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemContentHorizontalBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here leaves attachment to the explicit addView below, which needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.item_content_horizontal, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemContentHorizontalBinding bind(@NonNull View rootView) {
    // Reassigned before every lookup. On a break it still holds the missing view's id, which the
    // code after the block turns into a name.
    int id;
    missingId: {
      id = R.id.card_image_container;
      FrameLayout cardImageContainer = ViewBindings.findChildViewById(rootView, id);
      if (cardImageContainer == null) {
        break missingId;
      }

      // The root itself fills this field. If the inflated root is not a ConstraintLayout, the cast
      // throws ClassCastException.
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

      id = R.id.tv_movie_title;
      TextView tvMovieTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvMovieTitle == null) {
        break missingId;
      }

      return new ItemContentHorizontalBinding((ConstraintLayout) rootView, cardImageContainer,
          fdMovieCard, imageFav, ivMovie, layoutCardContainer, seekBar, tvMovieTitle);
    }
    // Runs only after a break from the block. getResourceName turns the numeric id into its full
    // resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
