/*
 * Gives typed access to the children of the item_content_with_title layout, which carries the same
 * child ids as item_content plus title_overlay_container. Both inflate overloads build the tree
 * and pass it to bind. bind finds each required child by id in order and throws with the resource
 * name of the first one missing. The root is never cast to a layout class, and it is stored as
 * both rootView and fdMovieCard.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalnero.fusion.R;

public final class ItemContentWithTitleBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final FrameLayout cardImageContainer;

  @NonNull
  public final View fdMovieCard;

  @NonNull
  public final ImageView imageFav;

  @NonNull
  public final ImageView ivMovie;

  /**
   * Typed only as View, so any view class with this id is accepted. Callers must cast it to use
   * layout-specific methods.
   */
  @NonNull
  public final View layoutCardContainer;

  @NonNull
  public final ProgressBar seekBar;

  @NonNull
  public final LinearLayout titleOverlayContainer;

  @NonNull
  public final TextView tvMovieTitle;

  private ItemContentWithTitleBinding(@NonNull View rootView,
      @NonNull FrameLayout cardImageContainer, @NonNull View fdMovieCard,
      @NonNull ImageView imageFav, @NonNull ImageView ivMovie, @NonNull View layoutCardContainer,
      @NonNull ProgressBar seekBar, @NonNull LinearLayout titleOverlayContainer,
      @NonNull TextView tvMovieTitle) {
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
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemContentWithTitleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemContentWithTitleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation leaves attaching to the addView below, so the root joins parent at most once.
    // parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.item_content_with_title, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemContentWithTitleBinding bind(@NonNull View rootView) {
    // Updated before every lookup so a break leaves the missing view's id here. If several views
    // are absent, the earliest in this order is the one reported.
    int id;
    missingId: {
      id = R.id.card_image_container;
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
      // This lookup needs no narrower type, so this id's view class can never cause a
      // ClassCastException here.
      View layoutCardContainer = ViewBindings.findChildViewById(rootView, id);
      if (layoutCardContainer == null) {
        break missingId;
      }

      id = R.id.seekBar;
      ProgressBar seekBar = ViewBindings.findChildViewById(rootView, id);
      if (seekBar == null) {
        break missingId;
      }

      id = R.id.title_overlay_container;
      // A view with this id that is not a LinearLayout throws ClassCastException here rather than
      // being treated as missing.
      LinearLayout titleOverlayContainer = ViewBindings.findChildViewById(rootView, id);
      if (titleOverlayContainer == null) {
        break missingId;
      }

      id = R.id.tv_movie_title;
      TextView tvMovieTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvMovieTitle == null) {
        break missingId;
      }

      return new ItemContentWithTitleBinding(rootView, cardImageContainer, rootView, imageFav,
          ivMovie, layoutCardContainer, seekBar, titleOverlayContainer, tvMovieTitle);
    }
    // Reached only by a break. getResourceName converts the numeric id into its full resource name
    // for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
