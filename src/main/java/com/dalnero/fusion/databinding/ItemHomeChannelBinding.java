/*
 * Gives typed access to the item_home_channel layout: the root card, its movie image, a card
 * container and a title. inflate builds the layout and passes its root to bind. bind confirms that
 * the three children exist, or throws naming the first one that is absent, and only then calls the
 * private constructor.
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

public final class ItemHomeChannelBinding implements ViewBinding {
  /**
   * The outer RelativeLayout returned by getRoot, which is the same object exposed as
   * fdHomeChannelCard.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout fdHomeChannelCard;

  @NonNull
  public final ImageView ivMovie;

  @NonNull
  public final RelativeLayout layoutCardContainer;

  @NonNull
  public final TextView tvMovieTitle;

  private ItemHomeChannelBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout fdHomeChannelCard, @NonNull ImageView ivMovie,
      @NonNull RelativeLayout layoutCardContainer, @NonNull TextView tvMovieTitle) {
    this.rootView = rootView;
    this.fdHomeChannelCard = fdHomeChannelCard;
    this.ivMovie = ivMovie;
    this.layoutCardContainer = layoutCardContainer;
    this.tvMovieTitle = tvMovieTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemHomeChannelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemHomeChannelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so root is the inflated card and not the parent. A given parent only
    // lends LayoutParams, and adding the card to it happens below, which requires a non-null
    // parent.
    View root = inflater.inflate(R.layout.item_home_channel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemHomeChannelBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first one missing is reported by its ID.
    int id;
    missingId: {
      // Cast up front, so a root of another type fails with ClassCastException before any lookup.
      RelativeLayout fdHomeChannelCard = (RelativeLayout) rootView;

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

      return new ItemHomeChannelBinding((RelativeLayout) rootView, fdHomeChannelCard, ivMovie,
          layoutCardContainer, tvMovieTitle);
    }
    // Reached only through a break, when id holds the lookup that failed; for example, if
    // tv_movie_title is absent, the message ends with a name of the form
    // package:id/tv_movie_title.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
