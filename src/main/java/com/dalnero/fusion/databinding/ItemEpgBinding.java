/*
 * Wraps a LinearLayout row layout with four required children, each in a typed final field. Either
 * inflate overload inflates the layout and passes its root to bind. bind resolves the children in
 * a fixed order and throws NullPointerException naming the first id it cannot find, so a returned
 * binding never holds a null field.
 */
package com.dalnero.fusion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalnero.fusion.R;

public final class ItemEpgBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as plain View, so any view class with this id is accepted without a cast failure.
   */
  @NonNull
  public final View epgNowIndicator;

  @NonNull
  public final ProgressBar progressEpg;

  @NonNull
  public final TextView tvEpgTime;

  @NonNull
  public final TextView tvEpgTitle;

  private ItemEpgBinding(@NonNull LinearLayout rootView, @NonNull View epgNowIndicator,
      @NonNull ProgressBar progressEpg, @NonNull TextView tvEpgTime, @NonNull TextView tvEpgTitle) {
    this.rootView = rootView;
    this.epgNowIndicator = epgNowIndicator;
    this.progressEpg = progressEpg;
    this.tvEpgTime = tvEpgTime;
    this.tvEpgTitle = tvEpgTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemEpgBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemEpgBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflates without attaching so that bind gets the layout's root. With a non-null parent, the
    // root still gets layout params from it.
    View root = inflater.inflate(R.layout.item_epg, parent, false);
    if (attachToParent) {
      // attachToParent true with a null parent throws NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemEpgBinding bind(@NonNull View rootView) {
    int id;
    // id tracks the current lookup, so a break out of this block leaves the failed id for the
    // message.
    missingId: {
      id = R.id.epg_now_indicator;
      View epgNowIndicator = ViewBindings.findChildViewById(rootView, id);
      if (epgNowIndicator == null) {
        break missingId;
      }

      id = R.id.progress_epg;
      ProgressBar progressEpg = ViewBindings.findChildViewById(rootView, id);
      if (progressEpg == null) {
        break missingId;
      }

      id = R.id.tv_epg_time;
      TextView tvEpgTime = ViewBindings.findChildViewById(rootView, id);
      if (tvEpgTime == null) {
        break missingId;
      }

      id = R.id.tv_epg_title;
      TextView tvEpgTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvEpgTitle == null) {
        break missingId;
      }

      // Throws ClassCastException if the inflated root is not a LinearLayout.
      return new ItemEpgBinding((LinearLayout) rootView, epgNowIndicator, progressEpg, tvEpgTime,
          tvEpgTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
