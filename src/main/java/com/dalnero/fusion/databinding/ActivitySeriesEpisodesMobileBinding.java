/*
 * Gives typed access to the four required views of activity_series_episodes_mobile under a
 * LinearLayout root. It mirrors the episodes binding in this package but also requires
 * scroll_view_episodes, checked second, so a layout without that id is rejected here while the
 * other binding would accept it. The flow is the same: inflate without attaching, optionally call
 * addView, then bind, which throws on the first missing id and otherwise builds an instance whose
 * fields are all set.
 */
package com.dalnero.fusion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalnero.fusion.R;

public final class ActivitySeriesEpisodesMobileBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView recyclerEpisodes;

  /**
   * Required like the other fields: bind fails when the layout has no scroll_view_episodes, even
   * if the other three views exist.
   */
  @NonNull
  public final ScrollView scrollViewEpisodes;

  @NonNull
  public final ImageView seriesPoster;

  @NonNull
  public final TextView seriesTitle;

  private ActivitySeriesEpisodesMobileBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView recyclerEpisodes, @NonNull ScrollView scrollViewEpisodes,
      @NonNull ImageView seriesPoster, @NonNull TextView seriesTitle) {
    this.rootView = rootView;
    this.recyclerEpisodes = recyclerEpisodes;
    this.scrollViewEpisodes = scrollViewEpisodes;
    this.seriesPoster = seriesPoster;
    this.seriesTitle = seriesTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySeriesEpisodesMobileBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root's layout_ attributes are not turned into params for any
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySeriesEpisodesMobileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_series_episodes_mobile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySeriesEpisodesMobileBinding bind(@NonNull View rootView) {
    // Stops at the first missing view; its id is reported after the block.
    int id;
    missingId: {
      id = R.id.recycler_episodes;
      RecyclerView recyclerEpisodes = ViewBindings.findChildViewById(rootView, id);
      if (recyclerEpisodes == null) {
        break missingId;
      }

      // Checked after recycler_episodes, so if both are absent the error names recycler_episodes.
      id = R.id.scroll_view_episodes;
      ScrollView scrollViewEpisodes = ViewBindings.findChildViewById(rootView, id);
      if (scrollViewEpisodes == null) {
        break missingId;
      }

      id = R.id.series_poster;
      ImageView seriesPoster = ViewBindings.findChildViewById(rootView, id);
      if (seriesPoster == null) {
        break missingId;
      }

      id = R.id.series_title;
      TextView seriesTitle = ViewBindings.findChildViewById(rootView, id);
      if (seriesTitle == null) {
        break missingId;
      }

      // The cast throws ClassCastException when the root is not a LinearLayout; the four children
      // are passed in field order.
      return new ActivitySeriesEpisodesMobileBinding((LinearLayout) rootView, recyclerEpisodes,
          scrollViewEpisodes, seriesPoster, seriesTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
