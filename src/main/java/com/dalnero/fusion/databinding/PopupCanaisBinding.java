/*
 * Binds the popup_canais layout: a ConstraintLayout root containing a MaterialCardView, a
 * RecyclerView, a loading LinearLayout, a ProgressBar and a subtitle TextView. Inflation and
 * binding follow one path. inflate builds the tree detached, adds it to the parent if asked, then
 * bind resolves all five children in a fixed order. Any absent child stops the search and raises a
 * NullPointerException with that child's resource name. Otherwise the private constructor stores
 * every view in a final field.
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.dalnero.fusion.R;

public final class PopupCanaisBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout loadingContainer;

  @NonNull
  public final MaterialCardView popupContainer;

  @NonNull
  public final ProgressBar progressLoading;

  @NonNull
  public final RecyclerView rvCanais;

  @NonNull
  public final TextView tvSubtitle;

  private PopupCanaisBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout loadingContainer, @NonNull MaterialCardView popupContainer,
      @NonNull ProgressBar progressLoading, @NonNull RecyclerView rvCanais,
      @NonNull TextView tvSubtitle) {
    this.rootView = rootView;
    this.loadingContainer = loadingContainer;
    this.popupContainer = popupContainer;
    this.progressLoading = progressLoading;
    this.rvCanais = rvCanais;
    this.tvSubtitle = tvSubtitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PopupCanaisBinding inflate(@NonNull LayoutInflater inflater) {
    // Detached inflation with no parent, so the root's layout params are not set from any
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PopupCanaisBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.popup_canais, parent, false);
    // Requires a non-null parent when true; otherwise addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PopupCanaisBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Checked in the order loading_container, popup_container, progress_loading, rv_canais,
    // tv_subtitle. For example, if both rv_canais and tv_subtitle are absent, the message names
    // rv_canais.
    missingId: {
      id = R.id.loading_container;
      LinearLayout loadingContainer = ViewBindings.findChildViewById(rootView, id);
      if (loadingContainer == null) {
        break missingId;
      }

      id = R.id.popup_container;
      MaterialCardView popupContainer = ViewBindings.findChildViewById(rootView, id);
      if (popupContainer == null) {
        break missingId;
      }

      id = R.id.progress_loading;
      ProgressBar progressLoading = ViewBindings.findChildViewById(rootView, id);
      if (progressLoading == null) {
        break missingId;
      }

      id = R.id.rv_canais;
      RecyclerView rvCanais = ViewBindings.findChildViewById(rootView, id);
      if (rvCanais == null) {
        break missingId;
      }

      id = R.id.tv_subtitle;
      TextView tvSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSubtitle == null) {
        break missingId;
      }

      // The root is cast last; this throws ClassCastException if the layout root is not a
      // ConstraintLayout.
      return new PopupCanaisBinding((ConstraintLayout) rootView, loadingContainer, popupContainer,
          progressLoading, rvCanais, tvSubtitle);
    }
    // getResourceName turns the numeric ID into a name in package:type/entry form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
