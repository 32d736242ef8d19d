/*
 * Binds the views of the fragment_series layout to typed final fields, whose root is a
 * FrameLayout. inflate builds the tree and passes its root to bind, and bind can also be called on
 * an existing tree. bind looks up each required child by id in a fixed order and throws, naming
 * the id, at the first one missing. Only when all are found does it call the private constructor,
 * so no instance has an unset field.
 */
package com.dalnero.fusion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalnero.fusion.R;

public final class FragmentSeriesBinding implements ViewBinding {
  /**
   * Returned by getRoot and identical to themeBg, because bind passes the root in for both.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final View bgOverlay;

  @NonNull
  public final LinearLayout btnSidebarFavoritos;

  @NonNull
  public final EditText etSearchSeries;

  @NonNull
  public final FrameLayout flEmpty;

  @NonNull
  public final LinearLayout ivSearch;

  @NonNull
  public final FrameLayout pb;

  @NonNull
  public final LinearLayout rlTop;

  @NonNull
  public final RecyclerView rv;

  @NonNull
  public final RecyclerView rvCat;

  @NonNull
  public final RecyclerView rvMobile;

  /**
   * Set from the root by a cast, not by an id lookup, so it always equals getRoot().
   */
  @NonNull
  public final FrameLayout themeBg;

  @NonNull
  public final TextView totalseries;

  @NonNull
  public final TextView tvCategoriaSelecionada;

  @NonNull
  public final TextView tvNoContent;

  /**
   * Private, so instances come only from bind, after every lookup has succeeded.
   */
  private FragmentSeriesBinding(@NonNull FrameLayout rootView, @NonNull View bgOverlay,
      @NonNull LinearLayout btnSidebarFavoritos, @NonNull EditText etSearchSeries,
      @NonNull FrameLayout flEmpty, @NonNull LinearLayout ivSearch, @NonNull FrameLayout pb,
      @NonNull LinearLayout rlTop, @NonNull RecyclerView rv, @NonNull RecyclerView rvCat,
      @NonNull RecyclerView rvMobile, @NonNull FrameLayout themeBg, @NonNull TextView totalseries,
      @NonNull TextView tvCategoriaSelecionada, @NonNull TextView tvNoContent) {
    this.rootView = rootView;
    this.bgOverlay = bgOverlay;
    this.btnSidebarFavoritos = btnSidebarFavoritos;
    this.etSearchSeries = etSearchSeries;
    this.flEmpty = flEmpty;
    this.ivSearch = ivSearch;
    this.pb = pb;
    this.rlTop = rlTop;
    this.rv = rv;
    this.rvCat = rvCat;
    this.rvMobile = rvMobile;
    this.themeBg = themeBg;
    this.totalseries = totalseries;
    this.tvCategoriaSelecionada = tvCategoriaSelecionada;
    this.tvNoContent = tvNoContent;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSeriesBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent, so the root's layout_ attributes have no container to be resolved
    // against and the root is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSeriesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates without attaching; parent, when given, only supplies layout params. That way
    // bind gets the inflated root and not the parent.
    View root = inflater.inflate(R.layout.fragment_series, parent, false);
    // When attachToParent is true, parent must be non-null or addView throws on null.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Views are checked in the order below, so when several ids are absent only the first in this
   * order is reported.
   */
  @NonNull
  public static FragmentSeriesBinding bind(@NonNull View rootView) {
    // id always holds the last looked-up view id, so a missing view can be reported by name.
    int id;
    // Any break skips the return and falls through to the throw, with id naming the view that was
    // not found.
    missingId: {
      id = R.id.bg_overlay;
      View bgOverlay = ViewBindings.findChildViewById(rootView, id);
      if (bgOverlay == null) {
        break missingId;
      }

      id = R.id.btn_sidebar_favoritos;
      LinearLayout btnSidebarFavoritos = ViewBindings.findChildViewById(rootView, id);
      if (btnSidebarFavoritos == null) {
        break missingId;
      }

      id = R.id.et_search_series;
      EditText etSearchSeries = ViewBindings.findChildViewById(rootView, id);
      if (etSearchSeries == null) {
        break missingId;
      }

      id = R.id.fl_empty;
      FrameLayout flEmpty = ViewBindings.findChildViewById(rootView, id);
      if (flEmpty == null) {
        break missingId;
      }

      id = R.id.iv_search;
      LinearLayout ivSearch = ViewBindings.findChildViewById(rootView, id);
      if (ivSearch == null) {
        break missingId;
      }

      id = R.id.pb;
      FrameLayout pb = ViewBindings.findChildViewById(rootView, id);
      if (pb == null) {
        break missingId;
      }

      id = R.id.rl_top;
      LinearLayout rlTop = ViewBindings.findChildViewById(rootView, id);
      if (rlTop == null) {
        break missingId;
      }

      id = R.id.rv;
      RecyclerView rv = ViewBindings.findChildViewById(rootView, id);
      if (rv == null) {
        break missingId;
      }

      id = R.id.rv_cat;
      RecyclerView rvCat = ViewBindings.findChildViewById(rootView, id);
      if (rvCat == null) {
        break missingId;
      }

      id = R.id.rv_mobile;
      RecyclerView rvMobile = ViewBindings.findChildViewById(rootView, id);
      if (rvMobile == null) {
        break missingId;
      }

      // themeBg is the root itself, so it is cast instead of being looked up among the children,
      // and id keeps its previous value. A root that is not a FrameLayout throws a
      // ClassCastException here.
      FrameLayout themeBg = (FrameLayout) rootView;

      id = R.id.totalseries;
      TextView totalseries = ViewBindings.findChildViewById(rootView, id);
      if (totalseries == null) {
        break missingId;
      }

      id = R.id.tv_categoria_selecionada;
      TextView tvCategoriaSelecionada = ViewBindings.findChildViewById(rootView, id);
      if (tvCategoriaSelecionada == null) {
        break missingId;
      }

      id = R.id.tv_no_content;
      TextView tvNoContent = ViewBindings.findChildViewById(rootView, id);
      if (tvNoContent == null) {
        break missingId;
      }

      // The root is passed twice, once as the private root and once as themeBg.
      return new FragmentSeriesBinding((FrameLayout) rootView, bgOverlay, btnSidebarFavoritos,
          etSearchSeries, flEmpty, ivSearch, pb, rlTop, rv, rvCat, rvMobile, themeBg, totalseries,
          tvCategoriaSelecionada, tvNoContent);
    }
    // getResourceName maps the numeric id to a package:id/entry name. For example, a missing
    // rv_cat gives a message ending in :id/rv_cat.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
