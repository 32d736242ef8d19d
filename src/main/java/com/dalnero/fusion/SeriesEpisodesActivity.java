/*
 * Shows every episode of one series: onCreate chooses a phone or large-screen layout, binds poster
 * and title, attaches an EpisodesAdapter backed by the episodes list, then loadEpisodes fetches
 * the series from XtreamDataManager. The callback converts each episode to an EpisodeItem, sorts
 * by season then episode, and swaps the list on the UI thread. A tap builds the
 * CustomPlayerActivity intent, including a progress id derived from the series id, season and
 * episode.
 */
package com.dalnero.fusion;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dalnero.fusion.adapters.EpisodesAdapter;
import com.dalnero.fusion.databinding.ActivitySeriesEpisodesBinding;
import com.dalnero.fusion.databinding.ActivitySeriesEpisodesMobileBinding;
import com.dalnero.fusion.models.ContentItem;
import com.dalnero.fusion.utils.XtreamDataManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lista de episódios de uma série (extras series_id, series_title, series_poster): pôster, título
 * e todos os episódios em ordem de temporada e número; um clique abre o episódio no
 * CustomPlayerActivity com os mesmos extras da tela de detalhes da série.
 */
public class SeriesEpisodesActivity extends AppCompatActivity {

    private static final String TAG = "SeriesEpisodesActivity";

    /** Uma linha da lista de episódios (EpisodesAdapter). */
    public static class EpisodeItem {
        public int seasonNumber;
        public int episodeNumber;
        public String name;
        public String url;

        public EpisodeItem(int seasonNumber, int episodeNumber, String name, String url) {
            this.seasonNumber = seasonNumber;
            this.episodeNumber = episodeNumber;
            this.name = name;
            this.url = url;
        }
    }

    /**
     * The same list instance is given to the adapter; it is only changed on the UI thread, cleared
     * and refilled, followed by notifyDataSetChanged.
     */
    private final List<EpisodeItem> episodes = new ArrayList<>();
    private EpisodesAdapter adapter;
    private String seriesId;
    private String seriesTitle;
    private String seriesPoster;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        seriesId = getIntent().getStringExtra("series_id");
        seriesTitle = getIntent().getStringExtra("series_title");
        seriesPoster = getIntent().getStringExtra("series_poster");

        // Mesmo critério da tela de detalhes: menor lado abaixo de 500 dp usa o layout mobile
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The smaller side in dp does not depend on orientation. Example: 1080×1920 px at density
        // 3 is 360×640 dp, so 360 selects the mobile layout; 1920×1080 px at density 2 is 960×540
        // dp, so 540 selects the regular one.
        float swDp = Math.min(metrics.widthPixels / metrics.density, metrics.heightPixels / metrics.density);
        RecyclerView recycler;
        ImageView poster;
        TextView title;
        if (swDp < 500f) {
            ActivitySeriesEpisodesMobileBinding binding = ActivitySeriesEpisodesMobileBinding.inflate(getLayoutInflater());
            setContentView(binding.getRoot());
            recycler = binding.recyclerEpisodes;
            // Nested scrolling is turned off only in the mobile layout.
            recycler.setNestedScrollingEnabled(false);
            poster = binding.seriesPoster;
            title = binding.seriesTitle;
        } else {
            ActivitySeriesEpisodesBinding binding = ActivitySeriesEpisodesBinding.inflate(getLayoutInflater());
            setContentView(binding.getRoot());
            recycler = binding.recyclerEpisodes;
            poster = binding.seriesPoster;
            title = binding.seriesTitle;
        }

        // A missing title shows as empty text; the poster is only loaded for a non-empty URL.
        title.setText(seriesTitle != null ? seriesTitle : "");
        if (seriesPoster != null && !seriesPoster.isEmpty()) {
            Glide.with(this).load(seriesPoster).into(poster);
        }

        adapter = new EpisodesAdapter(episodes, this);
        adapter.setOnItemClickListener(this::playEpisode);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setAdapter(adapter);

        loadEpisodes();
    }

    private void loadEpisodes() {
        XtreamDataManager.getInstance(this).getSeriesWithEpisodes(seriesId, seriesTitle,
                new XtreamDataManager.SeriesCallback() {
                    @Override
                    public void onSuccess(XtreamDataManager.SeriesGroup seriesGroup) {
                        // The new list is built and sorted inside the callback so the UI thread
                        // only swaps contents.
                        List<EpisodeItem> loaded = new ArrayList<>();
                        for (ContentItem episode : seriesGroup.episodes) {
                            loaded.add(new EpisodeItem(episode.getSeasonNumber(), episode.getEpisodeNumber(),
                                    episode.getTitle(), episode.getUrl()));
                        }
                        // Numeric order, season first: S02E01, S01E10, S01E02 become S01E02,
                        // S01E10, S02E01, with 10 after 2.
                        Collections.sort(loaded, (a, b) -> a.seasonNumber != b.seasonNumber
                                ? Integer.compare(a.seasonNumber, b.seasonNumber)
                                : Integer.compare(a.episodeNumber, b.episodeNumber));
                        runOnUiThread(() -> {
                            // The screen may close before the data arrives; then the list is left
                            // untouched.
                            if (isFinishing() || isDestroyed()) return;
                            episodes.clear();
                            episodes.addAll(loaded);
                            adapter.notifyDataSetChanged();
                        });
                    }

                    @Override
                    public void onError(String error) {
                        Log.e(TAG, "❌ Erro ao carregar episódios: " + error);
                        runOnUiThread(() -> Toast.makeText(SeriesEpisodesActivity.this,
                                "Não foi possível carregar os episódios.", Toast.LENGTH_SHORT).show());
                    }
                });
    }

    private void playEpisode(EpisodeItem episode) {
        // A null, empty or whitespace-only URL shows a toast and opens no player.
        if (episode.url == null || episode.url.trim().isEmpty()) {
            Toast.makeText(this, "Episódio indisponível (sem URL de reprodução).", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(this, CustomPlayerActivity.class);
        intent.putExtra("video_url", episode.url);
        intent.putExtra("title", episode.name);
        intent.putExtra("content_type", "series_episode");
        // Mesmo id de progresso da tela de detalhes: "<seriesId>_S01E03"
        intent.putExtra("content_id", seriesId + "_S" + String.format("%02d", episode.seasonNumber)
                + "E" + String.format("%02d", episode.episodeNumber));
        intent.putExtra("poster_url", seriesPoster);
        intent.putExtra("series_id", seriesId);
        intent.putExtra("series_title", seriesTitle);
        intent.putExtra("season_number", episode.seasonNumber);
        intent.putExtra("episode_number", episode.episodeNumber);
        startActivity(intent);
    }
}
