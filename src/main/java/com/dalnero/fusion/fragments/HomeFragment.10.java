package com.dalnero.fusion.fragments;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.dalnero.fusion.MovieDetailsActivity;
import com.dalnero.fusion.PlayerActivity;
import com.dalnero.fusion.SeriesDetailsActivity;
import com.dalnero.fusion.models.ContentItem;
import com.dalnero.fusion.utils.HomeStylizedTitleGate;
import com.dalnero.fusion.utils.TMDBService;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HomeFragment extends Fragment implements FocusableFragment {

    private ImageView ivTitleLogo;     // Logo do TMDB (PNG transparente)

    // Controle de dados TMDB para evitar processamento incorreto
    private String currentTmdbSearchId = null;

    private TextView tvTitle;          // Título do conteúdo
    private TextView tvDirected;       // Direção
    private TextView tvDuration;       // Duração
    private TextView tvCast;           // Elenco
    private TextView tvPlot;           // Sinopse
    private TMDBService tmdbService;

    // Controle de inicialização
    private boolean hasInitialDestaque = false;
    private boolean waitingHeroData = false;

    private boolean heroBannerReady = false;

    private ContentItem currentDestaque;
    private List<ContentItem> destaquesList = new ArrayList<>();

    private ExecutorService backgroundExecutor;

    private interface ItemsLoadedCallback {
        void onItemsReady(List<ContentItem> items);
    }

    /**
     * Searches by cleaned title, then fetches details by TMDB id for the logo; when the details
     * call fails, the basic search result is used. UI work is posted to the main thread and
     * skipped once the fragment is detached.
     */
    private void searchTMDBByName(String serverDirector, String serverCast, String serverGenre, String serverPlot, int serverDuration) {
        // Verificação de segurança
        if (currentDestaque == null || currentDestaque.getTitle() == null || tmdbService == null) {
            return;
        }
        
        // A title that cleans down to nothing triggers no request, so the current hero text stays
        // as it is.
        String cleanName = TMDBService.cleanNameForSearch(currentDestaque.getTitle());
        if (cleanName.isEmpty()) {
            return; // Não buscar se não há nome válido
        }

        // Buscar por nome no TMDB
        tmdbService.searchMovie(cleanName, new TMDBService.TMDBCallback() {
            @Override
            public void onSuccess(ContentItem tmdbData) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        // Se encontrou um ID do TMDB, buscar os detalhes (com logo)
                        if (tmdbData.getTmdbId() > 0) {
                            // Fazer segunda chamada para detalhes com logo
                            tmdbService.getMovieDetails(tmdbData.getTmdbId(), new TMDBService.TMDBCallback() {
                                @Override
                                public void onSuccess(ContentItem detailedData) {
                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(() -> {
                                            // Usar dados detalhados
                                            fillEmptyFieldsFromTMDB(detailedData, serverDirector, serverCast, serverGenre, serverPlot, serverDuration);
                                        });
                                    }
                                }

                                @Override
                                public void onError(String error) {
                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(() -> {
                                            // Mesmo se falhar, usar dados básicos da busca
                                            fillEmptyFieldsFromTMDB(tmdbData, serverDirector, serverCast, serverGenre, serverPlot, serverDuration);
                                        });
                                    }
                                }
                            });
                        } else {
                            // Sem ID, usar dados da busca
                            fillEmptyFieldsFromTMDB(tmdbData, serverDirector, serverCast, serverGenre, serverPlot, serverDuration);
                        }
                    });
                }
            }

            @Override
            public void onError(String error) {
                // A failed search shows only the item's own data, and only when the banner has not
                // changed since the search began.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        // Se a busca por nome falhar, limpar dados antigos e mostrar apenas informações básicas do conteúdo
                        clearTmdbDataAndShowBasicInfo();
                    });
                }
            }
        });
    }
    
    /**
     * ✅ LIMPA DADOS ANTIGOS DO TMDB E MOSTRA APENAS INFORMAÇÕES BÁSICAS DO CONTEÚDO
     */
    private void clearTmdbDataAndShowBasicInfo() {
        if (currentDestaque == null) return;
        
        // ✅ VALIDAÇÃO CRÍTICA: Verificar se ainda estamos processando o mesmo banner
        String currentBannerId = currentDestaque != null ? currentDestaque.getId() : null;
        // Same stale-banner guard as in fillEmptyFieldsFromTMDB: results for an earlier banner id
        // are ignored.
        if (currentTmdbSearchId != null && currentBannerId != null && !currentTmdbSearchId.equals(currentBannerId)) {
            Log.d("HomeFragment", "🔄 Ignorando clearTmdbDataAndShowBasicInfo para ID " + currentTmdbSearchId + " (banner em " + currentBannerId + ")");
            return;
        }
        
        // Limpar logo do TMDB
        if (ivTitleLogo != null) {
            ivTitleLogo.setVisibility(View.GONE);
            ivTitleLogo.setImageDrawable(null);
        }

        // Mostrar título original do conteúdo
        if (tvTitle != null) {
            tvTitle.setVisibility(View.VISIBLE);
            tvTitle.setText(currentDestaque.getTitle() != null ? currentDestaque.getTitle() : "N/A");
        }
        
        // Diretor desconhecido
        if (tvDirected != null) {
            tvDirected.setText("Direção: N/A");
        }
        
        // Mostrar duração se disponível
        if (tvDuration != null) {
            int duration = currentDestaque != null ? currentDestaque.getDuration() : 0;
            if (duration > 0) {
                tvDuration.setText(formatDuration(duration));
            } else {
                // A missing or non-positive duration is shown as "0h 0m" rather than hidden.
                tvDuration.setText("0h 0m");
            }
        }
        
        // Mostrar género (a partir de ContentItem) com fallback por item.
        updateHeroGenreUi(currentDestaque != null ? currentDestaque.getGenre() : null);
        
        // Elenco desconhecido
        if (tvCast != null) {
            tvCast.setText("Elenco: N/A");
        }
        
        // Mostrar sinopse/descrição do conteúdo se disponível
        if (tvPlot != null) {
            String description = currentDestaque != null ? currentDestaque.getDescription() : null;
            if (description == null || description.isEmpty()) {
                description = "Sinopse não disponível.";
            }
            tvPlot.setText(description);
        }
        // Limpar logo antigo do TMDB
        if (currentDestaque != null) {
            // The item's logo is also cleared so a later UI refresh does not bring the old logo
            // back.
            currentDestaque.setLogo(null);
        }
        
        Log.d("HomeFragment", "🧹 Logo do TMDB limpo - mostrando dados básicos para: " + 
              (currentDestaque != null ? currentDestaque.getTitle() : "null"));
    }

    /**
     * Overload with empty server values and zero duration for callers that have no server
     * metadata.
     */
    private void fillEmptyFieldsFromTMDB(ContentItem tmdbData) {
        // Sobrecarga sem dados do servidor
        fillEmptyFieldsFromTMDB(tmdbData, "", "", "", "", 0);
    }

    private void fillEmptyFieldsFromTMDB(ContentItem tmdbData, String serverDirector, String serverCast, String serverGenre, String serverPlot, int serverDuration) {
        if (currentDestaque == null || tmdbData == null) return;
        
        // ✅ VALIDAÇÃO CRÍTICA: Verificar se ainda estamos processando o mesmo banner
        String currentBannerId = currentDestaque != null ? currentDestaque.getId() : null;
        // Drops late callbacks meant for an earlier banner; the check is skipped when either id is
        // null, so results are then applied without this guard.
        if (currentTmdbSearchId != null && currentBannerId != null && !currentTmdbSearchId.equals(currentBannerId)) {
            Log.d("HomeFragment", "🔄 Ignorando callback TMDB para ID " + currentTmdbSearchId + " (banner em " + currentBannerId + ")");
            return;
        }

        // Merging happens before the logo check, so a non-empty TMDB logo is already stored on the
        // item before the gate decides.
        applyTmdbDataToItem(currentDestaque, tmdbData);
        // With no logo from TMDB, both the view and the item's logo are cleared so an older
        // banner's logo is not shown.
        if (TextUtils.isEmpty(tmdbData.getLogo())) {
            if (ivTitleLogo != null) {
                ivTitleLogo.setVisibility(View.GONE);
                ivTitleLogo.setImageDrawable(null);
            }
            currentDestaque.setLogo(null);
        }

        // If the item fails the gate after the merge, it leaves the rotation and a replacement is
        // shown instead of this banner.
        if (!HomeStylizedTitleGate.canShowInHomeHero(currentDestaque)) {
            removeDestaqueWithoutStylizedTitle(currentDestaque);
            return;
        }

        // The wait flag is cleared only on the successful path, after the gate has passed.
        waitingHeroData = false;
        // Atualizar UI com dados do TMDB (incluindo imagens)
        updateDestaqueUI(currentDestaque);
        
    }

    private void removeDestaqueWithoutStylizedTitle(ContentItem invalid) {
        if (destaquesList == null || invalid == null) return;
        String invalidId = invalid.getId();
        // Every entry with the same id is removed; with a null id nothing is removed, and the same
        // item may be picked again.
        destaquesList.removeIf(item ->
                item != null && invalidId != null && invalidId.equals(item.getId()));

        // A replacement that has a hero logo is preferred; otherwise any item usable as a banner
        // is taken.
        ContentItem nextValid = firstDestaqueWithHeroLogo();
        if (nextValid == null) {
            nextValid = firstDestaqueForBanner();
        }
        if (nextValid != null) {
            updateDestaqueImmediate(nextValid);
        } else {
            // With no candidate left, the hero state is reset and rotation stops so nothing
            // rotates onto a null item.
            hasInitialDestaque = false;
            heroBannerReady = false;
            currentDestaque = null;
            stopBannerAutoRotate();
        }
    }



    /**
     * Series version of searchTMDBByName, using the TV search and TV details endpoints.
     */
    private void searchTMDBByNameForSeries(String serverDirector, String serverCast, String serverGenre, String serverPlot, int serverDuration) {
        // Verificação de segurança
        if (currentDestaque == null || currentDestaque.getTitle() == null || tmdbService == null) {
            return;
        }
        
        String cleanName = TMDBService.cleanNameForSearch(currentDestaque.getTitle());
        if (cleanName.isEmpty()) {
            return; // Não buscar se não há nome válido
        }

        // Buscar por nome no TMDB
        tmdbService.searchTV(cleanName, new TMDBService.TMDBCallback() {
            @Override
            public void onSuccess(ContentItem tmdbData) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        // Se encontrou um ID do TMDB, buscar os detalhes (com logo)
                        if (tmdbData.getTmdbId() > 0) {
                            tmdbService.getTVDetails(tmdbData.getTmdbId(), new TMDBService.TMDBCallback() {
                                @Override
                                public void onSuccess(ContentItem detailedData) {
                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(() -> {
                                            // Usar dados detalhados
                                            fillEmptyFieldsFromTMDB(detailedData, serverDirector, serverCast, serverGenre, serverPlot, serverDuration);
                                        });
                                    }
                                }

                                @Override
                                public void onError(String error) {
                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(() -> {
                                            // Mesmo se falhar, usar dados básicos da busca
                                            fillEmptyFieldsFromTMDB(tmdbData, serverDirector, serverCast, serverGenre, serverPlot, serverDuration);
                                        });
                                    }
                                }
                            });
                        } else {
                            // Sem ID, usar dados da busca
                            fillEmptyFieldsFromTMDB(tmdbData, serverDirector, serverCast, serverGenre, serverPlot, serverDuration);
                        }
                    });
                }
            }

            @Override
            public void onError(String error) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        // Se a busca por nome falhar, limpar dados antigos e mostrar apenas informações básicas do conteúdo
                        clearTmdbDataAndShowBasicInfo();
                    });
                }
            }
        });
    }

    private void applyTmdbDataToItem(ContentItem target, ContentItem tmdbData) {
        if (target == null || tmdbData == null) return;
        // TMDB data is applied only when the title and year match closely enough; otherwise the
        // target stays unchanged.
        if (!TMDBService.isLikelyMatch(
                target.getTitle(), target.getYear(), tmdbData.getTitle(), tmdbData.getReleaseDate())) {
            return;
        }
        if (!TextUtils.isEmpty(tmdbData.getTitle())) target.setTitle(tmdbData.getTitle());
        if (!TextUtils.isEmpty(tmdbData.getDirectedBy())) target.setDirectedBy(tmdbData.getDirectedBy());
        if (!TextUtils.isEmpty(tmdbData.getCast())) target.setCast(tmdbData.getCast());
        if (!TextUtils.isEmpty(tmdbData.getGenre())) target.setGenre(tmdbData.getGenre());
        if (!TextUtils.isEmpty(tmdbData.getDescription())) target.setDescription(tmdbData.getDescription());
        // Each field is overwritten only by a non-empty or positive TMDB value, so existing server
        // data is never erased by blanks.
        if (tmdbData.getDuration() > 0) target.setDuration(tmdbData.getDuration());
        if (!TextUtils.isEmpty(tmdbData.getPosterUrl())) target.setPosterUrl(tmdbData.getPosterUrl());
        
        // Sanitizar backdropUrl - não usar se for "null", "NULL" ou vazio
        String backdropUrl = tmdbData.getBackdropUrl();
        // The literal strings "null" and "NULL" are treated as missing so they never become a
        // backdrop URL.
        if (!TextUtils.isEmpty(backdropUrl) && !backdropUrl.equals("null") && !backdropUrl.equals("NULL")) {
            target.setBackdropUrl(backdropUrl);
        }
        
        if (!TextUtils.isEmpty(tmdbData.getLogo())) target.setLogo(tmdbData.getLogo());
        if (!TextUtils.isEmpty(tmdbData.getRating())) target.setRating(tmdbData.getRating());
        if (!TextUtils.isEmpty(tmdbData.getYear())) target.setYear(tmdbData.getYear());
        if (!TextUtils.isEmpty(tmdbData.getReleaseDate())) target.setReleaseDate(tmdbData.getReleaseDate());
        if (tmdbData.getTmdbId() > 0) target.setTmdbId(tmdbData.getTmdbId());
    }

    /**
     * Shared by every fetch batch of this fragment, so overlapping batches together still send no
     * more than 3 requests at a time.
     */
    private final java.util.concurrent.Semaphore tmdbSemaphore = new java.util.concurrent.Semaphore(3); // Max 3 requisições simultâneas

    /**
     * Empty or null input, or a null service, completes at once on the caller's thread with an
     * empty list.
     */
    private void ensureTmdbMetadata(List<ContentItem> source, boolean isMovieList, int limit, ItemsLoadedCallback callback) {
        if (source == null || source.isEmpty() || tmdbService == null) {
            callback.onItemsReady(new ArrayList<>());
            return;
        }
        
        // Usar paralelismo com ExecutorService para carregar TMDB de forma assíncrona
        fetchTmdbParallel(source, isMovieList, limit, new ArrayList<>(), callback);
    }
    
    /**
     * Carrega dados TMDB em paralelo para melhor performance
     */
    private void fetchTmdbParallel(List<ContentItem> source, boolean isMovieList, int limit, List<ContentItem> accumulated, ItemsLoadedCallback callback) {
        // Stops when the source is empty or the limit is already reached; the callback always
        // receives a fresh copy, so later additions to the accumulator never leak into a list the
        // caller holds.
        if (source.isEmpty() || accumulated.size() >= limit) {
            callback.onItemsReady(new ArrayList<>(accumulated));
            return;
        }
        
        // Processar até 50 itens em paralelo (no máximo 3 requisições simultâneas)
        int parallelCount = Math.min(50, source.size());
        // One count per submitted item; every path in fetchTmdbForParallelItem and every failed
        // submit must count down exactly once, or the waiter only finishes by timeout.
        java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(parallelCount);
        
        for (int i = 0; i < parallelCount; i++) {
            ContentItem base = source.get(i);
            try {
                // The pool is created on demand and recreated if it was shut down, so this method
                // can run again after a shutdown.
                if (backgroundExecutor == null || backgroundExecutor.isShutdown()) {
                    backgroundExecutor = Executors.newFixedThreadPool(3);
                }
                backgroundExecutor.execute(() -> fetchTmdbForParallelItem(base, isMovieList, accumulated, limit, latch));
            } catch (Exception e) {
                Log.e("HomeFragment", "Erro ao executar fetchTmdbParallel", e);
                latch.countDown();
            }
        }
        
        // Aguardar todas as buscas terminarem (com timeout)
        try {
            if (backgroundExecutor == null || backgroundExecutor.isShutdown()) {
                backgroundExecutor = Executors.newFixedThreadPool(3);
            }
            // The wait runs on the same pool as the fetches, so with 3 threads it occupies one of
            // them while fetch tasks are still queued.
            backgroundExecutor.execute(() -> {
                try {
                    // After 10 seconds the callback fires with whatever has accumulated; fetches
                    // still running may keep adding to the accumulator afterwards, but the
                    // delivered list is a copy and will not change.
                    boolean finished = latch.await(10, java.util.concurrent.TimeUnit.SECONDS);
                    // Both branches deliver the same copy; the flag only separates a full finish
                    // from a timeout.
                    if (finished) {
                        callback.onItemsReady(new ArrayList<>(accumulated));
                    } else {
                        // Timeout - retornar o que temos até agora
                        callback.onItemsReady(new ArrayList<>(accumulated));
                    }
                } catch (Exception e) {
                    Log.e("HomeFragment", "Erro ao aguardar latch", e);
                    callback.onItemsReady(new ArrayList<>(accumulated));
                }
            });
        } catch (Exception e) {
            Log.e("HomeFragment", "Erro ao executar await latch", e);
            callback.onItemsReady(new ArrayList<>(accumulated));
        }
    }
    
    /**
     * Busca dados TMDB para um item em paralelo
     */
    private void fetchTmdbForParallelItem(ContentItem base, boolean isMovieList, List<ContentItem> accumulated, int limit, java.util.concurrent.CountDownLatch latch) {
        try {
            // Aguardar permissão do semáforo (máximo de 3 requisições simultâneas)
            tmdbSemaphore.acquire();
            
            fetchTmdbDataForListItem(base, isMovieList, new TMDBService.TMDBCallback() {
                @Override
                public void onSuccess(ContentItem data) {
                    // The data is merged into the same base instance the caller passed in, so
                    // source items are changed in place.
                    applyTmdbDataToItem(base, data);
                    // Callbacks can arrive on several threads at once; locking the list keeps the
                    // size check and the add atomic, so the limit is never passed.
                    synchronized (accumulated) {
                        // An item is kept only if it passes the stylized-title gate after the
                        // merge; items that fail it are dropped silently.
                        if (accumulated.size() < limit && HomeStylizedTitleGate.canShowInHomeHero(base)) {
                            accumulated.add(base);
                        }
                    }
                    // Each callback path releases the permit once and counts down once; if the
                    // service calls back twice, the permit count and the latch both go wrong.
                    tmdbSemaphore.release();
                    latch.countDown();
                }

                @Override
                public void onError(String error) {
                    tmdbSemaphore.release();
                    latch.countDown();
                }
            });
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            tmdbSemaphore.release();
            latch.countDown();
        } catch (Exception e) {
            Log.e("HomeFragment", "Erro ao buscar TMDB para item", e);
            tmdbSemaphore.release();
            latch.countDown();
        }
    }

    private void fetchTmdbDataForListItem(ContentItem base, boolean isMovieList, TMDBService.TMDBCallback callback) {
        if (tmdbService == null || base == null || TextUtils.isEmpty(base.getTitle())) {
            callback.onError("TMDB indisponível");
            return;
        }

        // A known TMDB id skips the name search; a "series" type or a non-movie list selects the
        // TV details endpoint.
        if (base.getTmdbId() > 0) {
            if ("series".equals(base.getType()) || !isMovieList) {
                tmdbService.getTVDetails(base.getTmdbId(), callback);
            } else {
                tmdbService.getMovieDetails(base.getTmdbId(), callback);
            }
            return;
        }

        String cleanName = TMDBService.cleanNameForSearch(base.getTitle());
        if (cleanName.isEmpty()) {
            callback.onError("Título vazio");
            return;
        }

        if (isMovieList) {
            tmdbService.searchMovie(cleanName, new TMDBService.TMDBCallback() {
                @Override
                public void onSuccess(ContentItem data) {
                    if (data.getTmdbId() > 0) {
                        tmdbService.getMovieDetails(data.getTmdbId(), new TMDBService.TMDBCallback() {
                            @Override
                            public void onSuccess(ContentItem detailed) {
                                callback.onSuccess(detailed);
                            }

                            // If the details call fails, the basic search result is used, so one
                            // failed detail call does not lose the item.
                            @Override
                            public void onError(String error) {
                                callback.onSuccess(data);
                            }
                        });
                    } else {
                        callback.onSuccess(data);
                    }
                }

                @Override
                public void onError(String error) {
                    callback.onError(error);
                }
            });
        } else {
            tmdbService.searchTV(cleanName, new TMDBService.TMDBCallback() {
                @Override
                public void onSuccess(ContentItem data) {
                    if (data.getTmdbId() > 0) {
                        tmdbService.getTVDetails(data.getTmdbId(), new TMDBService.TMDBCallback() {
                            @Override
                            public void onSuccess(ContentItem detailed) {
                                callback.onSuccess(detailed);
                            }

                            @Override
                            public void onError(String error) {
                                callback.onSuccess(data);
                            }
                        });
                    } else {
                        callback.onSuccess(data);
                    }
                }

                @Override
                public void onError(String error) {
                    callback.onError(error);
                }
            });
        }
    }

    /**
     * Series and movies open their detail screens; any other type plays directly from its URL;
     * without a URL the click is only logged.
     */
    private void playContentItem(ContentItem item) {
        if (item == null || getContext() == null) {
            Log.d("HomeFragment", "CLICK_DROP reason=null_item_or_context screen=home");
            return;
        }

        if ("series".equals(item.getType())) {
            Log.d("HomeFragment", "CLICK_ACCEPT route=SeriesDetailsActivity screen=home itemId=" + item.getId());
            openSeriesDetails(item);
        } else if ("movie".equals(item.getType())) {
            Log.d("HomeFragment", "CLICK_ACCEPT route=MovieDetailsActivity screen=home itemId=" + item.getId());
            openMovieDetails(item);
        } else if (!TextUtils.isEmpty(item.getUrl())) {
            Log.d("HomeFragment", "CLICK_ACCEPT route=PlayerActivity screen=home itemType=" + item.getType() + " itemId=" + item.getId());
            Intent intent = new Intent(getContext(), PlayerActivity.class);
            intent.putExtra("video_url", item.getUrl());
            intent.putExtra("title", item.getTitle());
            if (item.getType() != null) {
                intent.putExtra("content_type", item.getType());
            }
            startActivity(intent);
        } else {
            Log.d("HomeFragment", "CLICK_DROP reason=unsupported_type_or_empty_url screen=home itemType=" + item.getType()
                    + " itemId=" + item.getId());
        }
    }

    /**
     * ✅ ABRE A TELA DE DETALHES DA SÉRIE
     */
    private void openSeriesDetails(ContentItem series) {
        if (series == null || getContext() == null) {
            Log.e("HomeFragment", "❌ openSeriesDetails: series ou context é null");
            return;
        }
        
        // A failure building or starting the intent is logged, so the click does nothing instead
        // of crashing.
        try {
            Intent intent = new Intent(getContext(), SeriesDetailsActivity.class);
            intent.putExtra("series_id", series.getId());
            intent.putExtra("series_title", series.getTitle());
            intent.putExtra("series_poster", series.getPosterUrl());
            intent.putExtra("series_backdrop", series.getBackdropUrl());
            intent.putExtra("series_description", series.getDescription());
            intent.putExtra("series_genre", series.getGenre());
            intent.putExtra("series_rating", series.getRating());
            intent.putExtra("series_release", series.getReleaseDate());
            intent.putExtra("series_tmdb_id", series.getTmdbId());
            // Passar direção e elenco também
            intent.putExtra("series_directed", series.getDirectedBy());
            intent.putExtra("series_cast", series.getCast());
            
            startActivity(intent);
        } catch (Exception e) {
            Log.e("HomeFragment", "❌ Erro ao abrir detalhes da série: " + e.getMessage(), e);
        }
    }

    /**
     * ✅ ABRE A TELA DE DETALHES DO FILME
     */
    private void openMovieDetails(ContentItem movie) {
        if (movie == null || getContext() == null) {
            Log.e("HomeFragment", "❌ openMovieDetails: movie ou context é null");
            return;
        }
        
        try {
            Intent intent = new Intent(getContext(), MovieDetailsActivity.class);
            intent.putExtra("movie_id", movie.getId());
            intent.putExtra("movie_title", movie.getTitle());
            intent.putExtra("movie_url", movie.getUrl());
            intent.putExtra("movie_poster", movie.getPosterUrl());
            intent.putExtra("movie_backdrop", movie.getBackdropUrl());
            intent.putExtra("movie_description", movie.getDescription());
            intent.putExtra("movie_genre", movie.getGenre());
            intent.putExtra("movie_duration", movie.getDuration());
            intent.putExtra("movie_rating", movie.getRating());
            intent.putExtra("movie_release", movie.getReleaseDate());
            intent.putExtra("movie_tmdb_id", movie.getTmdbId());
            // Passar direção e elenco também
            intent.putExtra("movie_directed", movie.getDirectedBy());
            intent.putExtra("movie_cast", movie.getCast());
            
            startActivity(intent);
        } catch (Exception e) {
            Log.e("HomeFragment", "❌ Erro ao abrir detalhes do filme: " + e.getMessage(), e);
        }
    }

}
