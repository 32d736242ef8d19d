/*
 * Holds typed references to the views of the item_home_card layout, so callers reach the movie
 * image, the imageFav image, the progress bar and the title without their own lookups. Instances
 * come either from inflate, which builds the layout and hands its root to bind, or from calling
 * bind on an existing view. The constructor is private and is called only from bind, after every
 * required child has been found, so a returned binding never holds a null field.
 */
package com.dalnero.fusion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalnero.fusion.R;

public final class ItemHomeCardBinding implements ViewBinding {
  /**
   * The layout's outer RelativeLayout, returned by getRoot; it is the same object as homeCardRoot.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout homeCardRoot;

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

  private ItemHomeCardBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout homeCardRoot, @NonNull ImageView imageFav,
      @NonNull ImageView ivMovie, @NonNull RelativeLayout layoutCardContainer,
      @NonNull ProgressBar seekBar, @NonNull TextView tvMovieTitle) {
    this.rootView = rootView;
    this.homeCardRoot = homeCardRoot;
    this.imageFav = imageFav;
    this.ivMovie = ivMovie;
    this.layoutCardContainer = layoutCardContainer;
    this.seekBar = seekBar;
    this.tvMovieTitle = tvMovieTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemHomeCardBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the view stays detached and the root's layout_ attributes have no parent to
    // build LayoutParams from.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemHomeCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach even when a parent is given, so root is always the
    // inflated card and not the parent. The parent only supplies LayoutParams, and attaching is
    // done by addView below, which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.item_home_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemHomeCardBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first one missing is reported by its ID.
    int id;
    missingId: {
      // The root doubles as homeCardRoot, so a root that is not a RelativeLayout throws
      // ClassCastException here, before any child is looked up.
      RelativeLayout homeCardRoot = (RelativeLayout) rootView;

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

      return new ItemHomeCardBinding((RelativeLayout) rootView, homeCardRoot, imageFav, ivMovie,
          layoutCardContainer, seekBar, tvMovieTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
