/*
 * Holds typed references to the views of the custom player layout that other code reads or drives,
 * each looked up once. The inflate methods load the layout resource and hand the new view tree to
 * bind. bind resolves thirty-four child ids under the root and builds an instance only when every
 * one is present; otherwise it throws, naming the first id it could not find. A built instance
 * only stores references, and getRoot returns the top FrameLayout for a caller to place on screen.
 */
package com.dalnero.fusion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalnero.fusion.R;

/**
 * Implementing ViewBinding lets code that accepts any binding reach the layout root through
 * getRoot. Instances come only from bind, because the constructor is private.
 */
public final class ActivityCustomPlayerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Each public field below is final and set once by the constructor to a view found under the
   * root, so it stays non-null for the life of the instance.
   */
  @NonNull
  public final LinearLayout additionalControls;

  @NonNull
  public final LinearLayout bottomBar;

  @NonNull
  public final ImageButton btnAudio;

  @NonNull
  public final ImageButton btnForward;

  @NonNull
  public final ImageButton btnNextEpisode;

  @NonNull
  public final ImageButton btnPlayPause;

  @NonNull
  public final ImageButton btnPreviousEpisode;

  @NonNull
  public final ImageButton btnResize;

  @NonNull
  public final ImageButton btnRewind;

  @NonNull
  public final ImageButton btnSpeed;

  @NonNull
  public final ImageButton btnSubtitles;

  @NonNull
  public final LinearLayout bufferingContainer;

  @NonNull
  public final ImageView bufferingGif;

  @NonNull
  public final LinearLayout centerControls;

  @NonNull
  public final LinearLayout controlsOverlay;

  @NonNull
  public final LinearLayout errorContainer;

  @NonNull
  public final ImageView ivErrorIcon;

  @NonNull
  public final ImageView ivVolumeIcon;

  @NonNull
  public final FrameLayout playerContainer;

  @NonNull
  public final LinearLayout progressContainer;

  @NonNull
  public final SeekBar seekBar;

  @NonNull
  public final LinearLayout topBar;

  @NonNull
  public final TextView tvBufferingPercent;

  @NonNull
  public final TextView tvCurrentTime;

  @NonNull
  public final TextView tvErrorMessage;

  @NonNull
  public final TextView tvQualityBadge;

  @NonNull
  public final TextView tvSeekFeedback;

  @NonNull
  public final TextView tvSeekPreview;

  @NonNull
  public final TextView tvSpeedBadge;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView tvTotalTime;

  @NonNull
  public final TextView tvVodTitle;

  @NonNull
  public final TextView tvVolumeLevel;

  @NonNull
  public final LinearLayout volumeIndicator;

  /**
   * Private, so every instance passes through bind, which supplies a found view for each argument.
   * The argument order matches bind's final call and must be kept in step if a view is added or
   * removed.
   */
  private ActivityCustomPlayerBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout additionalControls, @NonNull LinearLayout bottomBar,
      @NonNull ImageButton btnAudio, @NonNull ImageButton btnForward,
      @NonNull ImageButton btnNextEpisode, @NonNull ImageButton btnPlayPause,
      @NonNull ImageButton btnPreviousEpisode, @NonNull ImageButton btnResize,
      @NonNull ImageButton btnRewind, @NonNull ImageButton btnSpeed,
      @NonNull ImageButton btnSubtitles, @NonNull LinearLayout bufferingContainer,
      @NonNull ImageView bufferingGif, @NonNull LinearLayout centerControls,
      @NonNull LinearLayout controlsOverlay, @NonNull LinearLayout errorContainer,
      @NonNull ImageView ivErrorIcon, @NonNull ImageView ivVolumeIcon,
      @NonNull FrameLayout playerContainer, @NonNull LinearLayout progressContainer,
      @NonNull SeekBar seekBar, @NonNull LinearLayout topBar,
      @NonNull TextView tvBufferingPercent, @NonNull TextView tvCurrentTime,
      @NonNull TextView tvErrorMessage, @NonNull TextView tvQualityBadge,
      @NonNull TextView tvSeekFeedback, @NonNull TextView tvSeekPreview,
      @NonNull TextView tvSpeedBadge, @NonNull TextView tvTitle, @NonNull TextView tvTotalTime,
      @NonNull TextView tvVodTitle, @NonNull TextView tvVolumeLevel,
      @NonNull LinearLayout volumeIndicator) {
    this.rootView = rootView;
    this.additionalControls = additionalControls;
    this.bottomBar = bottomBar;
    this.btnAudio = btnAudio;
    this.btnForward = btnForward;
    this.btnNextEpisode = btnNextEpisode;
    this.btnPlayPause = btnPlayPause;
    this.btnPreviousEpisode = btnPreviousEpisode;
    this.btnResize = btnResize;
    this.btnRewind = btnRewind;
    this.btnSpeed = btnSpeed;
    this.btnSubtitles = btnSubtitles;
    this.bufferingContainer = bufferingContainer;
    this.bufferingGif = bufferingGif;
    this.centerControls = centerControls;
    this.controlsOverlay = controlsOverlay;
    this.errorContainer = errorContainer;
    this.ivErrorIcon = ivErrorIcon;
    this.ivVolumeIcon = ivVolumeIcon;
    this.playerContainer = playerContainer;
    this.progressContainer = progressContainer;
    this.seekBar = seekBar;
    this.topBar = topBar;
    this.tvBufferingPercent = tvBufferingPercent;
    this.tvCurrentTime = tvCurrentTime;
    this.tvErrorMessage = tvErrorMessage;
    this.tvQualityBadge = tvQualityBadge;
    this.tvSeekFeedback = tvSeekFeedback;
    this.tvSeekPreview = tvSeekPreview;
    this.tvSpeedBadge = tvSpeedBadge;
    this.tvTitle = tvTitle;
    this.tvTotalTime = tvTotalTime;
    this.tvVodTitle = tvVodTitle;
    this.tvVolumeLevel = tvVolumeLevel;
    this.volumeIndicator = volumeIndicator;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    // Returns the stored root on every call; no lookup happens here.
    return rootView;
  }

  /**
   * Shorthand for the three-argument form with no parent. With no parent, the inflater has no
   * container to build layout parameters for, and the root is not attached anywhere.
   */
  @NonNull
  public static ActivityCustomPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates the player layout and binds it in one step. parent may be null only when
   * attachToParent is false, because it is dereferenced to attach.
   */
  @NonNull
  public static ActivityCustomPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false makes the inflater return the layout's own top view rather
    // than parent, which is what bind needs. parent is still passed so that the root's layout
    // attributes become layout parameters for that parent's type.
    View root = inflater.inflate(R.layout.activity_custom_player, parent, false);
    if (attachToParent) {
      // Adding the view by hand after inflation places it in parent as attaching during inflation
      // would, while root keeps pointing at the layout's top view.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any view tree holding this layout's ids, not only one inflated by the methods above,
   * such as a view inflated elsewhere.
   */
  @NonNull
  public static ActivityCustomPlayerBinding bind(@NonNull View rootView) {
    // Each lookup leaves the block as soon as a required view is missing; id then names it.
    int id;
    // The labeled block lets one failure path below serve all thirty-four checks. The success path
    // returns from inside the block, so control reaches the code after it only through a break.
    missingId: {
      // Ids are checked in alphabetical order of field name, and only the first missing one is
      // reported. For example, if both btn_audio and seek_bar were absent, the message would name
      // btn_audio, since it is tested earlier.
      id = R.id.additional_controls;
      // findChildViewById searches the views beneath rootView and returns null, rather than
      // throwing, when nothing matches; each null test relies on that.
      LinearLayout additionalControls = ViewBindings.findChildViewById(rootView, id);
      if (additionalControls == null) {
        break missingId;
      }

      id = R.id.bottom_bar;
      LinearLayout bottomBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomBar == null) {
        break missingId;
      }

      id = R.id.btn_audio;
      ImageButton btnAudio = ViewBindings.findChildViewById(rootView, id);
      if (btnAudio == null) {
        break missingId;
      }

      id = R.id.btn_forward;
      ImageButton btnForward = ViewBindings.findChildViewById(rootView, id);
      if (btnForward == null) {
        break missingId;
      }

      id = R.id.btn_next_episode;
      ImageButton btnNextEpisode = ViewBindings.findChildViewById(rootView, id);
      if (btnNextEpisode == null) {
        break missingId;
      }

      id = R.id.btn_play_pause;
      ImageButton btnPlayPause = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayPause == null) {
        break missingId;
      }

      id = R.id.btn_previous_episode;
      ImageButton btnPreviousEpisode = ViewBindings.findChildViewById(rootView, id);
      if (btnPreviousEpisode == null) {
        break missingId;
      }

      id = R.id.btn_resize;
      ImageButton btnResize = ViewBindings.findChildViewById(rootView, id);
      if (btnResize == null) {
        break missingId;
      }

      id = R.id.btn_rewind;
      ImageButton btnRewind = ViewBindings.findChildViewById(rootView, id);
      if (btnRewind == null) {
        break missingId;
      }

      id = R.id.btn_speed;
      ImageButton btnSpeed = ViewBindings.findChildViewById(rootView, id);
      if (btnSpeed == null) {
        break missingId;
      }

      id = R.id.btn_subtitles;
      ImageButton btnSubtitles = ViewBindings.findChildViewById(rootView, id);
      if (btnSubtitles == null) {
        break missingId;
      }

      id = R.id.buffering_container;
      LinearLayout bufferingContainer = ViewBindings.findChildViewById(rootView, id);
      if (bufferingContainer == null) {
        break missingId;
      }

      id = R.id.buffering_gif;
      ImageView bufferingGif = ViewBindings.findChildViewById(rootView, id);
      if (bufferingGif == null) {
        break missingId;
      }

      id = R.id.center_controls;
      LinearLayout centerControls = ViewBindings.findChildViewById(rootView, id);
      if (centerControls == null) {
        break missingId;
      }

      id = R.id.controls_overlay;
      LinearLayout controlsOverlay = ViewBindings.findChildViewById(rootView, id);
      if (controlsOverlay == null) {
        break missingId;
      }

      id = R.id.error_container;
      LinearLayout errorContainer = ViewBindings.findChildViewById(rootView, id);
      if (errorContainer == null) {
        break missingId;
      }

      id = R.id.iv_error_icon;
      ImageView ivErrorIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivErrorIcon == null) {
        break missingId;
      }

      id = R.id.iv_volume_icon;
      ImageView ivVolumeIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivVolumeIcon == null) {
        break missingId;
      }

      id = R.id.player_container;
      // The result is assigned to a FrameLayout, so a view with this id of another class would
      // fail here with ClassCastException rather than take the break.
      FrameLayout playerContainer = ViewBindings.findChildViewById(rootView, id);
      if (playerContainer == null) {
        break missingId;
      }

      id = R.id.progress_container;
      LinearLayout progressContainer = ViewBindings.findChildViewById(rootView, id);
      if (progressContainer == null) {
        break missingId;
      }

      id = R.id.seek_bar;
      SeekBar seekBar = ViewBindings.findChildViewById(rootView, id);
      if (seekBar == null) {
        break missingId;
      }

      id = R.id.top_bar;
      LinearLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.tv_buffering_percent;
      TextView tvBufferingPercent = ViewBindings.findChildViewById(rootView, id);
      if (tvBufferingPercent == null) {
        break missingId;
      }

      id = R.id.tv_current_time;
      TextView tvCurrentTime = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrentTime == null) {
        break missingId;
      }

      id = R.id.tv_error_message;
      TextView tvErrorMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvErrorMessage == null) {
        break missingId;
      }

      id = R.id.tv_quality_badge;
      TextView tvQualityBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvQualityBadge == null) {
        break missingId;
      }

      id = R.id.tv_seek_feedback;
      TextView tvSeekFeedback = ViewBindings.findChildViewById(rootView, id);
      if (tvSeekFeedback == null) {
        break missingId;
      }

      id = R.id.tv_seek_preview;
      TextView tvSeekPreview = ViewBindings.findChildViewById(rootView, id);
      if (tvSeekPreview == null) {
        break missingId;
      }

      id = R.id.tv_speed_badge;
      TextView tvSpeedBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvSpeedBadge == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.tv_total_time;
      TextView tvTotalTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTotalTime == null) {
        break missingId;
      }

      id = R.id.tv_vod_title;
      TextView tvVodTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvVodTitle == null) {
        break missingId;
      }

      id = R.id.tv_volume_level;
      TextView tvVolumeLevel = ViewBindings.findChildViewById(rootView, id);
      if (tvVolumeLevel == null) {
        break missingId;
      }

      id = R.id.volume_indicator;
      LinearLayout volumeIndicator = ViewBindings.findChildViewById(rootView, id);
      if (volumeIndicator == null) {
        break missingId;
      }

      // Reached only when every lookup found its view, so no constructor argument is null. The
      // cast to FrameLayout is where a root of another type fails.
      return new ActivityCustomPlayerBinding((FrameLayout) rootView, additionalControls, bottomBar,
          btnAudio, btnForward, btnNextEpisode, btnPlayPause, btnPreviousEpisode, btnResize,
          btnRewind, btnSpeed, btnSubtitles, bufferingContainer, bufferingGif, centerControls,
          controlsOverlay, errorContainer, ivErrorIcon, ivVolumeIcon, playerContainer,
          progressContainer, seekBar, topBar, tvBufferingPercent, tvCurrentTime, tvErrorMessage,
          tvQualityBadge, tvSeekFeedback, tvSeekPreview, tvSpeedBadge, tvTitle, tvTotalTime,
          tvVodTitle, tvVolumeLevel, volumeIndicator);
    }
    // The id is turned back into its full resource name for the message. For example, a missing
    // seek bar gives "com.dalnero.fusion:id/seek_bar", which makes the message read "Missing
    // required view with ID: com.dalnero.fusion:id/seek_bar".
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning keeps the non-null promise of bind: callers get either a
    // complete binding or an exception, never a partly filled object.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
