/*
 * Wraps a view tree inflated from R.layout.activity_streaming_dynamic and exposes fifteen of its
 * views as typed public fields, so callers look each one up only once. Both inflate overloads
 * create the tree and pass its root to bind. bind looks up each required child by id in a fixed
 * order, casts it to its declared type and passes all of them to the private constructor. bind can
 * also be called directly on a tree inflated elsewhere. An instance holds nothing but these view
 * references, and they never change after construction.
 */
package com.dalnero.fusion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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

public final class ActivityStreamingDynamicBinding implements ViewBinding {
  /**
   * Same object as rootStreamingDynamic; it stays private and is returned through getRoot to
   * satisfy ViewBinding.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final EditText etSearchStreaming;

  @NonNull
  public final LinearLayout focusBlocker;

  @NonNull
  public final ImageView heroBackdrop;

  @NonNull
  public final LinearLayout heroTextContainer;

  @NonNull
  public final ImageView ivStreamingLogo;

  @NonNull
  public final LinearLayout llPlayMovie;

  @NonNull
  public final LinearLayout llSearchCompact;

  /**
   * Not looked up by id. bind sets it to the root view itself, so this field and getRoot always
   * return the same ConstraintLayout.
   */
  @NonNull
  public final ConstraintLayout rootStreamingDynamic;

  @NonNull
  public final RecyclerView rvCatalog;

  @NonNull
  public final RecyclerView rvFilters;

  @NonNull
  public final ConstraintLayout topBarStreaming;

  @NonNull
  public final TextView tvDuration;

  @NonNull
  public final TextView tvGenre;

  @NonNull
  public final TextView tvHeroTitle;

  @NonNull
  public final TextView tvPlot;

  /**
   * Private, so bind is the only way to get an instance. It only stores references and checks
   * nothing, because bind has already found every view.
   */
  private ActivityStreamingDynamicBinding(@NonNull ConstraintLayout rootView,
      @NonNull EditText etSearchStreaming, @NonNull LinearLayout focusBlocker,
      @NonNull ImageView heroBackdrop, @NonNull LinearLayout heroTextContainer,
      @NonNull ImageView ivStreamingLogo, @NonNull LinearLayout llPlayMovie,
      @NonNull LinearLayout llSearchCompact, @NonNull ConstraintLayout rootStreamingDynamic,
      @NonNull RecyclerView rvCatalog, @NonNull RecyclerView rvFilters,
      @NonNull ConstraintLayout topBarStreaming, @NonNull TextView tvDuration,
      @NonNull TextView tvGenre, @NonNull TextView tvHeroTitle, @NonNull TextView tvPlot) {
    this.rootView = rootView;
    this.etSearchStreaming = etSearchStreaming;
    this.focusBlocker = focusBlocker;
    this.heroBackdrop = heroBackdrop;
    this.heroTextContainer = heroTextContainer;
    this.ivStreamingLogo = ivStreamingLogo;
    this.llPlayMovie = llPlayMovie;
    this.llSearchCompact = llSearchCompact;
    this.rootStreamingDynamic = rootStreamingDynamic;
    this.rvCatalog = rvCatalog;
    this.rvFilters = rvFilters;
    this.topBarStreaming = topBarStreaming;
    this.tvDuration = tvDuration;
    this.tvGenre = tvGenre;
    this.tvHeroTitle = tvHeroTitle;
    this.tvPlot = tvPlot;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Shortcut that inflates with no parent and no attaching, so the inflater generates no parent
   * layout params for the root.
   */
  @NonNull
  public static ActivityStreamingDynamicBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityStreamingDynamicBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params that suit it. Attaching is
    // left to the check below, so the returned view is always the layout's own root and never the
    // parent.
    View root = inflater.inflate(R.layout.activity_streaming_dynamic, parent, false);
    // When attachToParent is true, parent must be non-null because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any view tree inflated from this layout. A missing child ends in
   * NullPointerException, and a child or root of another type than declared ends in
   * ClassCastException at its assignment or cast.
   */
  @NonNull
  public static ActivityStreamingDynamicBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id for the error message.
    int id;
    missingId: {
      // id is reassigned before each lookup, so at a break it holds the id that was not found. The
      // lookups run in alphabetical id order, which decides which id is reported when several are
      // missing.
      id = R.id.et_search_streaming;
      EditText etSearchStreaming = ViewBindings.findChildViewById(rootView, id);
      if (etSearchStreaming == null) {
        break missingId;
      }

      id = R.id.focus_blocker;
      LinearLayout focusBlocker = ViewBindings.findChildViewById(rootView, id);
      if (focusBlocker == null) {
        break missingId;
      }

      id = R.id.hero_backdrop;
      ImageView heroBackdrop = ViewBindings.findChildViewById(rootView, id);
      if (heroBackdrop == null) {
        break missingId;
      }

      id = R.id.hero_text_container;
      LinearLayout heroTextContainer = ViewBindings.findChildViewById(rootView, id);
      if (heroTextContainer == null) {
        break missingId;
      }

      id = R.id.iv_streaming_logo;
      ImageView ivStreamingLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivStreamingLogo == null) {
        break missingId;
      }

      id = R.id.ll_play_movie;
      LinearLayout llPlayMovie = ViewBindings.findChildViewById(rootView, id);
      if (llPlayMovie == null) {
        break missingId;
      }

      id = R.id.ll_search_compact;
      LinearLayout llSearchCompact = ViewBindings.findChildViewById(rootView, id);
      if (llSearchCompact == null) {
        break missingId;
      }

      // The root itself becomes this field without any lookup, so this step can never break out.
      ConstraintLayout rootStreamingDynamic = (ConstraintLayout) rootView;

      id = R.id.rv_catalog;
      RecyclerView rvCatalog = ViewBindings.findChildViewById(rootView, id);
      if (rvCatalog == null) {
        break missingId;
      }

      id = R.id.rv_filters;
      RecyclerView rvFilters = ViewBindings.findChildViewById(rootView, id);
      if (rvFilters == null) {
        break missingId;
      }

      id = R.id.top_bar_streaming;
      ConstraintLayout topBarStreaming = ViewBindings.findChildViewById(rootView, id);
      if (topBarStreaming == null) {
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

      id = R.id.tv_hero_title;
      TextView tvHeroTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvHeroTitle == null) {
        break missingId;
      }

      id = R.id.tv_plot;
      TextView tvPlot = ViewBindings.findChildViewById(rootView, id);
      if (tvPlot == null) {
        break missingId;
      }

      // Reached only when all fourteen lookups have succeeded.
      return new ActivityStreamingDynamicBinding((ConstraintLayout) rootView, etSearchStreaming,
          focusBlocker, heroBackdrop, heroTextContainer, ivStreamingLogo, llPlayMovie,
          llSearchCompact, rootStreamingDynamic, rvCatalog, rvFilters, topBarStreaming, tvDuration,
          tvGenre, tvHeroTitle, tvPlot);
    }
    // Turns the int id into its full resource name. For example, if only hero_backdrop is missing,
    // id is R.id.hero_backdrop here and the message ends in a name of the form
    // package:id/hero_backdrop.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
