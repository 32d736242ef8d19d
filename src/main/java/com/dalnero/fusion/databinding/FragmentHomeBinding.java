/*
 * Gives typed, non-null access to the views of the fragment_home layout. Callers start at one of
 * the two inflate methods, which inflate R.layout.fragment_home and pass the resulting root to
 * bind, or they call bind directly on a root they already hold. bind resolves each id to a view in
 * a fixed order. Once every lookup succeeds, it hands the views to the private constructor, which
 * stores them in final fields; the first missing id instead ends the binding with an exception
 * naming that id. After construction the object is read-only, and getRoot returns the same
 * FrameLayout that bind received.
 */
package com.dalnero.fusion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalnero.fusion.R;

/**
 * Implements ViewBinding so code written against that interface can reach the root through
 * getRoot. Because the constructor is private, every instance comes from bind, which guarantees
 * that each field below is set.
 */
public final class FragmentHomeBinding implements ViewBinding {
    /**
     * Typed as FrameLayout because bind casts its argument to that type; it stays private and is
     * exposed only through getRoot.
     */
    @NonNull
    private final FrameLayout rootView;

    /**
     * Each public field is final and assigned once in the constructor, so a caller can change a
     * view's state but never which view a field points at. Holding the binding keeps every one of
     * these views reachable.
     */
    @NonNull
    public final LinearLayout btnApple;

    @NonNull
    public final LinearLayout btnAssistirAgora;

    @NonNull
    public final LinearLayout btnDisney;

    @NonNull
    public final LinearLayout btnGloboplay;

    @NonNull
    public final LinearLayout btnMinhaLista;

    @NonNull
    public final ImageView btnNavDestaques;

    @NonNull
    public final ImageView btnNavLancamentos;

    @NonNull
    public final ImageView btnNavSeries;

    @NonNull
    public final LinearLayout btnNetflix;

    @NonNull
    public final LinearLayout btnPrime;

    @NonNull
    public final LinearLayout btnStar;

    @NonNull
    public final ImageView heroBackdrop;

    @NonNull
    public final ImageView heroBackdropFullscreen;

    @NonNull
    public final LinearLayout heroButtonsContainer;

    @NonNull
    public final FrameLayout heroContainer;

    @NonNull
    public final ConstraintLayout heroContent;

    @NonNull
    public final LinearLayout heroDotsContainer;

    @NonNull
    public final LinearLayout heroTextContainer;

    @NonNull
    public final ImageView heroTitleLogo;

    /**
     * Declared as plain View, so bind accepts any view class under this id and callers get only
     * View methods; homeGlobalScrim below works the same way.
     */
    @NonNull
    public final View heroVignetteOverlay;

    @NonNull
    public final LinearLayout homeFrontContent;

    @NonNull
    public final View homeGlobalScrim;

    @NonNull
    public final ImageView ivAppleLogo;

    @NonNull
    public final ImageView ivDisneyLogo;

    @NonNull
    public final ImageView ivGloboLogo;

    @NonNull
    public final ImageView ivMinhaListaIcon;

    @NonNull
    public final ImageView ivNetflixLogo;

    @NonNull
    public final ImageView ivPrimeLogo;

    @NonNull
    public final ImageView ivStarLogo;

    @NonNull
    public final LinearLayout llStreamingButtons;

    /**
     * This class never changes the overlay's visibility, so right after binding it shows whatever
     * state the layout declares.
     */
    @NonNull
    public final FrameLayout loadingOverlay;

    @NonNull
    public final ProgressBar progressBar;

    /**
     * This class binds the three RecyclerViews as views only and sets no adapter or layout manager
     * on them; callers have to attach those.
     */
    @NonNull
    public final RecyclerView recyclerContinue;

    @NonNull
    public final RecyclerView recyclerHomeStrip;

    @NonNull
    public final RecyclerView recyclerRecentAdded;

    @NonNull
    public final LinearLayout sectionContinue;

    @NonNull
    public final LinearLayout sectionRecent;

    /**
     * Bound from the generic id R.id.title. If more than one view in the layout used that id, only
     * the one the lookup finds first would be bound here.
     */
    @NonNull
    public final TextView title;

    @NonNull
    public final TextView tvCast;

    @NonNull
    public final TextView tvDirected;

    @NonNull
    public final TextView tvDuration;

    @NonNull
    public final TextView tvPlot;

    /**
     * Only bind calls this, and only after every lookup has succeeded, so none of the arguments is
     * null and no check is repeated here. Its parameter order must match the argument order in
     * bind's return statement exactly: neighbouring parameters often share a type, so a swap would
     * still compile.
     */
    private FragmentHomeBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout btnApple,
            @NonNull LinearLayout btnAssistirAgora, @NonNull LinearLayout btnDisney,
            @NonNull LinearLayout btnGloboplay, @NonNull LinearLayout btnMinhaLista,
            @NonNull ImageView btnNavDestaques, @NonNull ImageView btnNavLancamentos,
            @NonNull ImageView btnNavSeries, @NonNull LinearLayout btnNetflix,
            @NonNull LinearLayout btnPrime, @NonNull LinearLayout btnStar,
            @NonNull ImageView heroBackdrop, @NonNull ImageView heroBackdropFullscreen,
            @NonNull LinearLayout heroButtonsContainer, @NonNull FrameLayout heroContainer,
            @NonNull ConstraintLayout heroContent, @NonNull LinearLayout heroDotsContainer,
            @NonNull LinearLayout heroTextContainer, @NonNull ImageView heroTitleLogo,
            @NonNull View heroVignetteOverlay, @NonNull LinearLayout homeFrontContent,
            @NonNull View homeGlobalScrim, @NonNull ImageView ivAppleLogo,
            @NonNull ImageView ivDisneyLogo, @NonNull ImageView ivGloboLogo,
            @NonNull ImageView ivMinhaListaIcon, @NonNull ImageView ivNetflixLogo,
            @NonNull ImageView ivPrimeLogo, @NonNull ImageView ivStarLogo,
            @NonNull LinearLayout llStreamingButtons, @NonNull FrameLayout loadingOverlay,
            @NonNull ProgressBar progressBar, @NonNull RecyclerView recyclerContinue,
            @NonNull RecyclerView recyclerHomeStrip, @NonNull RecyclerView recyclerRecentAdded,
            @NonNull LinearLayout sectionContinue, @NonNull LinearLayout sectionRecent,
            @NonNull TextView title, @NonNull TextView tvCast, @NonNull TextView tvDirected,
            @NonNull TextView tvDuration, @NonNull TextView tvPlot) {
        this.rootView = rootView;
        this.btnApple = btnApple;
        this.btnAssistirAgora = btnAssistirAgora;
        this.btnDisney = btnDisney;
        this.btnGloboplay = btnGloboplay;
        this.btnMinhaLista = btnMinhaLista;
        this.btnNavDestaques = btnNavDestaques;
        this.btnNavLancamentos = btnNavLancamentos;
        this.btnNavSeries = btnNavSeries;
        this.btnNetflix = btnNetflix;
        this.btnPrime = btnPrime;
        this.btnStar = btnStar;
        this.heroBackdrop = heroBackdrop;
        this.heroBackdropFullscreen = heroBackdropFullscreen;
        this.heroButtonsContainer = heroButtonsContainer;
        this.heroContainer = heroContainer;
        this.heroContent = heroContent;
        this.heroDotsContainer = heroDotsContainer;
        this.heroTextContainer = heroTextContainer;
        this.heroTitleLogo = heroTitleLogo;
        this.heroVignetteOverlay = heroVignetteOverlay;
        this.homeFrontContent = homeFrontContent;
        this.homeGlobalScrim = homeGlobalScrim;
        this.ivAppleLogo = ivAppleLogo;
        this.ivDisneyLogo = ivDisneyLogo;
        this.ivGloboLogo = ivGloboLogo;
        this.ivMinhaListaIcon = ivMinhaListaIcon;
        this.ivNetflixLogo = ivNetflixLogo;
        this.ivPrimeLogo = ivPrimeLogo;
        this.ivStarLogo = ivStarLogo;
        this.llStreamingButtons = llStreamingButtons;
        this.loadingOverlay = loadingOverlay;
        this.progressBar = progressBar;
        this.recyclerContinue = recyclerContinue;
        this.recyclerHomeStrip = recyclerHomeStrip;
        this.recyclerRecentAdded = recyclerRecentAdded;
        this.sectionContinue = sectionContinue;
        this.sectionRecent = sectionRecent;
        this.title = title;
        this.tvCast = tvCast;
        this.tvDirected = tvDirected;
        this.tvDuration = tvDuration;
        this.tvPlot = tvPlot;
    }

    /**
     * Returns the stored root itself, so repeated calls yield the same instance that bind was
     * given.
     */
    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * For when no parent is known: passes a null parent and false, so the inflated root gets no
     * layout parameters from a parent and is not attached anywhere.
     */
    @NonNull
    public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * parent may be null only when attachToParent is false; with true and a null parent, the
     * addView call below throws NullPointerException.
     */
    @NonNull
    public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Always inflates with attachToRoot false and attaches by hand afterwards, because
        // LayoutInflater returns the parent rather than the layout's own root when asked to
        // attach, and bind needs the layout root. Passing parent still lets layout parameters for
        // that parent type be generated for the root.
        View root = inflater.inflate(R.layout.fragment_home, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // Binding runs after any attach, so if a view is missing, the exception is thrown after
        // the root has already been added to parent.
        return bind(root);
    }

    /**
     * rootView must be a FrameLayout whose descendants carry all the ids below, as the root of
     * fragment_home does. The lookups run in the order written here, so when several ids are
     * missing, only the first of them is reported.
     */
    @NonNull
    public static FragmentHomeBinding bind(@NonNull View rootView) {
        // Each required view is looked up in turn; the first missing one aborts the binding.
        int id;
        // Labelled block used as a forward jump: every failed lookup breaks to the code after it,
        // with id still holding the id that failed. For example, if only the lookup for
        // R.id.hero_backdrop returns null, the eleven lookups before it succeed, the later ones
        // are skipped, and the exception names that resource.
        missingId: {
            // id is assigned before each lookup, not after, so at the moment of a break it already
            // identifies the view that was not found.
            id = R.id.btn_apple;
            // findChildViewById searches rootView's descendants and returns null when none has the
            // id. Its result type is inferred from the local variable, so a view with the right id
            // but an incompatible class fails here with ClassCastException instead of reaching the
            // break.
            LinearLayout btnApple = ViewBindings.findChildViewById(rootView, id);
            if (btnApple == null) {
                break missingId;
            }

            id = R.id.btn_assistir_agora;
            LinearLayout btnAssistirAgora = ViewBindings.findChildViewById(rootView, id);
            if (btnAssistirAgora == null) {
                break missingId;
            }

            id = R.id.btn_disney;
            LinearLayout btnDisney = ViewBindings.findChildViewById(rootView, id);
            if (btnDisney == null) {
                break missingId;
            }

            id = R.id.btn_globoplay;
            LinearLayout btnGloboplay = ViewBindings.findChildViewById(rootView, id);
            if (btnGloboplay == null) {
                break missingId;
            }

            id = R.id.btn_minha_lista;
            LinearLayout btnMinhaLista = ViewBindings.findChildViewById(rootView, id);
            if (btnMinhaLista == null) {
                break missingId;
            }

            id = R.id.btn_nav_destaques;
            ImageView btnNavDestaques = ViewBindings.findChildViewById(rootView, id);
            if (btnNavDestaques == null) {
                break missingId;
            }

            id = R.id.btn_nav_lancamentos;
            ImageView btnNavLancamentos = ViewBindings.findChildViewById(rootView, id);
            if (btnNavLancamentos == null) {
                break missingId;
            }

            id = R.id.btn_nav_series;
            ImageView btnNavSeries = ViewBindings.findChildViewById(rootView, id);
            if (btnNavSeries == null) {
                break missingId;
            }

            id = R.id.btn_netflix;
            LinearLayout btnNetflix = ViewBindings.findChildViewById(rootView, id);
            if (btnNetflix == null) {
                break missingId;
            }

            id = R.id.btn_prime;
            LinearLayout btnPrime = ViewBindings.findChildViewById(rootView, id);
            if (btnPrime == null) {
                break missingId;
            }

            id = R.id.btn_star;
            LinearLayout btnStar = ViewBindings.findChildViewById(rootView, id);
            if (btnStar == null) {
                break missingId;
            }

            id = R.id.hero_backdrop;
            ImageView heroBackdrop = ViewBindings.findChildViewById(rootView, id);
            if (heroBackdrop == null) {
                break missingId;
            }

            id = R.id.hero_backdrop_fullscreen;
            ImageView heroBackdropFullscreen = ViewBindings.findChildViewById(rootView, id);
            if (heroBackdropFullscreen == null) {
                break missingId;
            }

            id = R.id.hero_buttons_container;
            LinearLayout heroButtonsContainer = ViewBindings.findChildViewById(rootView, id);
            if (heroButtonsContainer == null) {
                break missingId;
            }

            id = R.id.hero_container;
            FrameLayout heroContainer = ViewBindings.findChildViewById(rootView, id);
            if (heroContainer == null) {
                break missingId;
            }

            id = R.id.hero_content;
            ConstraintLayout heroContent = ViewBindings.findChildViewById(rootView, id);
            if (heroContent == null) {
                break missingId;
            }

            id = R.id.hero_dots_container;
            LinearLayout heroDotsContainer = ViewBindings.findChildViewById(rootView, id);
            if (heroDotsContainer == null) {
                break missingId;
            }

            id = R.id.hero_text_container;
            LinearLayout heroTextContainer = ViewBindings.findChildViewById(rootView, id);
            if (heroTextContainer == null) {
                break missingId;
            }

            id = R.id.hero_title_logo;
            ImageView heroTitleLogo = ViewBindings.findChildViewById(rootView, id);
            if (heroTitleLogo == null) {
                break missingId;
            }

            id = R.id.hero_vignette_overlay;
            // This lookup and the one for home_global_scrim accept any View subclass, so they can
            // fail only when the view is absent, never on its type.
            View heroVignetteOverlay = ViewBindings.findChildViewById(rootView, id);
            if (heroVignetteOverlay == null) {
                break missingId;
            }

            id = R.id.home_front_content;
            LinearLayout homeFrontContent = ViewBindings.findChildViewById(rootView, id);
            if (homeFrontContent == null) {
                break missingId;
            }

            id = R.id.home_global_scrim;
            View homeGlobalScrim = ViewBindings.findChildViewById(rootView, id);
            if (homeGlobalScrim == null) {
                break missingId;
            }

            id = R.id.iv_apple_logo;
            ImageView ivAppleLogo = ViewBindings.findChildViewById(rootView, id);
            if (ivAppleLogo == null) {
                break missingId;
            }

            id = R.id.iv_disney_logo;
            ImageView ivDisneyLogo = ViewBindings.findChildViewById(rootView, id);
            if (ivDisneyLogo == null) {
                break missingId;
            }

            id = R.id.iv_globo_logo;
            ImageView ivGloboLogo = ViewBindings.findChildViewById(rootView, id);
            if (ivGloboLogo == null) {
                break missingId;
            }

            id = R.id.iv_minha_lista_icon;
            ImageView ivMinhaListaIcon = ViewBindings.findChildViewById(rootView, id);
            if (ivMinhaListaIcon == null) {
                break missingId;
            }

            id = R.id.iv_netflix_logo;
            ImageView ivNetflixLogo = ViewBindings.findChildViewById(rootView, id);
            if (ivNetflixLogo == null) {
                break missingId;
            }

            id = R.id.iv_prime_logo;
            ImageView ivPrimeLogo = ViewBindings.findChildViewById(rootView, id);
            if (ivPrimeLogo == null) {
                break missingId;
            }

            id = R.id.iv_star_logo;
            ImageView ivStarLogo = ViewBindings.findChildViewById(rootView, id);
            if (ivStarLogo == null) {
                break missingId;
            }

            id = R.id.ll_streaming_buttons;
            LinearLayout llStreamingButtons = ViewBindings.findChildViewById(rootView, id);
            if (llStreamingButtons == null) {
                break missingId;
            }

            id = R.id.loading_overlay;
            FrameLayout loadingOverlay = ViewBindings.findChildViewById(rootView, id);
            if (loadingOverlay == null) {
                break missingId;
            }

            id = R.id.progress_bar;
            ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) {
                break missingId;
            }

            id = R.id.recycler_continue;
            RecyclerView recyclerContinue = ViewBindings.findChildViewById(rootView, id);
            if (recyclerContinue == null) {
                break missingId;
            }

            id = R.id.recycler_home_strip;
            RecyclerView recyclerHomeStrip = ViewBindings.findChildViewById(rootView, id);
            if (recyclerHomeStrip == null) {
                break missingId;
            }

            id = R.id.recycler_recent_added;
            RecyclerView recyclerRecentAdded = ViewBindings.findChildViewById(rootView, id);
            if (recyclerRecentAdded == null) {
                break missingId;
            }

            id = R.id.section_continue;
            LinearLayout sectionContinue = ViewBindings.findChildViewById(rootView, id);
            if (sectionContinue == null) {
                break missingId;
            }

            id = R.id.section_recent;
            LinearLayout sectionRecent = ViewBindings.findChildViewById(rootView, id);
            if (sectionRecent == null) {
                break missingId;
            }

            id = R.id.title;
            TextView title = ViewBindings.findChildViewById(rootView, id);
            if (title == null) {
                break missingId;
            }

            id = R.id.tv_cast;
            TextView tvCast = ViewBindings.findChildViewById(rootView, id);
            if (tvCast == null) {
                break missingId;
            }

            id = R.id.tv_directed;
            TextView tvDirected = ViewBindings.findChildViewById(rootView, id);
            if (tvDirected == null) {
                break missingId;
            }

            id = R.id.tv_duration;
            TextView tvDuration = ViewBindings.findChildViewById(rootView, id);
            if (tvDuration == null) {
                break missingId;
            }

            // Last required lookup; getting past it means every local above is non-null.
            id = R.id.tv_plot;
            TextView tvPlot = ViewBindings.findChildViewById(rootView, id);
            if (tvPlot == null) {
                break missingId;
            }

            // The cast to FrameLayout happens only after all lookups pass, so a root of another
            // class carrying every id fails here with ClassCastException rather than with the
            // missing-view message.
            return new FragmentHomeBinding((FrameLayout) rootView, btnApple, btnAssistirAgora,
                    btnDisney, btnGloboplay, btnMinhaLista, btnNavDestaques, btnNavLancamentos,
                    btnNavSeries, btnNetflix, btnPrime, btnStar, heroBackdrop,
                    heroBackdropFullscreen, heroButtonsContainer, heroContainer, heroContent,
                    heroDotsContainer, heroTextContainer, heroTitleLogo, heroVignetteOverlay,
                    homeFrontContent, homeGlobalScrim, ivAppleLogo, ivDisneyLogo, ivGloboLogo,
                    ivMinhaListaIcon, ivNetflixLogo, ivPrimeLogo, ivStarLogo, llStreamingButtons,
                    loadingOverlay, progressBar, recyclerContinue, recyclerHomeStrip,
                    recyclerRecentAdded, sectionContinue, sectionRecent, title, tvCast, tvDirected,
                    tvDuration, tvPlot);
        }
        // Reached only through a break. getResourceName turns the numeric id into its
        // package:type/entry name so the message is readable; an id these resources do not know
        // makes it throw Resources.NotFoundException instead.
        String missingId = rootView.getResources().getResourceName(id);
        // Callers see a NullPointerException whose message ends with the entry name, for example
        // id/tv_plot when only the last lookup failed.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
