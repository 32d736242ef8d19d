/*
 * Wraps the view tree of the activity_main layout in an object whose final fields hold each
 * required view, so callers reach them without repeated lookups. Both inflate methods end in bind,
 * and a root inflated elsewhere can go straight to bind. bind looks up the required children in a
 * fixed order and throws at the first one absent, so a returned binding never holds a null field.
 * The root must be a ConstraintLayout, and getRoot and mainConstraintLayout expose that same
 * object.
 */
package com.dalnero.fusion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalnero.fusion.R;

/**
 * Instances come only from bind, because the constructor is private. The fields are set once, so a
 * binding keeps pointing at the views of the tree it was built from.
 */
public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout frameInfo;

  @NonNull
  public final ImageView imageLogo;

  @NonNull
  public final FrameLayout inicio;

  @NonNull
  public final FrameLayout lyAccount;

  @NonNull
  public final LinearLayout lyHome;

  @NonNull
  public final FrameLayout lyKids;

  @NonNull
  public final FrameLayout lyLive;

  @NonNull
  public final FrameLayout lyMigrarServidor;

  @NonNull
  public final FrameLayout lyMovie;

  @NonNull
  public final FrameLayout lySeries;

  @NonNull
  public final LinearLayout lySetting;

  @NonNull
  public final LinearLayout lyUpdate;

  /**
   * Not looked up by id: bind casts the root view itself into this field.
   */
  @NonNull
  public final ConstraintLayout mainConstraintLayout;

  @NonNull
  public final LinearLayout menuContainer;

  @NonNull
  public final ImageView menuIconFutebol;

  @NonNull
  public final ImageView menuIconKids;

  @NonNull
  public final ImageView menuIconRecarregar;

  @NonNull
  public final FrameLayout menuScroll;

  @NonNull
  public final LinearLayout topNavTrailing;

  @NonNull
  public final View viewDarkOverlay;

  /**
   * Takes the views in the same positional order bind passes them. Adding a view means changing
   * the field list, this signature, the assignments and the call in bind together.
   */
  private ActivityMainBinding(@NonNull ConstraintLayout rootView, @NonNull FrameLayout frameInfo,
      @NonNull ImageView imageLogo, @NonNull FrameLayout inicio, @NonNull FrameLayout lyAccount,
      @NonNull LinearLayout lyHome, @NonNull FrameLayout lyKids, @NonNull FrameLayout lyLive,
      @NonNull FrameLayout lyMigrarServidor, @NonNull FrameLayout lyMovie,
      @NonNull FrameLayout lySeries, @NonNull LinearLayout lySetting, @NonNull LinearLayout lyUpdate,
      @NonNull ConstraintLayout mainConstraintLayout, @NonNull LinearLayout menuContainer,
      @NonNull ImageView menuIconFutebol, @NonNull ImageView menuIconKids,
      @NonNull ImageView menuIconRecarregar, @NonNull FrameLayout menuScroll,
      @NonNull LinearLayout topNavTrailing, @NonNull View viewDarkOverlay) {
    this.rootView = rootView;
    this.frameInfo = frameInfo;
    this.imageLogo = imageLogo;
    this.inicio = inicio;
    this.lyAccount = lyAccount;
    this.lyHome = lyHome;
    this.lyKids = lyKids;
    this.lyLive = lyLive;
    this.lyMigrarServidor = lyMigrarServidor;
    this.lyMovie = lyMovie;
    this.lySeries = lySeries;
    this.lySetting = lySetting;
    this.lyUpdate = lyUpdate;
    this.mainConstraintLayout = mainConstraintLayout;
    this.menuContainer = menuContainer;
    this.menuIconFutebol = menuIconFutebol;
    this.menuIconKids = menuIconKids;
    this.menuIconRecarregar = menuIconRecarregar;
    this.menuScroll = menuScroll;
    this.topNavTrailing = topNavTrailing;
    this.viewDarkOverlay = viewDarkOverlay;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, no parent supplies layout parameters for the root, and the view comes back
    // unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching the view, while a non-null parent still
    // supplies layout parameters for the root.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // With attachToParent true the parent must be non-null, or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // Attaching comes first, so if bind then throws, the view is already in the parent.
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block and set before each lookup, so after a break it still
    // holds the id that was not found.
    int id;
    // Any failed lookup breaks out to the error path below. Reaching the return inside means all
    // 19 lookups succeeded.
    missingId: {
      id = R.id.frameInfo;
      // Searches beneath the root at any depth. The result is cast to the declared type on
      // assignment, so a view with this id but of another class throws a ClassCastException rather
      // than giving null.
      FrameLayout frameInfo = ViewBindings.findChildViewById(rootView, id);
      if (frameInfo == null) {
        break missingId;
      }

      id = R.id.image_logo;
      ImageView imageLogo = ViewBindings.findChildViewById(rootView, id);
      if (imageLogo == null) {
        break missingId;
      }

      id = R.id.inicio;
      FrameLayout inicio = ViewBindings.findChildViewById(rootView, id);
      if (inicio == null) {
        break missingId;
      }

      id = R.id.ly_account;
      FrameLayout lyAccount = ViewBindings.findChildViewById(rootView, id);
      if (lyAccount == null) {
        break missingId;
      }

      id = R.id.ly_home;
      LinearLayout lyHome = ViewBindings.findChildViewById(rootView, id);
      if (lyHome == null) {
        break missingId;
      }

      id = R.id.ly_kids;
      FrameLayout lyKids = ViewBindings.findChildViewById(rootView, id);
      if (lyKids == null) {
        break missingId;
      }

      id = R.id.ly_live;
      FrameLayout lyLive = ViewBindings.findChildViewById(rootView, id);
      if (lyLive == null) {
        break missingId;
      }

      id = R.id.ly_migrar_servidor;
      FrameLayout lyMigrarServidor = ViewBindings.findChildViewById(rootView, id);
      if (lyMigrarServidor == null) {
        break missingId;
      }

      id = R.id.ly_movie;
      FrameLayout lyMovie = ViewBindings.findChildViewById(rootView, id);
      if (lyMovie == null) {
        break missingId;
      }

      id = R.id.ly_series;
      FrameLayout lySeries = ViewBindings.findChildViewById(rootView, id);
      if (lySeries == null) {
        break missingId;
      }

      id = R.id.ly_setting;
      LinearLayout lySetting = ViewBindings.findChildViewById(rootView, id);
      if (lySetting == null) {
        break missingId;
      }

      id = R.id.ly_update;
      LinearLayout lyUpdate = ViewBindings.findChildViewById(rootView, id);
      if (lyUpdate == null) {
        break missingId;
      }

      // The root itself fills this field. A root that is not a ConstraintLayout throws a
      // ClassCastException here, after the twelve lookups above have passed.
      ConstraintLayout mainConstraintLayout = (ConstraintLayout) rootView;

      id = R.id.menu_container;
      LinearLayout menuContainer = ViewBindings.findChildViewById(rootView, id);
      if (menuContainer == null) {
        break missingId;
      }

      id = R.id.menu_icon_futebol;
      ImageView menuIconFutebol = ViewBindings.findChildViewById(rootView, id);
      if (menuIconFutebol == null) {
        break missingId;
      }

      id = R.id.menu_icon_kids;
      ImageView menuIconKids = ViewBindings.findChildViewById(rootView, id);
      if (menuIconKids == null) {
        break missingId;
      }

      id = R.id.menu_icon_recarregar;
      ImageView menuIconRecarregar = ViewBindings.findChildViewById(rootView, id);
      if (menuIconRecarregar == null) {
        break missingId;
      }

      id = R.id.menu_scroll;
      FrameLayout menuScroll = ViewBindings.findChildViewById(rootView, id);
      if (menuScroll == null) {
        break missingId;
      }

      id = R.id.top_nav_trailing;
      LinearLayout topNavTrailing = ViewBindings.findChildViewById(rootView, id);
      if (topNavTrailing == null) {
        break missingId;
      }

      id = R.id.view_dark_overlay;
      View viewDarkOverlay = ViewBindings.findChildViewById(rootView, id);
      if (viewDarkOverlay == null) {
        break missingId;
      }

      // The root is passed twice: once as the binding root and once as mainConstraintLayout.
      return new ActivityMainBinding((ConstraintLayout) rootView, frameInfo, imageLogo, inicio,
          lyAccount, lyHome, lyKids, lyLive, lyMigrarServidor, lyMovie, lySeries, lySetting,
          lyUpdate, mainConstraintLayout, menuContainer, menuIconFutebol, menuIconKids,
          menuIconRecarregar, menuScroll, topNavTrailing, viewDarkOverlay);
    }
    // For example, if ly_kids is absent, the first five lookups succeed and id still holds
    // R.id.ly_kids. This then yields its full resource name in package:type/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    // Only the first missing view in lookup order is reported, even when several are absent.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
