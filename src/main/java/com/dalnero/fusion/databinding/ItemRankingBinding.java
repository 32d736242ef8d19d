/*
 * Gives typed access to the item_ranking layout: a LinearLayout card with the imageFav image, a
 * movie image, a RelativeLayout container, a title and a ranking-number text. inflate builds the
 * layout and passes its root to bind. bind casts the root, finds the five children in order and
 * throws naming the first one absent, so the private constructor only receives non-null views.
 */
package com.dalnero.fusion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalnero.fusion.R;

public final class ItemRankingBinding implements ViewBinding {
  /**
   * Returned by getRoot; the same object is exposed as fdMovieCard.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout fdMovieCard;

  @NonNull
  public final ImageView imageFav;

  @NonNull
  public final ImageView ivMovie;

  /**
   * Unlike the root, this container is a RelativeLayout, so the layout_card_container lookup
   * expects that class.
   */
  @NonNull
  public final RelativeLayout layoutCardContainer;

  @NonNull
  public final TextView tvMovieTitle;

  @NonNull
  public final TextView tvRankingNumber;

  private ItemRankingBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout fdMovieCard, @NonNull ImageView imageFav, @NonNull ImageView ivMovie,
      @NonNull RelativeLayout layoutCardContainer, @NonNull TextView tvMovieTitle,
      @NonNull TextView tvRankingNumber) {
    this.rootView = rootView;
    this.fdMovieCard = fdMovieCard;
    this.imageFav = imageFav;
    this.ivMovie = ivMovie;
    this.layoutCardContainer = layoutCardContainer;
    this.tvMovieTitle = tvMovieTitle;
    this.tvRankingNumber = tvRankingNumber;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemRankingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemRankingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps root as the inflated card rather than the parent. The card is attached
    // by addView below, which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.item_ranking, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemRankingBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first one missing is reported by its ID.
    int id;
    missingId: {
      // The root is cast first and reused as fdMovieCard, so a root that is not a LinearLayout
      // throws ClassCastException before any lookup.
      LinearLayout fdMovieCard = (LinearLayout) rootView;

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

      id = R.id.tv_movie_title;
      TextView tvMovieTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvMovieTitle == null) {
        break missingId;
      }

      id = R.id.tv_ranking_number;
      TextView tvRankingNumber = ViewBindings.findChildViewById(rootView, id);
      if (tvRankingNumber == null) {
        break missingId;
      }

      return new ItemRankingBinding((LinearLayout) rootView, fdMovieCard, imageFav, ivMovie,
          layoutCardContainer, tvMovieTitle, tvRankingNumber);
    }
    // Reached only by a break, with id still holding the failed lookup; a missing
    // tv_ranking_number yields a message ending in package:id/tv_ranking_number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
