/*
 * Binds the views of the fragment_kids layout to typed final fields so callers can use them
 * without their own lookups. inflate builds the view tree from the layout and hands its root to
 * bind, or a caller can call bind on a tree that already exists. bind resolves each required child
 * by id in a fixed order and throws on the first one that is missing. Otherwise it passes every
 * view to the private constructor, so an instance only exists with all fields filled.
 */
package com.dalnero.fusion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalnero.fusion.R;

/**
 * Holds references only: it creates no views and keeps no state beyond the final fields set once
 * in the constructor.
 */
public final class FragmentKidsBinding implements ViewBinding {
  /**
   * Returned by getRoot. It is the same object as themeBg, because bind passes the root in for
   * both.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout contentContainer;

  @NonNull
  public final EditText etSearchKids;

  @NonNull
  public final FrameLayout flEmpty;

  @NonNull
  public final FrameLayout flSearchContainer;

  @NonNull
  public final FrameLayout flVoltarContainer;

  @NonNull
  public final ImageView ivBackground;

  @NonNull
  public final LinearLayout leftPanel;

  @NonNull
  public final LinearLayout llSearchContainer;

  @NonNull
  public final FrameLayout pb;

  @NonNull
  public final RecyclerView rv;

  @NonNull
  public final RecyclerView rvCat;

  @NonNull
  public final RecyclerView rvMobile;

  /**
   * Not found by an id lookup: bind takes it by casting the root, so it always equals getRoot().
   */
  @NonNull
  public final ConstraintLayout themeBg;

  @NonNull
  public final LinearLayout topInfoContainer;

  @NonNull
  public final TextView totalkids;

  @NonNull
  public final TextView tvCategoriaSelecionada;

  @NonNull
  public final TextView tvPageHint;

  @NonNull
  public final View vSearchFocusedLine;

  @NonNull
  public final View vVoltarFocusedLine;

  /**
   * Private, so bind is the only way to build an instance, and bind calls it only after every
   * lookup has returned a non-null view.
   */
  private FragmentKidsBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout contentContainer, @NonNull EditText etSearchKids,
      @NonNull FrameLayout flEmpty, @NonNull FrameLayout flSearchContainer,
      @NonNull FrameLayout flVoltarContainer, @NonNull ImageView ivBackground,
      @NonNull LinearLayout leftPanel, @NonNull LinearLayout llSearchContainer,
      @NonNull FrameLayout pb, @NonNull RecyclerView rv, @NonNull RecyclerView rvCat,
      @NonNull RecyclerView rvMobile, @NonNull ConstraintLayout themeBg,
      @NonNull LinearLayout topInfoContainer, @NonNull TextView totalkids,
      @NonNull TextView tvCategoriaSelecionada, @NonNull TextView tvPageHint,
      @NonNull View vSearchFocusedLine, @NonNull View vVoltarFocusedLine) {
    this.rootView = rootView;
    this.contentContainer = contentContainer;
    this.etSearchKids = etSearchKids;
    this.flEmpty = flEmpty;
    this.flSearchContainer = flSearchContainer;
    this.flVoltarContainer = flVoltarContainer;
    this.ivBackground = ivBackground;
    this.leftPanel = leftPanel;
    this.llSearchContainer = llSearchContainer;
    this.pb = pb;
    this.rv = rv;
    this.rvCat = rvCat;
    this.rvMobile = rvMobile;
    this.themeBg = themeBg;
    this.topInfoContainer = topInfoContainer;
    this.totalkids = totalkids;
    this.tvCategoriaSelecionada = tvCategoriaSelecionada;
    this.tvPageHint = tvPageHint;
    this.vSearchFocusedLine = vSearchFocusedLine;
    this.vVoltarFocusedLine = vVoltarFocusedLine;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's layout_ attributes are not resolved against any
   * container and nothing is attached; the caller adds the root later.
   */
  @NonNull
  public static FragmentKidsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentKidsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches here, and parent, when given, only supplies the root's layout
    // params. Attaching is done separately below so that bind always receives the inflated root
    // itself rather than the parent, which is what inflate returns when it attaches.
    View root = inflater.inflate(R.layout.fragment_kids, parent, false);
    // A true attachToParent needs a non-null parent; with a null parent, addView is called on null
    // and throws.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind can still throw here if the layout lacks one of the expected ids.
    return bind(root);
  }

  /**
   * Checks views in the order written below, so a layout missing several ids reports only the
   * first of them in this order.
   */
  @NonNull
  public static FragmentKidsBinding bind(@NonNull View rootView) {
    // id always holds the last looked-up view id, so a missing view can be reported by name.
    int id;
    // Each break jumps past the return to the throw below, with id still naming the view that was
    // not found.
    missingId: {
      id = R.id.content_container;
      ConstraintLayout contentContainer = ViewBindings.findChildViewById(rootView, id);
      if (contentContainer == null) {
        break missingId;
      }

      id = R.id.et_search_kids;
      EditText etSearchKids = ViewBindings.findChildViewById(rootView, id);
      if (etSearchKids == null) {
        break missingId;
      }

      id = R.id.fl_empty;
      FrameLayout flEmpty = ViewBindings.findChildViewById(rootView, id);
      if (flEmpty == null) {
        break missingId;
      }

      id = R.id.fl_search_container;
      FrameLayout flSearchContainer = ViewBindings.findChildViewById(rootView, id);
      if (flSearchContainer == null) {
        break missingId;
      }

      id = R.id.fl_voltar_container;
      FrameLayout flVoltarContainer = ViewBindings.findChildViewById(rootView, id);
      if (flVoltarContainer == null) {
        break missingId;
      }

      id = R.id.iv_background;
      ImageView ivBackground = ViewBindings.findChildViewById(rootView, id);
      if (ivBackground == null) {
        break missingId;
      }

      id = R.id.left_panel;
      LinearLayout leftPanel = ViewBindings.findChildViewById(rootView, id);
      if (leftPanel == null) {
        break missingId;
      }

      id = R.id.ll_search_container;
      LinearLayout llSearchContainer = ViewBindings.findChildViewById(rootView, id);
      if (llSearchContainer == null) {
        break missingId;
      }

      id = R.id.pb;
      FrameLayout pb = ViewBindings.findChildViewById(rootView, id);
      if (pb == null) {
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

      // themeBg is the root itself, so it is cast rather than searched for among the root's
      // children, and id is left unchanged. A root that is not a ConstraintLayout fails here with
      // a ClassCastException.
      ConstraintLayout themeBg = (ConstraintLayout) rootView;

      id = R.id.top_info_container;
      LinearLayout topInfoContainer = ViewBindings.findChildViewById(rootView, id);
      if (topInfoContainer == null) {
        break missingId;
      }

      id = R.id.totalkids;
      TextView totalkids = ViewBindings.findChildViewById(rootView, id);
      if (totalkids == null) {
        break missingId;
      }

      id = R.id.tv_categoria_selecionada;
      TextView tvCategoriaSelecionada = ViewBindings.findChildViewById(rootView, id);
      if (tvCategoriaSelecionada == null) {
        break missingId;
      }

      id = R.id.tv_page_hint;
      TextView tvPageHint = ViewBindings.findChildViewById(rootView, id);
      if (tvPageHint == null) {
        break missingId;
      }

      id = R.id.v_search_focused_line;
      View vSearchFocusedLine = ViewBindings.findChildViewById(rootView, id);
      if (vSearchFocusedLine == null) {
        break missingId;
      }

      id = R.id.v_voltar_focused_line;
      View vVoltarFocusedLine = ViewBindings.findChildViewById(rootView, id);
      if (vVoltarFocusedLine == null) {
        break missingId;
      }

      // The same root object is passed twice, once as the private root and once as themeBg.
      return new FragmentKidsBinding((ConstraintLayout) rootView, contentContainer, etSearchKids,
          flEmpty, flSearchContainer, flVoltarContainer, ivBackground, leftPanel, llSearchContainer,
          pb, rv, rvCat, rvMobile, themeBg, topInfoContainer, totalkids, tvCategoriaSelecionada,
          tvPageHint, vSearchFocusedLine, vVoltarFocusedLine);
    }
    // getResourceName turns the numeric id into a name of the form package:id/entry. For example,
    // if tv_page_hint were absent, id would still hold R.id.tv_page_hint and the message would end
    // with :id/tv_page_hint.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
