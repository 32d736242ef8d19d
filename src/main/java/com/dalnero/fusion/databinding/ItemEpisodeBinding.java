/*
 * Wraps a LinearLayout layout with two text views and an image view, each a required child held in
 * a typed final field. Both inflate overloads inflate the layout and hand its root to bind, which
 * throws on the first child it cannot find.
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

public final class ItemEpisodeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView episodeDuration;

  @NonNull
  public final ImageView episodeThumbnail;

  @NonNull
  public final TextView episodeTitle;

  private ItemEpisodeBinding(@NonNull LinearLayout rootView, @NonNull TextView episodeDuration,
      @NonNull ImageView episodeThumbnail, @NonNull TextView episodeTitle) {
    this.rootView = rootView;
    this.episodeDuration = episodeDuration;
    this.episodeThumbnail = episodeThumbnail;
    this.episodeTitle = episodeTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemEpisodeBinding inflate(@NonNull LayoutInflater inflater) {
    // Leaves the root unattached and without parent-derived layout params, so the caller must add
    // it later.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemEpisodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches, so the value returned here is the layout's root and not the
    // parent.
    View root = inflater.inflate(R.layout.item_episode, parent, false);
    if (attachToParent) {
      // Fails with NullPointerException if parent is null while attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemEpisodeBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.episode_duration;
      // A view with this id that is not a TextView throws ClassCastException at this assignment
      // instead of taking the missing-view path.
      TextView episodeDuration = ViewBindings.findChildViewById(rootView, id);
      if (episodeDuration == null) {
        break missingId;
      }

      id = R.id.episode_thumbnail;
      ImageView episodeThumbnail = ViewBindings.findChildViewById(rootView, id);
      if (episodeThumbnail == null) {
        break missingId;
      }

      id = R.id.episode_title;
      TextView episodeTitle = ViewBindings.findChildViewById(rootView, id);
      if (episodeTitle == null) {
        break missingId;
      }

      return new ItemEpisodeBinding((LinearLayout) rootView, episodeDuration, episodeThumbnail,
          episodeTitle);
    }
    // Converts the id that failed into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
