/*
 * Gives typed access to the views of the activity_series_details_mobile layout. inflate builds the
 * tree and hands its root to bind. bind looks up each child by id in a fixed order, throws a
 * NullPointerException naming the first one that is missing, and otherwise passes them all to the
 * private constructor. Unlike the non-mobile binding, every field here is required, so none can be
 * null once an instance exists, and heroContent is typed as a ConstraintLayout.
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
 * Implements ViewBinding so code that handles bindings generically can reach this layout's root
 * through getRoot.
 */
public final class ActivitySeriesDetailsMobileBinding implements ViewBinding {
  /**
   * Root view that bind casts to FrameLayout; a layout rooted in any other type fails with
   * ClassCastException at that cast.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout bannerHeroContainer;

  @NonNull
  public final LinearLayout btnContinueWatching;

  @NonNull
  public final LinearLayout btnFavorite;

  /**
   * The only field whose type differs from the non-mobile binding, where the same id is held as a
   * plain View.
   */
  @NonNull
  public final ConstraintLayout heroContent;

  @NonNull
  public final View heroOverlay;

  /**
   * Required here, unlike its nullable counterpart in the non-mobile binding; bind rejects a
   * layout that lacks this view.
   */
  @NonNull
  public final LinearLayout heroTextContainer;

  @NonNull
  public final ImageView ivBackdrop;

  @NonNull
  public final ImageView ivFavoriteIcon;

  @NonNull
  public final ImageView ivPlayIcon;

  @NonNull
  public final LinearLayout llLabelSerie;

  @NonNull
  public final FrameLayout loadingOverlay;

  @NonNull
  public final RecyclerView rvEpisodes;

  @NonNull
  public final RecyclerView rvSeasons;

  @NonNull
  public final ImageView seriesDetailsLogo;

  @NonNull
  public final TextView tvCast;

  @NonNull
  public final TextView tvDirected;

  @NonNull
  public final TextView tvEmptyEpisodes;

  @NonNull
  public final TextView tvGenre;

  @NonNull
  public final TextView tvLabelSerie;

  @NonNull
  public final TextView tvPlayText;

  @NonNull
  public final TextView tvSeasonsCount;

  @NonNull
  public final TextView tvSynopsis;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView tvYear;

  /**
   * Called only from bind after all lookups succeeded, so each field receives a non-null view.
   */
  private ActivitySeriesDetailsMobileBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout bannerHeroContainer, @NonNull LinearLayout btnContinueWatching,
      @NonNull LinearLayout btnFavorite, @NonNull ConstraintLayout heroContent,
      @NonNull View heroOverlay, @NonNull LinearLayout heroTextContainer,
      @NonNull ImageView ivBackdrop, @NonNull ImageView ivFavoriteIcon,
      @NonNull ImageView ivPlayIcon, @NonNull LinearLayout llLabelSerie,
      @NonNull FrameLayout loadingOverlay, @NonNull RecyclerView rvEpisodes,
      @NonNull RecyclerView rvSeasons, @NonNull ImageView seriesDetailsLogo,
      @NonNull TextView tvCast, @NonNull TextView tvDirected, @NonNull TextView tvEmptyEpisodes,
      @NonNull TextView tvGenre, @NonNull TextView tvLabelSerie, @NonNull TextView tvPlayText,
      @NonNull TextView tvSeasonsCount, @NonNull TextView tvSynopsis, @NonNull TextView tvTitle,
      @NonNull TextView tvYear) {
    this.rootView = rootView;
    this.bannerHeroContainer = bannerHeroContainer;
    this.btnContinueWatching = btnContinueWatching;
    this.btnFavorite = btnFavorite;
    this.heroContent = heroContent;
    this.heroOverlay = heroOverlay;
    this.heroTextContainer = heroTextContainer;
    this.ivBackdrop = ivBackdrop;
    this.ivFavoriteIcon = ivFavoriteIcon;
    this.ivPlayIcon = ivPlayIcon;
    this.llLabelSerie = llLabelSerie;
    this.loadingOverlay = loadingOverlay;
    this.rvEpisodes = rvEpisodes;
    this.rvSeasons = rvSeasons;
    this.seriesDetailsLogo = seriesDetailsLogo;
    this.tvCast = tvCast;
    this.tvDirected = tvDirected;
    this.tvEmptyEpisodes = tvEmptyEpisodes;
    this.tvGenre = tvGenre;
    this.tvLabelSerie = tvLabelSerie;
    this.tvPlayText = tvPlayText;
    this.tvSeasonsCount = tvSeasonsCount;
    this.tvSynopsis = tvSynopsis;
    this.tvTitle = tvTitle;
    this.tvYear = tvYear;
  }

  /**
   * Returns the root handed to bind, which is the inflated layout root when the binding was
   * created through inflate.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates detached, with no parent to derive layout params from; the caller has to add the root
   * to a hierarchy.
   */
  @NonNull
  public static ActivitySeriesDetailsMobileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null because addView is called on it directly.
   */
  @NonNull
  public static ActivitySeriesDetailsMobileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false the inflater returns the layout root itself while still using parent
    // for layout params; attaching afterwards keeps that root as the binding's root.
    View root = inflater.inflate(R.layout.activity_series_details_mobile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Can bind a tree that was inflated elsewhere, as long as it contains every id below; each
   * lookup searches beneath rootView.
   */
  @NonNull
  public static ActivitySeriesDetailsMobileBinding bind(@NonNull View rootView) {
    // A missing required view breaks out with its id so it can be named in the exception.
    int id;
    // Every lookup stores its id before checking, so a break leaves id holding the missing view's
    // id and skips the return. Example: with hero_text_container absent, the lookups through
    // hero_overlay succeed, the break happens at hero_text_container, and that name ends up in the
    // message.
    missingId: {
      id = R.id.banner_hero_container;
      FrameLayout bannerHeroContainer = ViewBindings.findChildViewById(rootView, id);
      if (bannerHeroContainer == null) {
        break missingId;
      }

      id = R.id.btn_continue_watching;
      LinearLayout btnContinueWatching = ViewBindings.findChildViewById(rootView, id);
      if (btnContinueWatching == null) {
        break missingId;
      }

      id = R.id.btn_favorite;
      LinearLayout btnFavorite = ViewBindings.findChildViewById(rootView, id);
      if (btnFavorite == null) {
        break missingId;
      }

      id = R.id.hero_content;
      // The assignment casts the found view to ConstraintLayout, so a view with this id of another
      // type raises ClassCastException rather than the missing-view exception.
      ConstraintLayout heroContent = ViewBindings.findChildViewById(rootView, id);
      if (heroContent == null) {
        break missingId;
      }

      id = R.id.hero_overlay;
      View heroOverlay = ViewBindings.findChildViewById(rootView, id);
      if (heroOverlay == null) {
        break missingId;
      }

      // Required in this layout, whereas the non-mobile bind lets it be absent and stores null.
      id = R.id.hero_text_container;
      LinearLayout heroTextContainer = ViewBindings.findChildViewById(rootView, id);
      if (heroTextContainer == null) {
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

      // Also required here; a missing ll_label_serie stops binding with an exception.
      id = R.id.ll_label_serie;
      LinearLayout llLabelSerie = ViewBindings.findChildViewById(rootView, id);
      if (llLabelSerie == null) {
        break missingId;
      }

      id = R.id.loading_overlay;
      FrameLayout loadingOverlay = ViewBindings.findChildViewById(rootView, id);
      if (loadingOverlay == null) {
        break missingId;
      }

      id = R.id.rv_episodes;
      RecyclerView rvEpisodes = ViewBindings.findChildViewById(rootView, id);
      if (rvEpisodes == null) {
        break missingId;
      }

      id = R.id.rv_seasons;
      RecyclerView rvSeasons = ViewBindings.findChildViewById(rootView, id);
      if (rvSeasons == null) {
        break missingId;
      }

      id = R.id.series_details_logo;
      ImageView seriesDetailsLogo = ViewBindings.findChildViewById(rootView, id);
      if (seriesDetailsLogo == null) {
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

      id = R.id.tv_empty_episodes;
      TextView tvEmptyEpisodes = ViewBindings.findChildViewById(rootView, id);
      if (tvEmptyEpisodes == null) {
        break missingId;
      }

      id = R.id.tv_genre;
      TextView tvGenre = ViewBindings.findChildViewById(rootView, id);
      if (tvGenre == null) {
        break missingId;
      }

      id = R.id.tv_label_serie;
      TextView tvLabelSerie = ViewBindings.findChildViewById(rootView, id);
      if (tvLabelSerie == null) {
        break missingId;
      }

      id = R.id.tv_play_text;
      TextView tvPlayText = ViewBindings.findChildViewById(rootView, id);
      if (tvPlayText == null) {
        break missingId;
      }

      id = R.id.tv_seasons_count;
      TextView tvSeasonsCount = ViewBindings.findChildViewById(rootView, id);
      if (tvSeasonsCount == null) {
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

      // Reached only if every child lookup succeeded; the cast assumes the layout's root element
      // is a FrameLayout.
      return new ActivitySeriesDetailsMobileBinding((FrameLayout) rootView, bannerHeroContainer,
          btnContinueWatching, btnFavorite, heroContent, heroOverlay, heroTextContainer,
          ivBackdrop, ivFavoriteIcon, ivPlayIcon, llLabelSerie, loadingOverlay, rvEpisodes,
          rvSeasons, seriesDetailsLogo, tvCast, tvDirected, tvEmptyEpisodes, tvGenre,
          tvLabelSerie, tvPlayText, tvSeasonsCount, tvSynopsis, tvTitle, tvYear);
    }
    // Converts the failing id into its package:type/entry resource name for the message; this line
    // runs only after a break from the block.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
