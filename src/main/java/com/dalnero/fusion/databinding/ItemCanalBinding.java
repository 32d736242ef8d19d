/*
 * Wraps one item_canal row, a LinearLayout root holding a logo ImageView, a signal ImageView and
 * two TextViews for name and quality, in typed final fields. Callers either inflate, which
 * inflates item_canal and passes the root to bind, or call bind on a view they already hold. bind
 * checks the four ids in a fixed order and throws on the first one not found beneath the root.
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

/**
 * All four child fields are non-null once constructed, because bind returns only after every
 * lookup succeeds.
 */
public final class ItemCanalBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivCanalLogo;

  @NonNull
  public final ImageView ivSignalIndicator;

  @NonNull
  public final TextView tvCanalNome;

  @NonNull
  public final TextView tvCanalQualidade;

  private ItemCanalBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivCanalLogo,
      @NonNull ImageView ivSignalIndicator, @NonNull TextView tvCanalNome,
      @NonNull TextView tvCanalQualidade) {
    this.rootView = rootView;
    this.ivCanalLogo = ivCanalLogo;
    this.ivSignalIndicator = ivSignalIndicator;
    this.tvCanalNome = tvCanalNome;
    this.tvCanalQualidade = tvCanalQualidade;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCanalBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCanalBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent argument only shapes layout params at this point; the view joins parent solely
    // through the addView below, which needs a non-null parent.
    View root = inflater.inflate(R.layout.item_canal, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCanalBinding bind(@NonNull View rootView) {
    // A missing required view breaks out to the exception below.
    int id;
    // The four lookups run in field order: logo, signal indicator, name, quality; a break from any
    // of them skips the constructor.
    missingId: {
      id = R.id.iv_canal_logo;
      ImageView ivCanalLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivCanalLogo == null) {
        break missingId;
      }

      id = R.id.iv_signal_indicator;
      ImageView ivSignalIndicator = ViewBindings.findChildViewById(rootView, id);
      if (ivSignalIndicator == null) {
        break missingId;
      }

      id = R.id.tv_canal_nome;
      TextView tvCanalNome = ViewBindings.findChildViewById(rootView, id);
      if (tvCanalNome == null) {
        break missingId;
      }

      id = R.id.tv_canal_qualidade;
      TextView tvCanalQualidade = ViewBindings.findChildViewById(rootView, id);
      if (tvCanalQualidade == null) {
        break missingId;
      }

      // Reached only after all four lookups succeeded; the cast fails with ClassCastException if
      // the root is some other view type.
      return new ItemCanalBinding((LinearLayout) rootView, ivCanalLogo, ivSignalIndicator,
          tvCanalNome, tvCanalQualidade);
    }
    // id is the last one assigned, so if only tv_canal_quality is missing, the message names it
    // and not the earlier ids.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
