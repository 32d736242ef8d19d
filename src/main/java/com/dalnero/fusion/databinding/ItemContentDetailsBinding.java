/*
 * Gives typed access to the children of the item_content_details layout, whose root must be a
 * RelativeLayout. Both inflate overloads create the tree and pass it to bind, which finds each
 * required child by id. bind stops at the first child absent and throws with its resource name.
 * The root is stored twice, as rootView and fdMovieCard, so both fields name one object.
 */
package com.dalnero.fusion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalnero.fusion.R;

public final class ItemContentDetailsBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FrameLayout cardImageContainer;

  @NonNull
  public final RelativeLayout fdMovieCard;

  @NonNull
  public final ImageView imageFav;

  @NonNull
  public final ImageView ivMovie;

  @NonNull
  public final RelativeLayout layoutCardContainer;

  @NonNull
  public final ProgressBar seekBar;

  @NonNull
  public final TextView tvMovieTitle;

  private ItemContentDetailsBinding(@NonNull RelativeLayout rootView,
      @NonNull FrameLayout cardImageContainer, @NonNull RelativeLayout fdMovieCard,
      @NonNull ImageView imageFav, @NonNull ImageView ivMovie,
      @NonNull RelativeLayout layoutCardContainer, @NonNull ProgressBar seekBar,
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
   * Narrows the ViewBinding return type to RelativeLayout so callers need no cast.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemContentDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemContentDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation itself never attaches. parent only shapes the root's layout parameters, and
    // attaching happens once below. attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.item_content_details, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemContentDetailsBinding bind(@NonNull View rootView) {
    // Holds the id of the current lookup so the failure path can name it. Only the first absent
    // view in this order is reported.
    int id;
    missingId: {
      id = R.id.card_image_container;
      FrameLayout cardImageContainer = ViewBindings.findChildViewById(rootView, id);
      if (cardImageContainer == null) {
        break missingId;
      }

      // Needs no lookup because the root is this view. The cast throws ClassCastException if the
      // layout root is not a RelativeLayout, but only after card_image_container was found.
      RelativeLayout fdMovieCard = (RelativeLayout) rootView;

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
      // A view with this id that is not a RelativeLayout fails the generic cast here rather than
      // returning null.
      RelativeLayout layoutCardContainer = ViewBindings.findChildViewById(rootView, id);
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

      return new ItemContentDetailsBinding((RelativeLayout) rootView, cardImageContainer,
          fdMovieCard, imageFav, ivMovie, layoutCardContainer, seekBar, tvMovieTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
