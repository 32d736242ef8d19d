/*
 * Binds the views of the full login screen to typed fields in one pass over the inflated tree.
 * Those views are three buttons, two text inputs, three images, two layouts, a scroll view and two
 * text views. inflate loads the login layout and passes its root to bind. bind resolves thirteen
 * child ids in turn and builds an instance only when all are present; otherwise it throws, naming
 * the first absent id. getRoot then returns the top FrameLayout.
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
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalnero.fusion.R;

public final class ActivityLoginFullBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final AppCompatButton btnAutoTrial;

  @NonNull
  public final AppCompatButton btnLogin;

  @NonNull
  public final AppCompatButton btnVerifyMac;

  @NonNull
  public final LinearLayout cardUserLogin;

  @NonNull
  public final EditText etPassword;

  @NonNull
  public final EditText etUsername;

  @NonNull
  public final ImageView ivLoginBackground;

  @NonNull
  public final ImageView ivLoginLogo;

  @NonNull
  public final ImageView ivTogglePassword;

  @NonNull
  public final LinearLayout loginMacActionsBar;

  /**
   * Typed as the androidx NestedScrollView. If the view found under this id has another class, the
   * assignment in bind fails with ClassCastException.
   */
  @NonNull
  public final NestedScrollView loginRightScroll;

  @NonNull
  public final TextView textLoginError;

  @NonNull
  public final TextView textMacAddress;

  /**
   * Private, so instances exist only through bind with all thirteen views present. The argument
   * order must match bind's constructor call.
   */
  private ActivityLoginFullBinding(@NonNull FrameLayout rootView,
      @NonNull AppCompatButton btnAutoTrial, @NonNull AppCompatButton btnLogin,
      @NonNull AppCompatButton btnVerifyMac, @NonNull LinearLayout cardUserLogin,
      @NonNull EditText etPassword, @NonNull EditText etUsername,
      @NonNull ImageView ivLoginBackground, @NonNull ImageView ivLoginLogo,
      @NonNull ImageView ivTogglePassword, @NonNull LinearLayout loginMacActionsBar,
      @NonNull NestedScrollView loginRightScroll, @NonNull TextView textLoginError,
      @NonNull TextView textMacAddress) {
    this.rootView = rootView;
    this.btnAutoTrial = btnAutoTrial;
    this.btnLogin = btnLogin;
    this.btnVerifyMac = btnVerifyMac;
    this.cardUserLogin = cardUserLogin;
    this.etPassword = etPassword;
    this.etUsername = etUsername;
    this.ivLoginBackground = ivLoginBackground;
    this.ivLoginLogo = ivLoginLogo;
    this.ivTogglePassword = ivTogglePassword;
    this.loginMacActionsBar = loginMacActionsBar;
    this.loginRightScroll = loginRightScroll;
    this.textLoginError = textLoginError;
    this.textMacAddress = textMacAddress;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginFullBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only when attachToParent is false, since it is dereferenced to attach the
   * view.
   */
  @NonNull
  public static ActivityLoginFullBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while inflating with attachToRoot false lets the inflater build layout
    // parameters for that parent, yet still returns the layout's own root for bind.
    View root = inflater.inflate(R.layout.activity_login_full, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Any view tree holding these ids can be bound, but its root must be a FrameLayout for the cast
   * in the final constructor call to succeed.
   */
  @NonNull
  public static ActivityLoginFullBinding bind(@NonNull View rootView) {
    // Each lookup leaves the block as soon as a required view is missing; id then names it.
    int id;
    missingId: {
      // The order of checks decides which id is reported. For example, with both et_username and
      // text_mac_address missing, the exception names et_username, because it is tested first.
      id = R.id.btn_auto_trial;
      AppCompatButton btnAutoTrial = ViewBindings.findChildViewById(rootView, id);
      if (btnAutoTrial == null) {
        break missingId;
      }

      id = R.id.btn_login;
      AppCompatButton btnLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnLogin == null) {
        break missingId;
      }

      id = R.id.btn_verify_mac;
      AppCompatButton btnVerifyMac = ViewBindings.findChildViewById(rootView, id);
      if (btnVerifyMac == null) {
        break missingId;
      }

      id = R.id.card_user_login;
      LinearLayout cardUserLogin = ViewBindings.findChildViewById(rootView, id);
      if (cardUserLogin == null) {
        break missingId;
      }

      id = R.id.et_password;
      EditText etPassword = ViewBindings.findChildViewById(rootView, id);
      if (etPassword == null) {
        break missingId;
      }

      id = R.id.et_username;
      EditText etUsername = ViewBindings.findChildViewById(rootView, id);
      if (etUsername == null) {
        break missingId;
      }

      id = R.id.iv_login_background;
      ImageView ivLoginBackground = ViewBindings.findChildViewById(rootView, id);
      if (ivLoginBackground == null) {
        break missingId;
      }

      id = R.id.iv_login_logo;
      ImageView ivLoginLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivLoginLogo == null) {
        break missingId;
      }

      id = R.id.iv_toggle_password;
      ImageView ivTogglePassword = ViewBindings.findChildViewById(rootView, id);
      if (ivTogglePassword == null) {
        break missingId;
      }

      id = R.id.login_mac_actions_bar;
      LinearLayout loginMacActionsBar = ViewBindings.findChildViewById(rootView, id);
      if (loginMacActionsBar == null) {
        break missingId;
      }

      id = R.id.login_right_scroll;
      NestedScrollView loginRightScroll = ViewBindings.findChildViewById(rootView, id);
      if (loginRightScroll == null) {
        break missingId;
      }

      id = R.id.text_login_error;
      TextView textLoginError = ViewBindings.findChildViewById(rootView, id);
      if (textLoginError == null) {
        break missingId;
      }

      id = R.id.text_mac_address;
      TextView textMacAddress = ViewBindings.findChildViewById(rootView, id);
      if (textMacAddress == null) {
        break missingId;
      }

      // Only reached when all thirteen lookups succeeded, so every argument is non-null.
      return new ActivityLoginFullBinding((FrameLayout) rootView, btnAutoTrial, btnLogin,
          btnVerifyMac, cardUserLogin, etPassword, etUsername, ivLoginBackground, ivLoginLogo,
          ivTogglePassword, loginMacActionsBar, loginRightScroll, textLoginError, textMacAddress);
    }
    // Resolves the failing id to a name such as "com.dalnero.fusion:id/et_password" for the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing rather than returning null keeps bind's non-null result: callers receive a full
    // binding or an exception, never a partial one.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
