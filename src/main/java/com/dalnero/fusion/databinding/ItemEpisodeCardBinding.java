/*
 * Wraps a LinearLayout card layout with twelve required child views, each in a typed final field.
 * Either inflate overload inflates the layout and passes its root to bind, which can also wrap a
 * view inflated elsewhere. bind resolves the children in a fixed order and throws
 * NullPointerException naming the first id it cannot find, so every field of a returned binding is
 * non-null. All fields are set once in the private constructor.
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

public final class ItemEpisodeCardBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout episodeImageContainer;

  @NonNull
  public final LinearLayout episodeTitleContainer;

  @NonNull
  public final ImageView ivEpisodeThumbnail;

  @NonNull
  public final ImageView ivEpisodeTitleIcon;

  @NonNull
  public final ImageView ivWatchedIndicator;

  /**
   * progressBar and progressContainer are found by separate ids and both are required, so the
   * layout must keep each one for bind to succeed.
   */
  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final LinearLayout progressContainer;

  /**
   * Typed as plain View, so bind accepts any view class carrying this id without a cast failure.
   */
  @NonNull
  public final View titleFocusLine;

  @NonNull
  public final TextView tvEpisodeNumber;

  @NonNull
  public final TextView tvEpisodeSynopsis;

  @NonNull
  public final TextView tvEpisodeTitle;

  @NonNull
  public final TextView tvProgressPercentage;

  /**
   * Argument order must match the single call at the end of bind. Because many parameters share a
   * type, swapping two would still compile but bind the wrong views.
   */
  private ItemEpisodeCardBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout episodeImageContainer, @NonNull LinearLayout episodeTitleContainer,
      @NonNull ImageView ivEpisodeThumbnail, @NonNull ImageView ivEpisodeTitleIcon,
      @NonNull ImageView ivWatchedIndicator, @NonNull ProgressBar progressBar,
      @NonNull LinearLayout progressContainer, @NonNull View titleFocusLine,
      @NonNull TextView tvEpisodeNumber, @NonNull TextView tvEpisodeSynopsis,
      @NonNull TextView tvEpisodeTitle, @NonNull TextView tvProgressPercentage) {
    this.rootView = rootView;
    this.episodeImageContainer = episodeImageContainer;
    this.episodeTitleContainer = episodeTitleContainer;
    this.ivEpisodeThumbnail = ivEpisodeThumbnail;
    this.ivEpisodeTitleIcon = ivEpisodeTitleIcon;
    this.ivWatchedIndicator = ivWatchedIndicator;
    this.progressBar = progressBar;
    this.progressContainer = progressContainer;
    this.titleFocusLine = titleFocusLine;
    this.tvEpisodeNumber = tvEpisodeNumber;
    this.tvEpisodeSynopsis = tvEpisodeSynopsis;
    this.tvEpisodeTitle = tvEpisodeTitle;
    this.tvProgressPercentage = tvProgressPercentage;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemEpisodeCardBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout params are not resolved, so the caller must attach
    // getRoot() itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemEpisodeCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is kept from the inflater, which with true would return the parent. bind
    // needs the layout's root, so attaching happens below.
    View root = inflater.inflate(R.layout.item_episode_card, parent, false);
    if (attachToParent) {
      // Throws NullPointerException if parent is null while attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemEpisodeCardBinding bind(@NonNull View rootView) {
    int id;
    // id is assigned before each lookup, so a break out of this labeled block leaves the failing
    // id for the error message below.
    missingId: {
      id = R.id.episode_image_container;
      // findChildViewById yields null when no view under rootView has this id. A view of the wrong
      // class throws ClassCastException at the assignment.
      FrameLayout episodeImageContainer = ViewBindings.findChildViewById(rootView, id);
      if (episodeImageContainer == null) {
        break missingId;
      }

      id = R.id.episode_title_container;
      LinearLayout episodeTitleContainer = ViewBindings.findChildViewById(rootView, id);
      if (episodeTitleContainer == null) {
        break missingId;
      }

      id = R.id.iv_episode_thumbnail;
      ImageView ivEpisodeThumbnail = ViewBindings.findChildViewById(rootView, id);
      if (ivEpisodeThumbnail == null) {
        break missingId;
      }

      id = R.id.iv_episode_title_icon;
      ImageView ivEpisodeTitleIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivEpisodeTitleIcon == null) {
        break missingId;
      }

      id = R.id.iv_watched_indicator;
      ImageView ivWatchedIndicator = ViewBindings.findChildViewById(rootView, id);
      if (ivWatchedIndicator == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.progress_container;
      LinearLayout progressContainer = ViewBindings.findChildViewById(rootView, id);
      if (progressContainer == null) {
        break missingId;
      }

      id = R.id.title_focus_line;
      View titleFocusLine = ViewBindings.findChildViewById(rootView, id);
      if (titleFocusLine == null) {
        break missingId;
      }

      id = R.id.tv_episode_number;
      TextView tvEpisodeNumber = ViewBindings.findChildViewById(rootView, id);
      if (tvEpisodeNumber == null) {
        break missingId;
      }

      id = R.id.tv_episode_synopsis;
      TextView tvEpisodeSynopsis = ViewBindings.findChildViewById(rootView, id);
      if (tvEpisodeSynopsis == null) {
        break missingId;
      }

      id = R.id.tv_episode_title;
      TextView tvEpisodeTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvEpisodeTitle == null) {
        break missingId;
      }

      id = R.id.tv_progress_percentage;
      TextView tvProgressPercentage = ViewBindings.findChildViewById(rootView, id);
      if (tvProgressPercentage == null) {
        break missingId;
      }

      // Reached only after all twelve lookups succeed. The root cast throws ClassCastException if
      // the root is not a LinearLayout.
      return new ItemEpisodeCardBinding((LinearLayout) rootView, episodeImageContainer,
          episodeTitleContainer, ivEpisodeThumbnail, ivEpisodeTitleIcon, ivWatchedIndicator,
          progressBar, progressContainer, titleFocusLine, tvEpisodeNumber, tvEpisodeSynopsis,
          tvEpisodeTitle, tvProgressPercentage);
    }
    // getResourceName gives the package:type/entry name of the first missing id. Views after it in
    // lookup order are never checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
