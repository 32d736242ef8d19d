/*
 * Shows the user's favorites in a grid. A background thread gathers every item from the four
 * domain caches of XtreamDataManager, FavoritesManager reduces that list to favorites, and the
 * result is posted to the main thread into the ContentAdapter. A reload runs on view creation, on
 * every onResume and whenever the fragment is unhidden, so the grid picks up favorites changed
 * elsewhere. Each reload starts its own thread, and overlapping loads each post their own result.
 */
package com.dalnero.fusion.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalnero.fusion.R;
import com.dalnero.fusion.adapters.ContentAdapter;
import com.dalnero.fusion.models.ContentItem;
import com.dalnero.fusion.utils.FavoritesManager;
import com.dalnero.fusion.utils.XtreamDataManager;

import java.util.ArrayList;
import java.util.List;

public class FavoritosFragment extends Fragment {

    private RecyclerView recyclerView;
    private ContentAdapter adapter;
    private View loadingView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_favoritos, container, false);

        recyclerView = view.findViewById(R.id.recycler_favoritos);
        loadingView = view.findViewById(R.id.loading_overlay);

        adapter = new ContentAdapter(new ArrayList<>(), getContext());
        // The column count is at least 3 whatever the resource says: a value of 2 gives 3, and 5
        // gives 5.
        int defaultSpans = Math.max(3, getResources().getInteger(R.integer.grid_span_count_favorites));
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), defaultSpans));
        recyclerView.setAdapter(adapter);

        loadFavorites();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // On first display both onCreateView and this call run, so two loads start.
        loadFavorites();
    }

    // MainActivity's FragmentCacheManager hides and shows this screen without resuming it again
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            loadFavorites();
        }
    }

    private void loadFavorites() {
        // When the fragment is detached, nothing happens and the overlay is not shown.
        if (getContext() == null) {
            return;
        }
        final Context appContext = getContext().getApplicationContext();
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
        new Thread(() -> {
            // Items are appended in the order movies, series, kids, channels; null caches are
            // skipped and duplicates are not removed here.
            List<ContentItem> all = new ArrayList<>();
            try {
                // requireContext() throws if the fragment detached after the thread started. That
                // exception, or any from the cache getters, is swallowed and leaves all empty or
                // partly filled, and loading continues with it.
                XtreamDataManager dm = XtreamDataManager.getInstance(requireContext());
                // Recopilar desde caches de dominios
                List<ContentItem> movies = dm.getMoviesDomainCache();
                List<ContentItem> series = dm.getSeriesDomainCache();
                List<ContentItem> kids = dm.getKidsDomainCache();
                List<ContentItem> tv = dm.getChannelsDomainCache();
                if (movies != null) all.addAll(movies);
                if (series != null) all.addAll(series);
                if (kids != null) all.addAll(kids);
                if (tv != null) all.addAll(tv);
            } catch (Exception ignored) {}
            // Runs outside the try, so it uses the application context captured before the thread
            // started, which stays valid if the fragment detaches while the thread is running.
            List<ContentItem> favs = FavoritesManager.getInstance(appContext).getFavorites(all);
            // The adapter is touched only on the main thread and only while the fragment is added,
            // but the overlay is hidden either way.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (isAdded()) {
                    adapter.updateList(favs);
                }
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }
            });
        }).start();
    }
}
