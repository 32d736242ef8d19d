/*
 * Binds the views of the fragment_filmes layout to typed fields so callers avoid repeated lookups.
 * Either inflate overload creates the view tree and hands it to bind. Bind finds each required
 * child by ID in a fixed order, stops at the first one absent, and names it in a
 * NullPointerException. The root, a FrameLayout, fills both the private root slot and the themeBg
 * field. tvNoContent is the only lookup whose absence does not throw. Callers read the public
 * final fields once a static factory returns.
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

public final class FragmentFilmesBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final View bgOverlay;

  @NonNull
  public final LinearLayout btnSidebarFavoritos;

  @NonNull
  public final EditText etSearchFilmes;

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
   * Same object as the root returned by getRoot, taken by casting the root rather than by an ID
   * lookup.
   */
  @NonNull
  public final FrameLayout themeBg;

  @NonNull
  public final TextView totalfilmes;

  @NonNull
  public final TextView tvCategoriaSelecionada;

  /**
   * Null when the inflated layout has no view with the tv_no_content ID, so callers must check it
   * before use.
   */
  @Nullable
  public final TextView tvNoContent;

  private FragmentFilmesBinding(@NonNull FrameLayout rootView, @NonNull View bgOverlay,
      @NonNull LinearLayout btnSidebarFavoritos, @NonNull EditText etSearchFilmes,
      @NonNull FrameLayout flEmpty, @NonNull LinearLayout ivSearch, @NonNull FrameLayout pb,
      @NonNull LinearLayout rlTop, @NonNull RecyclerView rv, @NonNull RecyclerView rvCat,
      @NonNull RecyclerView rvMobile, @NonNull FrameLayout themeBg, @NonNull TextView totalfilmes,
      @NonNull TextView tvCategoriaSelecionada, @Nullable TextView tvNoContent) {
    this.rootView = rootView;
    this.bgOverlay = bgOverlay;
    this.btnSidebarFavoritos = btnSidebarFavoritos;
    this.etSearchFilmes = etSearchFilmes;
    this.flEmpty = flEmpty;
    this.ivSearch = ivSearch;
    this.pb = pb;
    this.rlTop = rlTop;
    this.rv = rv;
    this.rvCat = rvCat;
    this.rvMobile = rvMobile;
    this.themeBg = themeBg;
    this.totalfilmes = totalfilmes;
    this.tvCategoriaSelecionada = tvCategoriaSelecionada;
    this.tvNoContent = tvNoContent;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentFilmesBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout parameters from a container and stays
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFilmesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false for attachment even when attaching is wanted, so inflate returns the layout's
    // own root rather than the parent. The parent, if given, still shapes the root's layout
    // parameters.
    View root = inflater.inflate(R.layout.fragment_filmes, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true, since the parent is
      // dereferenced here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFilmesBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each failed lookup breaks out of this labeled block, skipping the return and falling through
    // to the exception below. Success returns from inside the block.
    missingId: {
      // The ID is stored in id before every required lookup, so on failure id still names the view
      // not found. For example, a layout without bg_overlay makes the message name that ID.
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

      id = R.id.et_search_filmes;
      EditText etSearchFilmes = ViewBindings.findChildViewById(rootView, id);
      if (etSearchFilmes == null) {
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

      // Throws ClassCastException if the passed root is not a FrameLayout. No lookup happens here,
      // so id is left unchanged.
      FrameLayout themeBg = (FrameLayout) rootView;

      id = R.id.totalfilmes;
      TextView totalfilmes = ViewBindings.findChildViewById(rootView, id);
      if (totalfilmes == null) {
        break missingId;
      }

      id = R.id.tv_categoria_selecionada;
      TextView tvCategoriaSelecionada = ViewBindings.findChildViewById(rootView, id);
      if (tvCategoriaSelecionada == null) {
        break missingId;
      }

      // Optional view: may be absent from some layout variants.
      TextView tvNoContent = ViewBindings.findChildViewById(rootView, R.id.tv_no_content);

      // tvNoContent may be null at this point, which its @Nullable field allows.
      return new FragmentFilmesBinding((FrameLayout) rootView, bgOverlay, btnSidebarFavoritos,
          etSearchFilmes, flEmpty, ivSearch, pb, rlTop, rv, rvCat, rvMobile, themeBg, totalfilmes,
          tvCategoriaSelecionada, tvNoContent);
    }
    // Turns the integer ID of the first absent view into its resource name, in package:type/entry
    // form, for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
