/*
 * Wraps the item_season_card layout so callers get typed references to its root LinearLayout, its
 * chevron image and its two text views without repeated lookups. Both inflate overloads funnel
 * into bind. bind resolves every child once, stops at the first missing one, and hands the views
 * to the private constructor. The fields never change after construction.
 */
package com.dalnero.fusion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalnero.fusion.R;

public final class ItemSeasonCardBinding implements ViewBinding {
  /**
   * Root view returned by getRoot; it is the same object as rootSeason.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivChevron;

  @NonNull
  public final LinearLayout rootSeason;

  @NonNull
  public final TextView tvEpisodeCount;

  @NonNull
  public final TextView tvSeasonName;

  private ItemSeasonCardBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivChevron,
      @NonNull LinearLayout rootSeason, @NonNull TextView tvEpisodeCount,
      @NonNull TextView tvSeasonName) {
    this.rootView = rootView;
    this.ivChevron = ivChevron;
    this.rootSeason = rootSeason;
    this.tvEpisodeCount = tvEpisodeCount;
    this.tvSeasonName = tvSeasonName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSeasonCardBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and is not
    // attached to anything.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSeasonCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so the inflater returns the layout root itself. The
    // parent only supplies layout params, and attaching is done by hand below.
    View root = inflater.inflate(R.layout.item_season_card, parent, false);
    if (attachToParent) {
      // Throws NullPointerException if attachToParent is true but parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSeasonCardBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in the order below. The first one that returns null breaks out with id still
    // holding that view's ID, so when several views are missing only the first in this order is
    // reported.
    missingId: {
      id = R.id.iv_chevron;
      ImageView ivChevron = ViewBindings.findChildViewById(rootView, id);
      if (ivChevron == null) {
        break missingId;
      }

      // The root itself is taken by cast rather than by search; a root that is not a LinearLayout
      // throws ClassCastException here.
      LinearLayout rootSeason = (LinearLayout) rootView;

      id = R.id.tv_episode_count;
      TextView tvEpisodeCount = ViewBindings.findChildViewById(rootView, id);
      if (tvEpisodeCount == null) {
        break missingId;
      }

      id = R.id.tv_season_name;
      TextView tvSeasonName = ViewBindings.findChildViewById(rootView, id);
      if (tvSeasonName == null) {
        break missingId;
      }

      return new ItemSeasonCardBinding((LinearLayout) rootView, ivChevron, rootSeason,
          tvEpisodeCount, tvSeasonName);
    }
    // Reached only through a break; it turns the missing numeric ID into its resource name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
