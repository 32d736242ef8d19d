/*
 * Holds typed references into one professional_game_card layout, whose root is a LinearLayout:
 * logos and names for two teams, a status text, and an image under imgvs. inflate creates the tree
 * and passes the root to bind, which resolves the children by ID. focos is not looked up; bind
 * sets it to the root itself, so it and getRoot() are one object.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalnero.fusion.R;

public final class ProfessionalGameCardBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView awayTeamLogo;

  @NonNull
  public final TextView awayTeamName;

  /**
   * Same object as rootView; bind assigns it from the root, since a lookup beneath the root's
   * children could not match the root itself.
   */
  @NonNull
  public final LinearLayout focos;

  @NonNull
  public final TextView gameStatus;

  @NonNull
  public final ImageView homeTeamLogo;

  @NonNull
  public final TextView homeTeamName;

  @NonNull
  public final ImageView imgvs;

  private ProfessionalGameCardBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView awayTeamLogo, @NonNull TextView awayTeamName,
      @NonNull LinearLayout focos, @NonNull TextView gameStatus, @NonNull ImageView homeTeamLogo,
      @NonNull TextView homeTeamName, @NonNull ImageView imgvs) {
    this.rootView = rootView;
    this.awayTeamLogo = awayTeamLogo;
    this.awayTeamName = awayTeamName;
    this.focos = focos;
    this.gameStatus = gameStatus;
    this.homeTeamLogo = homeTeamLogo;
    this.homeTeamName = homeTeamName;
    this.imgvs = imgvs;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ProfessionalGameCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ProfessionalGameCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the inflater returns the card root, not the parent. The parent,
    // if given, supplies layout parameters, and addView attaches the root only when asked.
    View root = inflater.inflate(R.layout.professional_game_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ProfessionalGameCardBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup assigns its ID to id before searching, so a null result breaks out with id
    // naming the missing view. Only the first missing view in this order is reported.
    missingId: {
      id = R.id.away_team_logo;
      ImageView awayTeamLogo = ViewBindings.findChildViewById(rootView, id);
      if (awayTeamLogo == null) {
        break missingId;
      }

      id = R.id.away_team_name;
      TextView awayTeamName = ViewBindings.findChildViewById(rootView, id);
      if (awayTeamName == null) {
        break missingId;
      }

      // This cast runs between lookups, so a root that is not a LinearLayout throws
      // ClassCastException before any of the later views are checked.
      LinearLayout focos = (LinearLayout) rootView;

      id = R.id.game_status;
      TextView gameStatus = ViewBindings.findChildViewById(rootView, id);
      if (gameStatus == null) {
        break missingId;
      }

      id = R.id.home_team_logo;
      ImageView homeTeamLogo = ViewBindings.findChildViewById(rootView, id);
      if (homeTeamLogo == null) {
        break missingId;
      }

      id = R.id.home_team_name;
      TextView homeTeamName = ViewBindings.findChildViewById(rootView, id);
      if (homeTeamName == null) {
        break missingId;
      }

      id = R.id.imgvs;
      ImageView imgvs = ViewBindings.findChildViewById(rootView, id);
      if (imgvs == null) {
        break missingId;
      }

      return new ProfessionalGameCardBinding((LinearLayout) rootView, awayTeamLogo, awayTeamName,
          focos, gameStatus, homeTeamLogo, homeTeamName, imgvs);
    }
    // The message gives the name of the missing ID, such as package:id/game_status, instead of its
    // integer value.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
