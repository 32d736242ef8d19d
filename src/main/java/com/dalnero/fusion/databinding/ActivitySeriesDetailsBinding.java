/*
 * Holds typed references to the views of the activity_series_details layout so callers need not
 * look each one up. Either inflate overload builds the view tree from that layout and hands the
 * root to bind. bind finds every child by id, fails fast with a NullPointerException naming the
 * first required view that is absent, and otherwise passes all found views to the private
 * constructor. The resulting instance never changes: its public fields and getRoot keep pointing
 * at the same views for its whole life. Four of its views may be missing from the layout and are
 * then stored as null.
 */
package com.dalnero.fusion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalnero.fusion.R;

/**
 * Implements ViewBinding so code that handles bindings generically can reach this layout's root
 * through getRoot.
 */
public final class ActivitySeriesDetailsBinding implements ViewBinding {
  /**
   * Root of the inflated layout; bind casts it to FrameLayout, so a layout whose root is another
   * type fails there with ClassCastException.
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
   * May be null: bind looks it up without a null check, so code using it must test for null first;
   * the same holds for heroTextContainer, hsvSeriesTitle and llLabelSerie.
   */
  @Nullable
  public final LinearLayout episodesContainer;

  /**
   * Typed only as View here, so callers needing methods of a specific layout class have to cast
   * it.
   */
  @NonNull
  public final View heroContent;

  @NonNull
  public final View heroOverlay;

  @Nullable
  public final LinearLayout heroTextContainer;

  @Nullable
  public final HorizontalScrollView hsvSeriesTitle;

  @NonNull
  public final ImageView ivBackdrop;

  @NonNull
  public final ImageView ivFavoriteIcon;

  @NonNull
  public final ImageView ivPlayIcon;

  @Nullable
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

  private ActivitySeriesDetailsBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout bannerHeroContainer, @NonNull LinearLayout btnContinueWatching,
      @NonNull LinearLayout btnFavorite, @Nullable LinearLayout episodesContainer,
      @NonNull View heroContent, @NonNull View heroOverlay,
      @Nullable LinearLayout heroTextContainer, @Nullable HorizontalScrollView hsvSeriesTitle,
      @NonNull ImageView ivBackdrop, @NonNull ImageView ivFavoriteIcon,
      @NonNull ImageView ivPlayIcon, @Nullable LinearLayout llLabelSerie,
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
    this.episodesContainer = episodesContainer;
    this.heroContent = heroContent;
    this.heroOverlay = heroOverlay;
    this.heroTextContainer = heroTextContainer;
    this.hsvSeriesTitle = hsvSeriesTitle;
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
   * Returns the same root view that was passed to bind, whether it came from inflate or from an
   * existing hierarchy.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, so the root gets no layout params from a container and stays
   * detached until the caller adds it.
   */
  @NonNull
  public static ActivitySeriesDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent must be non-null when attachToParent is true, since addView is called on it directly.
   */
  @NonNull
  public static ActivitySeriesDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false and attaching separately lets parent supply layout params during inflation,
    // while the inflater still returns the layout root rather than parent (which is what it
    // returns when attaching), so bind gets the right view.
    View root = inflater.inflate(R.layout.activity_series_details, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any view whose subtree contains the expected ids, such as one inflated elsewhere;
   * each lookup searches beneath rootView by id.
   */
  @NonNull
  public static ActivitySeriesDetailsBinding bind(@NonNull View rootView) {
    // A missing required view breaks out with its id so it can be named in the exception.
    int id;
    // Each required lookup sets id first, so when a check breaks out, id still holds the id that
    // failed and the return at the end of the block is skipped. Example: if tv_cast and tv_year
    // were both absent, the break at tv_cast happens first and the message names tv_cast.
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

      // Optional: there is no null check, so the layout may omit this view and the field is then
      // null.
      LinearLayout episodesContainer = ViewBindings.findChildViewById(rootView, R.id.episodes_container);

      id = R.id.hero_content;
      View heroContent = ViewBindings.findChildViewById(rootView, id);
      if (heroContent == null) {
        break missingId;
      }

      id = R.id.hero_overlay;
      View heroOverlay = ViewBindings.findChildViewById(rootView, id);
      if (heroOverlay == null) {
        break missingId;
      }

      // Optional like episodesContainer; a missing view leaves the field null instead of failing
      // the bind.
      LinearLayout heroTextContainer = ViewBindings.findChildViewById(rootView, R.id.hero_text_container);

      HorizontalScrollView hsvSeriesTitle = ViewBindings.findChildViewById(rootView, R.id.hsv_series_title);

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

      LinearLayout llLabelSerie = ViewBindings.findChildViewById(rootView, R.id.ll_label_serie);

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

      // Reached only when every required lookup found a view; the cast assumes the layout's root
      // element is a FrameLayout.
      return new ActivitySeriesDetailsBinding((FrameLayout) rootView, bannerHeroContainer,
          btnContinueWatching, btnFavorite, episodesContainer, heroContent, heroOverlay,
          heroTextContainer, hsvSeriesTitle, ivBackdrop, ivFavoriteIcon, ivPlayIcon,
          llLabelSerie, loadingOverlay, rvEpisodes, rvSeasons, seriesDetailsLogo, tvCast,
          tvDirected, tvEmptyEpisodes, tvGenre, tvLabelSerie, tvPlayText, tvSeasonsCount,
          tvSynopsis, tvTitle, tvYear);
    }
    // Turns the failing numeric id into its resource name, in package:type/entry form, so the
    // message is readable; this runs only after a break from the block.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
