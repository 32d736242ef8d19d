/*
 * Gives typed access to the children of the item_content layout. Both inflate overloads build the
 * view tree and pass it to bind. bind looks up each required child by id and, at the first one
 * absent, throws with that id's name. Instances come only from bind, so every field holds a
 * non-null view.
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

public final class ItemContentBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final FrameLayout cardImageContainer;

  /**
   * This is the same object as the root, because bind passes rootView for this argument instead of
   * looking it up.
   */
  @NonNull
  public final View fdMovieCard;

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

  private ItemContentBinding(@NonNull View rootView, @NonNull FrameLayout cardImageContainer,
      @NonNull View fdMovieCard, @NonNull ImageView imageFav, @NonNull ImageView ivMovie,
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

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemContentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches here. parent only supplies layout parameters for the root, and the
    // addView below attaches it once. When attachToParent is true, parent must be non-null.
    View root = inflater.inflate(R.layout.item_content, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemContentBinding bind(@NonNull View rootView) {
    // Assigned before each lookup so that, after a break, it still holds the id that was missing.
    // If several views are absent, only the first in this order is reported.
    int id;
    missingId: {
      id = R.id.card_image_container;
      // The generic result is cast to the declared type, so a view with this id but another class
      // throws ClassCastException instead of yielding null.
      FrameLayout cardImageContainer = ViewBindings.findChildViewById(rootView, id);
      if (cardImageContainer == null) {
        break missingId;
      }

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

      return new ItemContentBinding(rootView, cardImageContainer, rootView, imageFav, ivMovie,
          layoutCardContainer, seekBar, tvMovieTitle);
    }
    // Reached only by breaking out of the labeled block. getResourceName turns the numeric id into
    // its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
