/*
 * Gives typed access to the children of the item_content_with_title_details layout, whose root
 * must be a ConstraintLayout. Either inflate overload builds the tree and hands it to bind. bind
 * looks up seven children by id and throws with the name of the first one absent. The root is cast
 * and stored as both rootView and fdMovieCard, and the card container must also be a
 * ConstraintLayout.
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

public final class ItemContentWithTitleDetailsBinding implements ViewBinding {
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

  /**
   * Must be a ConstraintLayout, unlike the View-typed field of the same name in
   * ItemContentWithTitleBinding.
   */
  @NonNull
  public final ConstraintLayout layoutCardContainer;

  @NonNull
  public final ProgressBar seekBar;

  @NonNull
  public final LinearLayout titleOverlayContainer;

  @NonNull
  public final TextView tvMovieTitle;

  private ItemContentWithTitleDetailsBinding(@NonNull ConstraintLayout rootView,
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

  /**
   * Returns the concrete ConstraintLayout so callers can use the root without a cast.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemContentWithTitleDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root is created without layout parameters from a container
    // and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemContentWithTitleDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches here. The explicit addView below does it once, which requires
    // parent to be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.item_content_with_title_details, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemContentWithTitleDetailsBinding bind(@NonNull View rootView) {
    // Each step stores its id here before the lookup, so a break leaves the id of the first view
    // in this order that was absent.
    int id;
    missingId: {
      id = R.id.card_image_container;
      FrameLayout cardImageContainer = ViewBindings.findChildViewById(rootView, id);
      if (cardImageContainer == null) {
        break missingId;
      }

      // Taken from the root without a lookup. The cast throws ClassCastException when the root is
      // not a ConstraintLayout, but this is checked only after card_image_container is found.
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

      return new ItemContentWithTitleDetailsBinding((ConstraintLayout) rootView, cardImageContainer,
          fdMovieCard, imageFav, ivMovie, layoutCardContainer, seekBar, titleOverlayContainer,
          tvMovieTitle);
    }
    // Runs only after a break, so id always holds a value set inside the block. getResourceName
    // gives its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
