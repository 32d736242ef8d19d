/*
 * Binds the activity_movie_details_enhanced layout to an object whose final fields hold its
 * required views: text views, image views, containers and a RecyclerView. Both inflate methods
 * funnel into bind, which can also take a root inflated elsewhere. bind runs 23 lookups in a fixed
 * order, stops at the first that finds nothing, and reports that view's resource name in a
 * NullPointerException. The root must be a FrameLayout. Unlike the lookups, that requirement is
 * checked only when the binding is constructed.
 */
package com.dalnero.fusion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalnero.fusion.R;

/**
 * Built only through bind, since the constructor is private. Every public field is final and
 * non-null once an instance exists.
 */
public final class ActivityMovieDetailsEnhancedBinding implements ViewBinding {
  /**
   * Returned by getRoot. No public field refers to the root, so getRoot is the only way to reach
   * it.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout actionButtons;

  @NonNull
  public final FrameLayout bannerHeroContainer;

  @NonNull
  public final LinearLayout btnFavorite;

  @NonNull
  public final ConstraintLayout heroContent;

  @NonNull
  public final View heroOverlay;

  @NonNull
  public final ImageView ivBackdrop;

  @NonNull
  public final ImageView ivFavoriteIcon;

  @NonNull
  public final ImageView ivPlayIcon;

  @NonNull
  public final LinearLayout llLabelFilme;

  @NonNull
  public final ImageView movieDetailsLogo;

  @NonNull
  public final LinearLayout movieInfoContainer;

  @NonNull
  public final LinearLayout recommendedContainer;

  @NonNull
  public final RecyclerView rvRecommended;

  @NonNull
  public final TextView tvCast;

  @NonNull
  public final TextView tvDirected;

  @NonNull
  public final TextView tvDuration;

  @NonNull
  public final TextView tvGenre;

  @NonNull
  public final TextView tvLabelFilme;

  @NonNull
  public final TextView tvPlayText;

  @NonNull
  public final TextView tvRating;

  @NonNull
  public final TextView tvSynopsis;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView tvYear;

  /**
   * Parameters follow the order of the lookups in bind. A new view has to be added here, to the
   * fields, to the assignments and to the constructor call at the end of bind.
   */
  private ActivityMovieDetailsEnhancedBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout actionButtons, @NonNull FrameLayout bannerHeroContainer,
      @NonNull LinearLayout btnFavorite, @NonNull ConstraintLayout heroContent,
      @NonNull View heroOverlay, @NonNull ImageView ivBackdrop, @NonNull ImageView ivFavoriteIcon,
      @NonNull ImageView ivPlayIcon, @NonNull LinearLayout llLabelFilme,
      @NonNull ImageView movieDetailsLogo, @NonNull LinearLayout movieInfoContainer,
      @NonNull LinearLayout recommendedContainer, @NonNull RecyclerView rvRecommended,
      @NonNull TextView tvCast, @NonNull TextView tvDirected, @NonNull TextView tvDuration,
      @NonNull TextView tvGenre, @NonNull TextView tvLabelFilme, @NonNull TextView tvPlayText,
      @NonNull TextView tvRating, @NonNull TextView tvSynopsis, @NonNull TextView tvTitle,
      @NonNull TextView tvYear) {
    this.rootView = rootView;
    this.actionButtons = actionButtons;
    this.bannerHeroContainer = bannerHeroContainer;
    this.btnFavorite = btnFavorite;
    this.heroContent = heroContent;
    this.heroOverlay = heroOverlay;
    this.ivBackdrop = ivBackdrop;
    this.ivFavoriteIcon = ivFavoriteIcon;
    this.ivPlayIcon = ivPlayIcon;
    this.llLabelFilme = llLabelFilme;
    this.movieDetailsLogo = movieDetailsLogo;
    this.movieInfoContainer = movieInfoContainer;
    this.recommendedContainer = recommendedContainer;
    this.rvRecommended = rvRecommended;
    this.tvCast = tvCast;
    this.tvDirected = tvDirected;
    this.tvDuration = tvDuration;
    this.tvGenre = tvGenre;
    this.tvLabelFilme = tvLabelFilme;
    this.tvPlayText = tvPlayText;
    this.tvRating = tvRating;
    this.tvSynopsis = tvSynopsis;
    this.tvTitle = tvTitle;
    this.tvYear = tvYear;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMovieDetailsEnhancedBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attaching, so the returned root carries no parent-derived
    // layout parameters and has no parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMovieDetailsEnhancedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false leaves attaching to the step below. A non-null parent is still used to build layout
    // parameters for the root.
    View root = inflater.inflate(R.layout.activity_movie_details_enhanced, parent, false);
    // Requesting attachment with a null parent makes addView throw a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // The view is attached before bind runs. If a required view turns out missing, the exception
    // comes after the tree is already in the parent.
    return bind(root);
  }

  @NonNull
  public static ActivityMovieDetailsEnhancedBinding bind(@NonNull View rootView) {
    // Holds the id of the lookup in progress. Because each step sets it before searching, a break
    // leaves it naming the missing view.
    int id;
    // Breaking out of this labeled block is the single failure path. Falling through to its return
    // means every required view was found.
    missingId: {
      id = R.id.action_buttons;
      // The lookup covers the descendants of the root. The assignment's implicit cast turns a view
      // with this id but of the wrong class into a ClassCastException.
      LinearLayout actionButtons = ViewBindings.findChildViewById(rootView, id);
      if (actionButtons == null) {
        break missingId;
      }

      id = R.id.banner_hero_container;
      FrameLayout bannerHeroContainer = ViewBindings.findChildViewById(rootView, id);
      if (bannerHeroContainer == null) {
        break missingId;
      }

      id = R.id.btn_favorite;
      LinearLayout btnFavorite = ViewBindings.findChildViewById(rootView, id);
      if (btnFavorite == null) {
        break missingId;
      }

      id = R.id.hero_content;
      // The declared type matters here. If the view with this id is not a ConstraintLayout, the
      // assignment throws a ClassCastException instead of breaking to the missing-view path.
      ConstraintLayout heroContent = ViewBindings.findChildViewById(rootView, id);
      if (heroContent == null) {
        break missingId;
      }

      id = R.id.hero_overlay;
      View heroOverlay = ViewBindings.findChildViewById(rootView, id);
      if (heroOverlay == null) {
        break missingId;
      }

      id = R.id.iv_backdrop;
      ImageView ivBackdrop = ViewBindings.findChildViewById(rootView, id);
      if (ivBackdrop == null) {
        break missingId;
      }

      id = R.id.iv_favorite_icon;
      ImageView ivFavoriteIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivFavoriteIcon == null) {
        break missingId;
      }

      id = R.id.iv_play_icon;
      ImageView ivPlayIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivPlayIcon == null) {
        break missingId;
      }

      id = R.id.ll_label_filme;
      LinearLayout llLabelFilme = ViewBindings.findChildViewById(rootView, id);
      if (llLabelFilme == null) {
        break missingId;
      }

      id = R.id.movie_details_logo;
      ImageView movieDetailsLogo = ViewBindings.findChildViewById(rootView, id);
      if (movieDetailsLogo == null) {
        break missingId;
      }

      id = R.id.movie_info_container;
      LinearLayout movieInfoContainer = ViewBindings.findChildViewById(rootView, id);
      if (movieInfoContainer == null) {
        break missingId;
      }

      id = R.id.recommended_container;
      LinearLayout recommendedContainer = ViewBindings.findChildViewById(rootView, id);
      if (recommendedContainer == null) {
        break missingId;
      }

      id = R.id.rv_recommended;
      // As with the other lookups, only presence is checked. Nothing here configures the
      // RecyclerView.
      RecyclerView rvRecommended = ViewBindings.findChildViewById(rootView, id);
      if (rvRecommended == null) {
        break missingId;
      }

      id = R.id.tv_cast;
      TextView tvCast = ViewBindings.findChildViewById(rootView, id);
      if (tvCast == null) {
        break missingId;
      }

      id = R.id.tv_directed;
      TextView tvDirected = ViewBindings.findChildViewById(rootView, id);
      if (tvDirected == null) {
        break missingId;
      }

      id = R.id.tv_duration;
      TextView tvDuration = ViewBindings.findChildViewById(rootView, id);
      if (tvDuration == null) {
        break missingId;
      }

      id = R.id.tv_genre;
      TextView tvGenre = ViewBindings.findChildViewById(rootView, id);
      if (tvGenre == null) {
        break missingId;
      }

      id = R.id.tv_label_filme;
      TextView tvLabelFilme = ViewBindings.findChildViewById(rootView, id);
      if (tvLabelFilme == null) {
        break missingId;
      }

      id = R.id.tv_play_text;
      TextView tvPlayText = ViewBindings.findChildViewById(rootView, id);
      if (tvPlayText == null) {
        break missingId;
      }

      id = R.id.tv_rating;
      TextView tvRating = ViewBindings.findChildViewById(rootView, id);
      if (tvRating == null) {
        break missingId;
      }

      id = R.id.tv_synopsis;
      TextView tvSynopsis = ViewBindings.findChildViewById(rootView, id);
      if (tvSynopsis == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.tv_year;
      TextView tvYear = ViewBindings.findChildViewById(rootView, id);
      if (tvYear == null) {
        break missingId;
      }

      // The root is cast only at this point, after all 23 lookups have passed. A root that is not
      // a FrameLayout throws a ClassCastException here, not the missing-view exception.
      return new ActivityMovieDetailsEnhancedBinding((FrameLayout) rootView, actionButtons,
          bannerHeroContainer, btnFavorite, heroContent, heroOverlay, ivBackdrop, ivFavoriteIcon,
          ivPlayIcon, llLabelFilme, movieDetailsLogo, movieInfoContainer, recommendedContainer,
          rvRecommended, tvCast, tvDirected, tvDuration, tvGenre, tvLabelFilme, tvPlayText,
          tvRating, tvSynopsis, tvTitle, tvYear);
    }
    // Reached only through a break. For example, if tv_rating is absent, the first nineteen
    // lookups succeed, id still holds R.id.tv_rating, and its full resource name in
    // package:type/entry form is fetched.
    String missingId = rootView.getResources().getResourceName(id);
    // Only the first absent view in lookup order appears in the message, even if later ones are
    // also missing.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
