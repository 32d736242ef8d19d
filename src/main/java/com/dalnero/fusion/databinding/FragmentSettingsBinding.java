/*
 * Binds the views of the fragment_settings layout, whose root is a ConstraintLayout, to typed
 * final fields. inflate builds the tree from the layout and passes its root to bind, and bind also
 * accepts an existing tree. bind looks up each required child by id in a fixed order and throws,
 * naming the id, on the first one missing. Seven of the children are setting rows: each is found
 * as a plain View and then wrapped by ItemSettingBinding.bind, so the binding exposes those nested
 * bindings rather than the raw row views. Only when every lookup succeeds does bind call the
 * private constructor.
 */
package com.dalnero.fusion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.dalnero.fusion.R;

/**
 * Holds references only; every field is final and set once by the constructor.
 */
public final class FragmentSettingsBinding implements ViewBinding {
  /**
   * Returned by getRoot. Unlike the other fragment bindings, no separate field also holds the
   * root.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialCardView cardAccountInfo;

  @NonNull
  public final View dividerHeader;

  @NonNull
  public final FrameLayout flContentArea;

  @NonNull
  public final FrameLayout flHeader;

  /**
   * Holds the nested binding built from the item_conta view, not the view itself, so the row's own
   * children are reached through it.
   */
  @NonNull
  public final ItemSettingBinding itemConta;

  @NonNull
  public final ItemSettingBinding itemLimparCache;

  @NonNull
  public final ItemSettingBinding itemLimparRecentes;

  @NonNull
  public final ItemSettingBinding itemListas;

  @NonNull
  public final ItemSettingBinding itemLiveProtocol;

  @NonNull
  public final ItemSettingBinding itemParental;

  @NonNull
  public final ItemSettingBinding itemUpdateVersion;

  @NonNull
  public final ImageView ivAccountAvatar;

  @NonNull
  public final ImageView ivCalendarIcon;

  @NonNull
  public final ImageView ivPlanIcon;

  @NonNull
  public final ImageView ivUserIcon;

  @NonNull
  public final LinearLayout llAccountInfo;

  @NonNull
  public final LinearLayout llMainContainer;

  @NonNull
  public final LinearLayout llMenuSidebar;

  @NonNull
  public final LinearLayout llPlanBadge;

  @NonNull
  public final LinearLayout llTitle;

  @NonNull
  public final ScrollView settingsMenuScroll;

  @NonNull
  public final TextView tvAccountExpiration;

  @NonNull
  public final TextView tvAccountPlan;

  @NonNull
  public final TextView tvAccountUsername;

  @NonNull
  public final TextView tvPlanLabel;

  /**
   * Private, so only bind creates instances, and only after all lookups and the seven nested binds
   * have finished.
   */
  private FragmentSettingsBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialCardView cardAccountInfo, @NonNull View dividerHeader,
      @NonNull FrameLayout flContentArea, @NonNull FrameLayout flHeader,
      @NonNull ItemSettingBinding itemConta, @NonNull ItemSettingBinding itemLimparCache,
      @NonNull ItemSettingBinding itemLimparRecentes, @NonNull ItemSettingBinding itemListas,
      @NonNull ItemSettingBinding itemLiveProtocol, @NonNull ItemSettingBinding itemParental,
      @NonNull ItemSettingBinding itemUpdateVersion, @NonNull ImageView ivAccountAvatar,
      @NonNull ImageView ivCalendarIcon, @NonNull ImageView ivPlanIcon,
      @NonNull ImageView ivUserIcon, @NonNull LinearLayout llAccountInfo,
      @NonNull LinearLayout llMainContainer, @NonNull LinearLayout llMenuSidebar,
      @NonNull LinearLayout llPlanBadge, @NonNull LinearLayout llTitle,
      @NonNull ScrollView settingsMenuScroll, @NonNull TextView tvAccountExpiration,
      @NonNull TextView tvAccountPlan, @NonNull TextView tvAccountUsername,
      @NonNull TextView tvPlanLabel) {
    this.rootView = rootView;
    this.cardAccountInfo = cardAccountInfo;
    this.dividerHeader = dividerHeader;
    this.flContentArea = flContentArea;
    this.flHeader = flHeader;
    this.itemConta = itemConta;
    this.itemLimparCache = itemLimparCache;
    this.itemLimparRecentes = itemLimparRecentes;
    this.itemListas = itemListas;
    this.itemLiveProtocol = itemLiveProtocol;
    this.itemParental = itemParental;
    this.itemUpdateVersion = itemUpdateVersion;
    this.ivAccountAvatar = ivAccountAvatar;
    this.ivCalendarIcon = ivCalendarIcon;
    this.ivPlanIcon = ivPlanIcon;
    this.ivUserIcon = ivUserIcon;
    this.llAccountInfo = llAccountInfo;
    this.llMainContainer = llMainContainer;
    this.llMenuSidebar = llMenuSidebar;
    this.llPlanBadge = llPlanBadge;
    this.llTitle = llTitle;
    this.settingsMenuScroll = settingsMenuScroll;
    this.tvAccountExpiration = tvAccountExpiration;
    this.tvAccountPlan = tvAccountPlan;
    this.tvAccountUsername = tvAccountUsername;
    this.tvPlanLabel = tvPlanLabel;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root's layout_ attributes are not resolved against any container and
    // the root is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Never attaches during inflation; parent, if given, only supplies layout params. This way
    // bind receives the inflated root instead of the parent that an attaching inflate would
    // return.
    View root = inflater.inflate(R.layout.fragment_settings, parent, false);
    // With attachToParent true, parent must not be null, or addView is called on null and throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups run in the order below, so when several ids are absent only the first in this order is
   * reported.
   */
  @NonNull
  public static FragmentSettingsBinding bind(@NonNull View rootView) {
    // id always holds the last looked-up view id, so a missing view can be reported by name.
    int id;
    // Each break skips the return and reaches the throw below, with id naming the view that was
    // not found.
    missingId: {
      id = R.id.card_account_info;
      MaterialCardView cardAccountInfo = ViewBindings.findChildViewById(rootView, id);
      if (cardAccountInfo == null) {
        break missingId;
      }

      id = R.id.divider_header;
      View dividerHeader = ViewBindings.findChildViewById(rootView, id);
      if (dividerHeader == null) {
        break missingId;
      }

      id = R.id.fl_content_area;
      FrameLayout flContentArea = ViewBindings.findChildViewById(rootView, id);
      if (flContentArea == null) {
        break missingId;
      }

      id = R.id.fl_header;
      FrameLayout flHeader = ViewBindings.findChildViewById(rootView, id);
      if (flHeader == null) {
        break missingId;
      }

      // Found as a plain View because only its presence is checked here; its contents are handled
      // by the nested bind that follows.
      id = R.id.item_conta;
      View itemConta = ViewBindings.findChildViewById(rootView, id);
      if (itemConta == null) {
        break missingId;
      }
      // The nested bind runs before the next lookup, and id is not changed by it, so any failure
      // inside it is raised by ItemSettingBinding.bind itself rather than by the throw at the end
      // of this method.
      ItemSettingBinding binditemConta = ItemSettingBinding.bind(itemConta);

      id = R.id.item_limpar_cache;
      View itemLimparCache = ViewBindings.findChildViewById(rootView, id);
      if (itemLimparCache == null) {
        break missingId;
      }
      ItemSettingBinding binditemLimparCache = ItemSettingBinding.bind(itemLimparCache);

      id = R.id.item_limpar_recentes;
      View itemLimparRecentes = ViewBindings.findChildViewById(rootView, id);
      if (itemLimparRecentes == null) {
        break missingId;
      }
      ItemSettingBinding binditemLimparRecentes = ItemSettingBinding.bind(itemLimparRecentes);

      id = R.id.item_listas;
      View itemListas = ViewBindings.findChildViewById(rootView, id);
      if (itemListas == null) {
        break missingId;
      }
      ItemSettingBinding binditemListas = ItemSettingBinding.bind(itemListas);

      id = R.id.item_live_protocol;
      View itemLiveProtocol = ViewBindings.findChildViewById(rootView, id);
      if (itemLiveProtocol == null) {
        break missingId;
      }
      ItemSettingBinding binditemLiveProtocol = ItemSettingBinding.bind(itemLiveProtocol);

      id = R.id.item_parental;
      View itemParental = ViewBindings.findChildViewById(rootView, id);
      if (itemParental == null) {
        break missingId;
      }
      ItemSettingBinding binditemParental = ItemSettingBinding.bind(itemParental);

      id = R.id.item_update_version;
      View itemUpdateVersion = ViewBindings.findChildViewById(rootView, id);
      if (itemUpdateVersion == null) {
        break missingId;
      }
      ItemSettingBinding binditemUpdateVersion = ItemSettingBinding.bind(itemUpdateVersion);

      // After the seven setting rows, the remaining lookups are plain typed views with no nested
      // binding.
      id = R.id.iv_account_avatar;
      ImageView ivAccountAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAccountAvatar == null) {
        break missingId;
      }

      id = R.id.iv_calendar_icon;
      ImageView ivCalendarIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivCalendarIcon == null) {
        break missingId;
      }

      id = R.id.iv_plan_icon;
      ImageView ivPlanIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivPlanIcon == null) {
        break missingId;
      }

      id = R.id.iv_user_icon;
      ImageView ivUserIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivUserIcon == null) {
        break missingId;
      }

      id = R.id.ll_account_info;
      LinearLayout llAccountInfo = ViewBindings.findChildViewById(rootView, id);
      if (llAccountInfo == null) {
        break missingId;
      }

      id = R.id.ll_main_container;
      LinearLayout llMainContainer = ViewBindings.findChildViewById(rootView, id);
      if (llMainContainer == null) {
        break missingId;
      }

      id = R.id.ll_menu_sidebar;
      LinearLayout llMenuSidebar = ViewBindings.findChildViewById(rootView, id);
      if (llMenuSidebar == null) {
        break missingId;
      }

      id = R.id.ll_plan_badge;
      LinearLayout llPlanBadge = ViewBindings.findChildViewById(rootView, id);
      if (llPlanBadge == null) {
        break missingId;
      }

      id = R.id.ll_title;
      LinearLayout llTitle = ViewBindings.findChildViewById(rootView, id);
      if (llTitle == null) {
        break missingId;
      }

      id = R.id.settings_menu_scroll;
      ScrollView settingsMenuScroll = ViewBindings.findChildViewById(rootView, id);
      if (settingsMenuScroll == null) {
        break missingId;
      }

      id = R.id.tv_account_expiration;
      TextView tvAccountExpiration = ViewBindings.findChildViewById(rootView, id);
      if (tvAccountExpiration == null) {
        break missingId;
      }

      id = R.id.tv_account_plan;
      TextView tvAccountPlan = ViewBindings.findChildViewById(rootView, id);
      if (tvAccountPlan == null) {
        break missingId;
      }

      id = R.id.tv_account_username;
      TextView tvAccountUsername = ViewBindings.findChildViewById(rootView, id);
      if (tvAccountUsername == null) {
        break missingId;
      }

      id = R.id.tv_plan_label;
      TextView tvPlanLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvPlanLabel == null) {
        break missingId;
      }

      // The root is cast to ConstraintLayout only here, after every lookup has succeeded, so a
      // root of another type fails with a ClassCastException at this point. The seven nested
      // bindings are passed in place of the row views.
      return new FragmentSettingsBinding((ConstraintLayout) rootView, cardAccountInfo, dividerHeader,
          flContentArea, flHeader, binditemConta, binditemLimparCache, binditemLimparRecentes,
          binditemListas, binditemLiveProtocol, binditemParental, binditemUpdateVersion,
          ivAccountAvatar, ivCalendarIcon, ivPlanIcon, ivUserIcon, llAccountInfo, llMainContainer,
          llMenuSidebar, llPlanBadge, llTitle, settingsMenuScroll, tvAccountExpiration,
          tvAccountPlan, tvAccountUsername, tvPlanLabel);
    }
    // getResourceName turns the numeric id into a package:id/entry name. For example, a missing
    // ll_plan_badge gives a message ending in :id/ll_plan_badge.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
