/*
 * Holds typed references to the views of the fragment_canais layout so callers can reach them
 * without repeated lookups. A caller gets an instance in one of two ways: through one of the
 * inflate overloads, which inflate the layout and hand its root to bind, or by calling bind
 * directly on an already inflated root. bind looks up each child id in a fixed order and throws
 * with the resource name of the first required view it cannot find. When every required view is
 * found, it passes them all to the private constructor. Three references are optional and stay
 * null when absent: the fullscreen controls sub-binding and the two channel number text views.
 */
package com.dalnero.fusion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalnero.fusion.R;

/**
 * Binding class for layout {@code fragment_canais.xml}.
 */
public final class FragmentCanaisBinding implements ViewBinding {
  /**
   * The layout's top view, returned by getRoot. bind casts the view it is given to FrameLayout, so
   * the layout root must be a FrameLayout or binding fails with ClassCastException after all
   * lookups have succeeded.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView btnFavInfo;

  @NonNull
  public final TextView btnFullscreen;

  @NonNull
  public final TextView btnMenuCanais;

  @NonNull
  public final LinearLayout btnSidebarFavoritos;

  @NonNull
  public final LinearLayout btnSidebarTodos;

  @NonNull
  public final LinearLayout categoryPanel;

  @NonNull
  public final RelativeLayout channelInfoBar;

  @NonNull
  public final ImageView channelInfoLogo;

  @NonNull
  public final TextView channelInfoProgram;

  @NonNull
  public final SeekBar channelInfoProgress;

  @NonNull
  public final TextView channelInfoTime;

  @NonNull
  public final TextView channelInfoTitle;

  @NonNull
  public final LinearLayout channelPanel;

  @NonNull
  public final LinearLayout epgContainer;

  @NonNull
  public final View epgDivider;

  @NonNull
  public final LinearLayout epgLoadingView;

  @NonNull
  public final LinearLayout errorContainer;

  @NonNull
  public final EditText etSearchCanais;

  @NonNull
  public final FrameLayout flEmpty;

  /**
   * Nested binding for the fullscreen_controls view. It is null when no view with that id exists
   * under the root, so every use must check for null first.
   */
  @Nullable
  public final PartialFullscreenControlsBinding fullscreenControls;

  @NonNull
  public final RelativeLayout infoBottomSection;

  @NonNull
  public final RelativeLayout infoLeftCard;

  @NonNull
  public final LinearLayout infoTopSection;

  @NonNull
  public final ImageView ivErrorImage;

  @NonNull
  public final ImageView ivTopChannelLogo;

  @NonNull
  public final LinearLayout linearbuscar;

  @NonNull
  public final ImageView liveIndicator;

  @NonNull
  public final View loadingGif;

  @NonNull
  public final LinearLayout menusContainer;

  @NonNull
  public final FrameLayout pb;

  @NonNull
  public final FrameLayout playerContainer;

  @NonNull
  public final TextView qualityFhd;

  @NonNull
  public final TextView qualityHd;

  @NonNull
  public final TextView qualitySd;

  @NonNull
  public final TextView qualityUhd;

  @NonNull
  public final RecyclerView rv;

  @NonNull
  public final RecyclerView rvCat;

  @NonNull
  public final RecyclerView rvEpg;

  /**
   * Optional: bind does not require this view, so it is null whenever the inflated layout lacks
   * tv_channel_number, and callers must check before use.
   */
  @Nullable
  public final TextView tvChannelNumber;

  /**
   * Optional in the same way as tvChannelNumber: null when tv_channel_number_osd is absent from
   * the layout.
   */
  @Nullable
  public final TextView tvChannelNumberOsd;

  @NonNull
  public final TextView tvEpgTitle;

  @NonNull
  public final TextView tvErrorMessage;

  @NonNull
  public final TextView tvLiveBadge;

  @NonNull
  public final TextView tvNextLabel;

  @NonNull
  public final TextView tvNextProgram;

  @NonNull
  public final TextView tvNextTime;

  @NonNull
  public final TextView tvWatchingLabel;

  @NonNull
  public final TextView tvWatchingProgram;

  @NonNull
  public final TextView txtNameCate;

  private FragmentCanaisBinding(@NonNull FrameLayout rootView, @NonNull TextView btnFavInfo,
      @NonNull TextView btnFullscreen, @NonNull TextView btnMenuCanais,
      @NonNull LinearLayout btnSidebarFavoritos, @NonNull LinearLayout btnSidebarTodos,
      @NonNull LinearLayout categoryPanel, @NonNull RelativeLayout channelInfoBar,
      @NonNull ImageView channelInfoLogo, @NonNull TextView channelInfoProgram,
      @NonNull SeekBar channelInfoProgress, @NonNull TextView channelInfoTime,
      @NonNull TextView channelInfoTitle, @NonNull LinearLayout channelPanel,
      @NonNull LinearLayout epgContainer, @NonNull View epgDivider,
      @NonNull LinearLayout epgLoadingView, @NonNull LinearLayout errorContainer,
      @NonNull EditText etSearchCanais, @NonNull FrameLayout flEmpty,
      @Nullable PartialFullscreenControlsBinding fullscreenControls,
      @NonNull RelativeLayout infoBottomSection, @NonNull RelativeLayout infoLeftCard,
      @NonNull LinearLayout infoTopSection, @NonNull ImageView ivErrorImage,
      @NonNull ImageView ivTopChannelLogo, @NonNull LinearLayout linearbuscar,
      @NonNull ImageView liveIndicator, @NonNull View loadingGif,
      @NonNull LinearLayout menusContainer, @NonNull FrameLayout pb,
      @NonNull FrameLayout playerContainer, @NonNull TextView qualityFhd,
      @NonNull TextView qualityHd, @NonNull TextView qualitySd, @NonNull TextView qualityUhd,
      @NonNull RecyclerView rv, @NonNull RecyclerView rvCat, @NonNull RecyclerView rvEpg,
      @Nullable TextView tvChannelNumber, @Nullable TextView tvChannelNumberOsd,
      @NonNull TextView tvEpgTitle, @NonNull TextView tvErrorMessage,
      @NonNull TextView tvLiveBadge, @NonNull TextView tvNextLabel,
      @NonNull TextView tvNextProgram, @NonNull TextView tvNextTime,
      @NonNull TextView tvWatchingLabel, @NonNull TextView tvWatchingProgram,
      @NonNull TextView txtNameCate) {
    this.rootView = rootView;
    this.btnFavInfo = btnFavInfo;
    this.btnFullscreen = btnFullscreen;
    this.btnMenuCanais = btnMenuCanais;
    this.btnSidebarFavoritos = btnSidebarFavoritos;
    this.btnSidebarTodos = btnSidebarTodos;
    this.categoryPanel = categoryPanel;
    this.channelInfoBar = channelInfoBar;
    this.channelInfoLogo = channelInfoLogo;
    this.channelInfoProgram = channelInfoProgram;
    this.channelInfoProgress = channelInfoProgress;
    this.channelInfoTime = channelInfoTime;
    this.channelInfoTitle = channelInfoTitle;
    this.channelPanel = channelPanel;
    this.epgContainer = epgContainer;
    this.epgDivider = epgDivider;
    this.epgLoadingView = epgLoadingView;
    this.errorContainer = errorContainer;
    this.etSearchCanais = etSearchCanais;
    this.flEmpty = flEmpty;
    this.fullscreenControls = fullscreenControls;
    this.infoBottomSection = infoBottomSection;
    this.infoLeftCard = infoLeftCard;
    this.infoTopSection = infoTopSection;
    this.ivErrorImage = ivErrorImage;
    this.ivTopChannelLogo = ivTopChannelLogo;
    this.linearbuscar = linearbuscar;
    this.liveIndicator = liveIndicator;
    this.loadingGif = loadingGif;
    this.menusContainer = menusContainer;
    this.pb = pb;
    this.playerContainer = playerContainer;
    this.qualityFhd = qualityFhd;
    this.qualityHd = qualityHd;
    this.qualitySd = qualitySd;
    this.qualityUhd = qualityUhd;
    this.rv = rv;
    this.rvCat = rvCat;
    this.rvEpg = rvEpg;
    this.tvChannelNumber = tvChannelNumber;
    this.tvChannelNumberOsd = tvChannelNumberOsd;
    this.tvEpgTitle = tvEpgTitle;
    this.tvErrorMessage = tvErrorMessage;
    this.tvLiveBadge = tvLiveBadge;
    this.tvNextLabel = tvNextLabel;
    this.tvNextProgram = tvNextProgram;
    this.tvNextTime = tvNextTime;
    this.tvWatchingLabel = tvWatchingLabel;
    this.tvWatchingProgram = tvWatchingProgram;
    this.txtNameCate = txtNameCate;
  }

  /**
   * Returns the root view that was passed to bind. The return type narrows ViewBinding's View to
   * FrameLayout, so callers get FrameLayout methods without a cast.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Same as calling inflate(inflater, null, false). With no parent, the inflater does not turn the
   * root's layout_ attributes into layout params.
   */
  @NonNull
  public static FragmentCanaisBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates fragment_canais and binds it. Setting attachToParent to true requires a non-null
   * parent, because parent.addView is called directly; a null parent with attachToParent true
   * throws NullPointerException.
   */
  @NonNull
  public static FragmentCanaisBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater build layout params suited to
    // parent from the root's layout attributes, while leaving the attach decision to the step
    // below.
    View root = inflater.inflate(R.layout.fragment_canais, parent, false);
    // Attaching by hand after inflation keeps root pointing at the inflated layout root. With
    // attachToRoot true, inflate would have returned parent instead, which is not what bind
    // expects.
    if (attachToParent) {
      parent.addView(root);
    }
    // If a required view is missing, bind throws here, possibly after root has already been added
    // to parent.
    return bind(root);
  }

  /**
   * Resolves each id with ViewBindings.findChildViewById, which searches the children of rootView
   * rather than rootView itself. Lookups run in a fixed order, and each required one assigns id
   * just before its null check, so at a break id holds exactly the missing view's id. For example,
   * if both btn_fullscreen and rv are absent, the btn_fullscreen lookup fails first and the
   * exception names it; rv is never searched.
   */
  @NonNull
  public static FragmentCanaisBinding bind(@NonNull View rootView) {
    // Any missing required view breaks out with its id to report the error below.
    int id;
    // The labeled block lets a single break jump past the constructor call to the throw at the
    // end. On success the block ends in a return, so control reaches the code after the block only
    // through a break.
    missingId: {
      id = R.id.btn_fav_info;
      TextView btnFavInfo = ViewBindings.findChildViewById(rootView, id);
      if (btnFavInfo == null) {
        break missingId;
      }

      id = R.id.btn_fullscreen;
      TextView btnFullscreen = ViewBindings.findChildViewById(rootView, id);
      if (btnFullscreen == null) {
        break missingId;
      }

      id = R.id.btn_menu_canais;
      TextView btnMenuCanais = ViewBindings.findChildViewById(rootView, id);
      if (btnMenuCanais == null) {
        break missingId;
      }

      id = R.id.btn_sidebar_favoritos;
      LinearLayout btnSidebarFavoritos = ViewBindings.findChildViewById(rootView, id);
      if (btnSidebarFavoritos == null) {
        break missingId;
      }

      id = R.id.btn_sidebar_todos;
      LinearLayout btnSidebarTodos = ViewBindings.findChildViewById(rootView, id);
      if (btnSidebarTodos == null) {
        break missingId;
      }

      id = R.id.category_panel;
      LinearLayout categoryPanel = ViewBindings.findChildViewById(rootView, id);
      if (categoryPanel == null) {
        break missingId;
      }

      id = R.id.channel_info_bar;
      RelativeLayout channelInfoBar = ViewBindings.findChildViewById(rootView, id);
      if (channelInfoBar == null) {
        break missingId;
      }

      id = R.id.channel_info_logo;
      ImageView channelInfoLogo = ViewBindings.findChildViewById(rootView, id);
      if (channelInfoLogo == null) {
        break missingId;
      }

      id = R.id.channel_info_program;
      TextView channelInfoProgram = ViewBindings.findChildViewById(rootView, id);
      if (channelInfoProgram == null) {
        break missingId;
      }

      id = R.id.channel_info_progress;
      SeekBar channelInfoProgress = ViewBindings.findChildViewById(rootView, id);
      if (channelInfoProgress == null) {
        break missingId;
      }

      id = R.id.channel_info_time;
      TextView channelInfoTime = ViewBindings.findChildViewById(rootView, id);
      if (channelInfoTime == null) {
        break missingId;
      }

      id = R.id.channel_info_title;
      TextView channelInfoTitle = ViewBindings.findChildViewById(rootView, id);
      if (channelInfoTitle == null) {
        break missingId;
      }

      id = R.id.channel_panel;
      LinearLayout channelPanel = ViewBindings.findChildViewById(rootView, id);
      if (channelPanel == null) {
        break missingId;
      }

      id = R.id.epg_container;
      LinearLayout epgContainer = ViewBindings.findChildViewById(rootView, id);
      if (epgContainer == null) {
        break missingId;
      }

      id = R.id.epg_divider;
      View epgDivider = ViewBindings.findChildViewById(rootView, id);
      if (epgDivider == null) {
        break missingId;
      }

      id = R.id.epg_loading_view;
      LinearLayout epgLoadingView = ViewBindings.findChildViewById(rootView, id);
      if (epgLoadingView == null) {
        break missingId;
      }

      id = R.id.error_container;
      LinearLayout errorContainer = ViewBindings.findChildViewById(rootView, id);
      if (errorContainer == null) {
        break missingId;
      }

      id = R.id.et_search_canais;
      EditText etSearchCanais = ViewBindings.findChildViewById(rootView, id);
      if (etSearchCanais == null) {
        break missingId;
      }

      id = R.id.fl_empty;
      FrameLayout flEmpty = ViewBindings.findChildViewById(rootView, id);
      if (flEmpty == null) {
        break missingId;
      }

      id = R.id.fullscreen_controls;
      // No null check follows, so an absent fullscreen_controls view does not stop binding. id is
      // reassigned here, but every later required lookup overwrites it before its own check, so
      // this value is never reported.
      View fullscreenControls = ViewBindings.findChildViewById(rootView, id);
      // The nested binding is built only when the view exists; otherwise the field is null. Any
      // exception from the nested bind call propagates out of this bind.
      PartialFullscreenControlsBinding fullscreenControlsBinding = fullscreenControls == null ? null : PartialFullscreenControlsBinding.bind(fullscreenControls);

      id = R.id.info_bottom_section;
      RelativeLayout infoBottomSection = ViewBindings.findChildViewById(rootView, id);
      if (infoBottomSection == null) {
        break missingId;
      }

      id = R.id.info_left_card;
      RelativeLayout infoLeftCard = ViewBindings.findChildViewById(rootView, id);
      if (infoLeftCard == null) {
        break missingId;
      }

      id = R.id.info_top_section;
      LinearLayout infoTopSection = ViewBindings.findChildViewById(rootView, id);
      if (infoTopSection == null) {
        break missingId;
      }

      id = R.id.iv_error_image;
      ImageView ivErrorImage = ViewBindings.findChildViewById(rootView, id);
      if (ivErrorImage == null) {
        break missingId;
      }

      id = R.id.iv_top_channel_logo;
      ImageView ivTopChannelLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivTopChannelLogo == null) {
        break missingId;
      }

      id = R.id.linearbuscar;
      LinearLayout linearbuscar = ViewBindings.findChildViewById(rootView, id);
      if (linearbuscar == null) {
        break missingId;
      }

      id = R.id.live_indicator;
      ImageView liveIndicator = ViewBindings.findChildViewById(rootView, id);
      if (liveIndicator == null) {
        break missingId;
      }

      id = R.id.loading_gif;
      View loadingGif = ViewBindings.findChildViewById(rootView, id);
      if (loadingGif == null) {
        break missingId;
      }

      id = R.id.menus_container;
      LinearLayout menusContainer = ViewBindings.findChildViewById(rootView, id);
      if (menusContainer == null) {
        break missingId;
      }

      id = R.id.pb;
      FrameLayout pb = ViewBindings.findChildViewById(rootView, id);
      if (pb == null) {
        break missingId;
      }

      id = R.id.player_container;
      FrameLayout playerContainer = ViewBindings.findChildViewById(rootView, id);
      if (playerContainer == null) {
        break missingId;
      }

      id = R.id.quality_fhd;
      TextView qualityFhd = ViewBindings.findChildViewById(rootView, id);
      if (qualityFhd == null) {
        break missingId;
      }

      id = R.id.quality_hd;
      TextView qualityHd = ViewBindings.findChildViewById(rootView, id);
      if (qualityHd == null) {
        break missingId;
      }

      id = R.id.quality_sd;
      TextView qualitySd = ViewBindings.findChildViewById(rootView, id);
      if (qualitySd == null) {
        break missingId;
      }

      id = R.id.quality_uhd;
      TextView qualityUhd = ViewBindings.findChildViewById(rootView, id);
      if (qualityUhd == null) {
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

      id = R.id.rv_epg;
      RecyclerView rvEpg = ViewBindings.findChildViewById(rootView, id);
      if (rvEpg == null) {
        break missingId;
      }

      // tv_channel_number and the following tv_channel_number_osd are looked up without a null
      // check, so either may be null in the binding. As with fullscreen_controls, the id assigned
      // here is overwritten before it could be reported.
      id = R.id.tv_channel_number;
      TextView tvChannelNumber = ViewBindings.findChildViewById(rootView, id);

      id = R.id.tv_channel_number_osd;
      TextView tvChannelNumberOsd = ViewBindings.findChildViewById(rootView, id);

      id = R.id.tv_epg_title;
      TextView tvEpgTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvEpgTitle == null) {
        break missingId;
      }

      id = R.id.tv_error_message;
      TextView tvErrorMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvErrorMessage == null) {
        break missingId;
      }

      id = R.id.tv_live_badge;
      TextView tvLiveBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvLiveBadge == null) {
        break missingId;
      }

      id = R.id.tv_next_label;
      TextView tvNextLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvNextLabel == null) {
        break missingId;
      }

      id = R.id.tv_next_program;
      TextView tvNextProgram = ViewBindings.findChildViewById(rootView, id);
      if (tvNextProgram == null) {
        break missingId;
      }

      id = R.id.tv_next_time;
      TextView tvNextTime = ViewBindings.findChildViewById(rootView, id);
      if (tvNextTime == null) {
        break missingId;
      }

      id = R.id.tv_watching_label;
      TextView tvWatchingLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvWatchingLabel == null) {
        break missingId;
      }

      id = R.id.tv_watching_program;
      TextView tvWatchingProgram = ViewBindings.findChildViewById(rootView, id);
      if (tvWatchingProgram == null) {
        break missingId;
      }

      id = R.id.txt_name_cate;
      TextView txtNameCate = ViewBindings.findChildViewById(rootView, id);
      if (txtNameCate == null) {
        break missingId;
      }

      // Reached only when every required lookup has succeeded. The cast to FrameLayout is checked
      // only at run time, so a root of another type throws ClassCastException here rather than the
      // missing-view error.
      return new FragmentCanaisBinding((FrameLayout) rootView, btnFavInfo, btnFullscreen,
          btnMenuCanais, btnSidebarFavoritos, btnSidebarTodos, categoryPanel, channelInfoBar,
          channelInfoLogo, channelInfoProgram, channelInfoProgress, channelInfoTime, channelInfoTitle,
          channelPanel, epgContainer, epgDivider, epgLoadingView, errorContainer, etSearchCanais,
          flEmpty, fullscreenControlsBinding, infoBottomSection, infoLeftCard, infoTopSection,
          ivErrorImage, ivTopChannelLogo, linearbuscar, liveIndicator, loadingGif, menusContainer,
          pb, playerContainer, qualityFhd, qualityHd, qualitySd, qualityUhd, rv, rvCat, rvEpg,
          tvChannelNumber, tvChannelNumberOsd, tvEpgTitle, tvErrorMessage, tvLiveBadge, tvNextLabel,
          tvNextProgram, tvNextTime, tvWatchingLabel, tvWatchingProgram, txtNameCate);
    }
    // Reached only through a break, so id holds the id of the view that failed. getResourceName
    // turns it into package:type/entry form, such as a package name followed by :id/btn_fav_info.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means callers never receive a partly bound instance.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
