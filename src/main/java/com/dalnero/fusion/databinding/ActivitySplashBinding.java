/*
 * Binds the activity_splash layout, rooted in a RelativeLayout, to two image views and two text
 * views. A caller gets an instance only through inflate or bind. bind checks iv_loading_gif,
 * iv_logo, tv_status and tv_version in that order and throws a NullPointerException naming the
 * first one absent, so a returned object has all four fields set.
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

public final class ActivitySplashBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView ivLoadingGif;

  @NonNull
  public final ImageView ivLogo;

  @NonNull
  public final TextView tvStatus;

  @NonNull
  public final TextView tvVersion;

  private ActivitySplashBinding(@NonNull RelativeLayout rootView, @NonNull ImageView ivLoadingGif,
      @NonNull ImageView ivLogo, @NonNull TextView tvStatus, @NonNull TextView tvVersion) {
    this.rootView = rootView;
    this.ivLoadingGif = ivLoadingGif;
    this.ivLogo = ivLogo;
    this.tvStatus = tvStatus;
    this.tvVersion = tvVersion;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached so root is the RelativeLayout itself; with attachToParent true, parent
    // must be non-null for the addView below.
    View root = inflater.inflate(R.layout.activity_splash, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySplashBinding bind(@NonNull View rootView) {
    // Stops at the first missing view; its id is reported after the block.
    int id;
    missingId: {
      // If both image views are missing, this first check is the one reported.
      id = R.id.iv_loading_gif;
      ImageView ivLoadingGif = ViewBindings.findChildViewById(rootView, id);
      if (ivLoadingGif == null) {
        break missingId;
      }

      id = R.id.iv_logo;
      ImageView ivLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivLogo == null) {
        break missingId;
      }

      id = R.id.tv_status;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      id = R.id.tv_version;
      TextView tvVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvVersion == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the splash layout's root is not a RelativeLayout.
      return new ActivitySplashBinding((RelativeLayout) rootView, ivLoadingGif, ivLogo, tvStatus,
          tvVersion);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
