/*
 * Binds the views of the dialog_migrar_servidor layout to typed fields, so a caller reaches the
 * two action buttons, the icon, the title, the action row and the panel without looking them up.
 * Either inflate overload produces a root view and passes it to bind. bind resolves the six child
 * IDs in a fixed order and builds the binding only when every one is found. A caller may also call
 * bind directly on a view inflated elsewhere, and getRoot returns that same view.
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalnero.fusion.R;

/**
 * Every field is final and set once in the private constructor, so the only way to obtain an
 * instance is through bind.
 */
public final class DialogMigrarServidorBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout btnCancelar;

  @NonNull
  public final LinearLayout btnSim;

  @NonNull
  public final ImageView ivMigrarIcon;

  @NonNull
  public final LinearLayout llMigrarActions;

  @NonNull
  public final ConstraintLayout migrarPanel;

  @NonNull
  public final TextView tvMigrarTitle;

  private DialogMigrarServidorBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout btnCancelar, @NonNull LinearLayout btnSim,
      @NonNull ImageView ivMigrarIcon, @NonNull LinearLayout llMigrarActions,
      @NonNull ConstraintLayout migrarPanel, @NonNull TextView tvMigrarTitle) {
    this.rootView = rootView;
    this.btnCancelar = btnCancelar;
    this.btnSim = btnSim;
    this.ivMigrarIcon = ivMigrarIcon;
    this.llMigrarActions = llMigrarActions;
    this.migrarPanel = migrarPanel;
    this.tvMigrarTitle = tvMigrarTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogMigrarServidorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogMigrarServidorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params from it; false leaves
    // attaching to the addView below, and a null parent gives no parent-derived params.
    View root = inflater.inflate(R.layout.dialog_migrar_servidor, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogMigrarServidorBinding bind(@NonNull View rootView) {
    int id;
    // id is reassigned before each lookup, so a null result breaks out with id holding the first
    // missing ID; if btn_sim is absent, the message names btn_sim and the later views are never
    // searched.
    missingId: {
      id = R.id.btn_cancelar;
      LinearLayout btnCancelar = ViewBindings.findChildViewById(rootView, id);
      if (btnCancelar == null) {
        break missingId;
      }

      id = R.id.btn_sim;
      LinearLayout btnSim = ViewBindings.findChildViewById(rootView, id);
      if (btnSim == null) {
        break missingId;
      }

      id = R.id.iv_migrar_icon;
      ImageView ivMigrarIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivMigrarIcon == null) {
        break missingId;
      }

      id = R.id.ll_migrar_actions;
      LinearLayout llMigrarActions = ViewBindings.findChildViewById(rootView, id);
      if (llMigrarActions == null) {
        break missingId;
      }

      id = R.id.migrar_panel;
      ConstraintLayout migrarPanel = ViewBindings.findChildViewById(rootView, id);
      if (migrarPanel == null) {
        break missingId;
      }

      id = R.id.tv_migrar_title;
      TextView tvMigrarTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvMigrarTitle == null) {
        break missingId;
      }

      // The cast requires the root to be a ConstraintLayout; any other root type throws
      // ClassCastException even after all six lookups succeed.
      return new DialogMigrarServidorBinding((ConstraintLayout) rootView, btnCancelar, btnSim,
          ivMigrarIcon, llMigrarActions, migrarPanel, tvMigrarTitle);
    }
    // Reached only through a break; getResourceName turns the integer ID into its
    // package:type/entry name, so the exception names the view rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
