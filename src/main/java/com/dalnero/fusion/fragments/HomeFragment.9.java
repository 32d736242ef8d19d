package com.dalnero.fusion.fragments;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import androidx.fragment.app.Fragment;
import com.dalnero.fusion.models.ContentItem;
import java.util.List;

import org.json.JSONObject;

public class HomeFragment extends Fragment implements FocusableFragment {
    private ContentItem currentDestaque;
    private ImageView ivTitleLogo;

    /**
     * Flag que indica se o banner já foi atualizado com os dados do TMDB
     */
    private boolean heroBannerReady = false;

    // Serviço TMDB para buscar capas
    private com.dalnero.fusion.utils.TMDBService tmdbService;
    // ID de rastreamento para ignorar respostas de itens que não são mais o destaque
    private String currentTmdbSearchId = null;
    // Tag para as requisições ao TMDB
    private final String tmdbRequestTag = "HomeFragment_" + System.currentTimeMillis();

    /**
     * Busca informações no TMDB pelo nome do filme/série para preencher informações faltantes nos detalhes
     */
    private void searchTMDBByNameForBanner(ContentItem item) {
        if (tmdbService == null || item == null || item.getTitle() == null) {
            return;
        }

        String cleanName = com.dalnero.fusion.utils.TMDBService.cleanNameForSearch(item.getTitle());
        if (cleanName.isEmpty()) {
            Log.w("HomeFragment", "Nome limpo está vazio, não é possível buscar no TMDB");
            return;
        }

        // Any type other than "movie", including null, is searched as TV.
        boolean isMovie = "movie".equals(item.getType());

        com.dalnero.fusion.utils.TMDBService.TMDBCallback callback = new com.dalnero.fusion.utils.TMDBService.TMDBCallback() {
            @Override
            public void onSuccess(ContentItem tmdbItem) {
                if (getActivity() == null) return;

                // The first search result only identifies the title. When it carries a TMDB ID, a
                // second details request is made to obtain the logo. Only that second result, or
                // the basic one on failure, is applied to the banner.
                getActivity().runOnUiThread(() -> {
                    // Se encontrou o ID do TMDB, buscar detalhes completos para obter o logo
                    if (tmdbItem.getTmdbId() > 0) {
                        com.dalnero.fusion.utils.TMDBService.TMDBCallback detailCallback = new com.dalnero.fusion.utils.TMDBService.TMDBCallback() {
                            @Override
                            public void onSuccess(ContentItem detailedItem) {
                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(() -> applyTmdbDataToBanner(detailedItem));
                                }
                            }

                            @Override
                            public void onError(String error) {
                                Log.w("HomeFragment", "Falha ao buscar detalhes completos: " + error);
                                // Tenta aplicar o item básico mesmo sem logo
                                applyTmdbDataToBanner(tmdbItem);
                            }
                        };

                        // Usa o método apropriado baseado no tipo
                        if (isMovie) {
                            tmdbService.getMovieDetails(tmdbItem.getTmdbId(), detailCallback, tmdbRequestTag);
                        } else {
                            tmdbService.getTVDetails(tmdbItem.getTmdbId(), detailCallback, tmdbRequestTag);
                        }
                    } else {
                        // Se não tem TMDB ID, tenta aplicar o que conseguiu
                        applyTmdbDataToBanner(tmdbItem);
                    }
                });
            }

            @Override
            public void onError(String error) {
                // A failed name search leaves the banner as it is. No retry and no removal happen
                // here.
                Log.w("HomeFragment", "TMDB não encontrou resultados para: " + cleanName);
            }
        };

        // Usa o método apropriado baseado no tipo
        if (isMovie) {
            tmdbService.searchMovie(cleanName, callback, tmdbRequestTag);
        } else {
            tmdbService.searchTV(cleanName, callback, tmdbRequestTag);
        }
    }

    /**
     * Aplica os dados do TMDB ao banner do currentDestaque
     * @param tmdbItem ContentItem retornado do TMDB com todos os dados
     */
    private void applyTmdbDataToBanner(ContentItem tmdbItem) {
        if (currentDestaque == null || tmdbItem == null) return;

        // Verifica se o ID de rastreamento ainda corresponde (evita sobrescrever banner correto)
        String currentItemId = currentDestaque != null ? currentDestaque.getId() : null;
        // The tracking-ID check is skipped when either side is null, so with no search ID recorded
        // any result is applied. The next check is the only one that compares against the item as
        // it is now.
        if (currentTmdbSearchId != null && currentItemId != null && !currentTmdbSearchId.equals(currentItemId)) {
            Log.d("HomeFragment", "🔄 Ignorando applyTmdbDataToBanner - ID de rastreamento diferente ("
                + currentTmdbSearchId + " vs " + currentItemId + ")");
            return;
        }

        // Atualiza backdrop (capa de fundo)
        String newBackdrop = tmdbItem.getBackdropUrl();
        // Only a real URL replaces the backdrop. Empty, "null" and "NULL" keep the current value,
        // so a TMDB result without a backdrop does not blank the banner.
        if (!TextUtils.isEmpty(newBackdrop) && !newBackdrop.equals("null") && !newBackdrop.equals("NULL")) {
            currentDestaque.setBackdropUrl(newBackdrop);
        }

        // Atualiza logo
        String newLogo = tmdbItem.getLogo();
        // An empty logo from TMDB is treated as no logo. The old logo is cleared and the logo view
        // hidden, so an earlier item's logo never stays on screen.
        if (!TextUtils.isEmpty(newLogo)) {
            currentDestaque.setLogo(newLogo);
        } else {
            // Invalida a logo
            currentDestaque.setLogo(null);
            if (ivTitleLogo != null) {
                ivTitleLogo.setVisibility(View.GONE);
                ivTitleLogo.setImageDrawable(null);
            }
        }

        // Aplica todos os outros dados também
        if (!TextUtils.isEmpty(tmdbItem.getPosterUrl())) {
            currentDestaque.setPosterUrl(tmdbItem.getPosterUrl());
        }
        if (!TextUtils.isEmpty(tmdbItem.getDescription())) {
            currentDestaque.setDescription(tmdbItem.getDescription());
        }
        if (!TextUtils.isEmpty(tmdbItem.getGenre())) {
            currentDestaque.setGenre(tmdbItem.getGenre());
        }
        if (!TextUtils.isEmpty(tmdbItem.getCast())) {
            currentDestaque.setCast(tmdbItem.getCast());
        }
        if (!TextUtils.isEmpty(tmdbItem.getDirectedBy())) {
            currentDestaque.setDirectedBy(tmdbItem.getDirectedBy());
        }
        if (tmdbItem.getDuration() > 0) {
            currentDestaque.setDuration(tmdbItem.getDuration());
        }
        if (!TextUtils.isEmpty(tmdbItem.getRating())) {
            currentDestaque.setRating(tmdbItem.getRating());
        }
        if (tmdbItem.getTmdbId() > 0) {
            currentDestaque.setTmdbId(tmdbItem.getTmdbId());
        }

        // Sem título artístico (logo) do TMDB não exibimos o banner
        if (!com.dalnero.fusion.utils.HomeStylizedTitleGate.canShowInHomeHero(currentDestaque)) {
            removeDestaqueWithoutStylizedTitle(currentDestaque);
            return;
        }

        // Atualiza o banner com todos os dados (logo, descrição, etc)
        updateDestaqueUI(currentDestaque);

        // Marca que o banner está pronto
        heroBannerReady = true;
    }

    /**
     * Verifica se o item tem backdrop ou poster (informações visuais necessárias)
     * @param item Item a ser verificado
     * @return true se tem backdrop ou poster válido
     */
    private boolean hasHeroVisuals(ContentItem item) {
        if (item == null) return false;

        String backdrop = item.getBackdropUrl();
        String poster = item.getPosterUrl();

        // The literal strings "null" and "NULL" count as missing. This catches values that came
        // through as text, which TextUtils.isEmpty does not reject.
        boolean hasBackdrop = !TextUtils.isEmpty(backdrop) && !backdrop.equals("null") && !backdrop.equals("NULL");
        boolean hasPoster = !TextUtils.isEmpty(poster) && !poster.equals("null") && !poster.equals("NULL");

        return hasBackdrop || hasPoster; // Precisa ter pelo menos backdrop OU poster
    }

    /**
     * Verifica se o item tem informações completas do TMDB para exibir no banner
     * Requer: backdrop ou poster, logo, descrição, cast, genre e duração
     * @param item Item a ser verificado
     * @return true se tem todas as informações necessárias
     */
    private boolean hasCompleteTmdbData(ContentItem item) {
        if (item == null) return false;

        return hasHeroVisuals(item) &&
               !TextUtils.isEmpty(item.getLogo()) &&
               !TextUtils.isEmpty(item.getDescription()) &&
               !TextUtils.isEmpty(item.getGenre()) &&
               !TextUtils.isEmpty(item.getCast()) &&
               item.getDuration() > 0;
    }

    /**
     * Encontra o primeiro item válido (com informações completas do TMDB) da lista
     */
    private ContentItem getFirstValidHighlight(List<ContentItem> items) {
        if (items == null) return null;

        // Order decides. The first complete item in list order wins, even if later items are also
        // complete. Returns null for an empty list.
        for (ContentItem item : items) {
            if (hasCompleteTmdbData(item)) {
                return item;
            }
        }

        return null; // Nenhum item válido encontrado
    }

    /**
     * Monta chave única para identificar um conteúdo
     * Se temos TMDB ID, usa tipo_id; senão, usa tipo_nome para evitar duplicatas
     */
    private String buildUniqueKey(ContentItem item) {
        if (item == null) return null;

        // Se o item tem TMDB ID válido, use como chave única
        if (item.getTmdbId() > 0) {
            return (item.getType() != null ? item.getType() : "content") + "_" + item.getTmdbId();
        }

        // Senão, use tipo_nome (para deduplicação básica por nome, caso não tenha ID)
        String cleanName = com.dalnero.fusion.utils.TMDBService.cleanNameForSearch(item.getTitle());
        // With no ID and no usable name, no key is produced. Callers get null rather than a key
        // that would match every nameless item.
        if (TextUtils.isEmpty(cleanName)) return null;

        // The name is lowercased so titles differing only in case share a key. A null type becomes
        // "content".
        return (item.getType() != null ? item.getType() : "content") + "_" + cleanName.toLowerCase();
    }

    private String formatDuration(int seconds) {
        // Uses integer division and drops leftover seconds. 3725 gives "1h 2m", 125 gives "2m",
        // and anything under 60 gives "0m".
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;

        if (hours > 0) {
            return hours + "h " + minutes + "m";
        } else {
            return minutes + "m";
        }
    }

    /**
     * Carrega informações adicionais do servidor (diretor, elenco, etc.) para o Destaque atual
     * Depois busca detalhes e logo no TMDB pelo nome do filme/série
     */
    private void loadDestaqueInfoFromServer(ContentItem item) {
        if (item == null || item.getId() == null || item.getId().isEmpty()) {
            return;
        }

        // Verifica se é filme ou série (apenas para esses tipos chamamos as APIs)
        if (!"movie".equals(item.getType()) && !"series".equals(item.getType())) {
            return;
        }

        // Busca o serviço XtreamCodes
        com.dalnero.fusion.utils.XtreamCodesService xtreamService =
                com.dalnero.fusion.utils.M3UManager.getInstance(getContext()).getXtreamService();

        if (xtreamService == null) {
            return;
        }

        // Para filmes: busca as informações do filme no servidor
        if ("movie".equals(item.getType())) {
            // Captura o ID do item que está sendo buscado para validar no callback
            final String requestedItemId = item.getId();

            xtreamService.getMovieInfo(item.getId(), new com.dalnero.fusion.utils.XtreamCodesService.MovieInfoCallback() {
                @Override
                public void onSuccess(JSONObject movieInfo) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            try {
                                // IMPORTANTE: Verifica se este callback ainda é relevante
                                // Se o currentTmdbSearchId mudou, ignora este callback
                                if (currentTmdbSearchId != null && requestedItemId != null &&
                                    !currentTmdbSearchId.equals(requestedItemId)) {
                                    Log.d("HomeFragment", "🔄 Ignorando callback do servidor - ID diferente (" +
                                          currentTmdbSearchId + " vs " + requestedItemId + ")");
                                    return;
                                }

                                // IMPORTANTE: Verifica se o currentDestaque ainda é o mesmo que estávamos buscando
                                // Isso garante que não estamos processando dados de um item antigo
                                if (currentDestaque == null || currentDestaque.getId() == null ||
                                    !currentDestaque.getId().equals(requestedItemId)) {
                                    Log.d("HomeFragment", "🔄 Ignorando callback do servidor - currentDestaque diferente (" +
                                          (currentDestaque != null ? currentDestaque.getId() : "null") +
                                          " vs " + requestedItemId + ")");
                                    return;
                                }

                                // Os dados do filme ficam no objeto "info"
                                JSONObject infoObject = movieInfo.optJSONObject("info");
                                if (infoObject == null) {
                                    Log.w("HomeFragment", "Objeto 'info' não encontrado no JSON");
                                    return;
                                }

                                // Extrai informações do servidor no objeto "info"
                                String finalDirector = infoObject.optString("director", "").trim();
                                // "actors" is read only when "cast" is empty, and "description"
                                // only when "plot" is empty. The primary key always wins when
                                // present.
                                String castRaw = infoObject.optString("cast", "").trim();
                                if (castRaw.isEmpty()) {
                                    castRaw = infoObject.optString("actors", "").trim();
                                }
                                final String cast = castRaw;
                                final String finalGenre = infoObject.optString("genre", "").trim();
                                String plotRaw = infoObject.optString("plot", "").trim();
                                if (plotRaw.isEmpty()) {
                                    plotRaw = infoObject.optString("description", "").trim();
                                }
                                final String plot = plotRaw;

                                // Duração: usa duration_secs ou, se zero, duration
                                final int duration = infoObject.optInt("duration_secs", 0);
                                // A duration_secs of 0, missing or unparsable, falls back to
                                // "duration". The value is passed on unchanged with no unit
                                // conversion.
                                final int finalDuration = duration == 0 ? infoObject.optInt("duration", 0) : duration;

                                // Tenta obter tmdb_id do servidor e converter de String para int
                                int serverTmdbIdTemp = 0;
                                if (infoObject.has("tmdb_id")) {
                                    Object tmdbIdObj = infoObject.opt("tmdb_id");
                                    // The server may send tmdb_id as a string or as a number. A
                                    // blank or non-numeric string leaves the ID at 0, meaning
                                    // unknown, and the name search is used later.
                                    if (tmdbIdObj instanceof String) {
                                        String tmdbIdStr = ((String) tmdbIdObj).trim();
                                        if (!tmdbIdStr.isEmpty()) {
                                            try {
                                                serverTmdbIdTemp = Integer.parseInt(tmdbIdStr);
                                            } catch (NumberFormatException e) {
                                                Log.w("HomeFragment", "Erro ao converter tmdb_id: " + tmdbIdStr);
                                            }
                                        }
                                    } else if (tmdbIdObj instanceof Number) {
                                        serverTmdbIdTemp = ((Number) tmdbIdObj).intValue();
                                    }
                                }
                                final int serverTmdbId = serverTmdbIdTemp;

                                // Atualiza o tmdbId do destaque se o servidor informou um
                                if (serverTmdbId > 0) {
                                    // Runs before the TMDB branch so the highlight keeps the
                                    // server's ID even if the TMDB request later fails.
                                    currentDestaque.setTmdbId(serverTmdbId);
                                }

                                // Atualiza o currentDestaque com os dados do servidor (apenas se não vazios)
                                if (!finalDirector.isEmpty()) {
                                    currentDestaque.setDirectedBy(finalDirector);
                                }
                                if (!cast.isEmpty()) {
                                    currentDestaque.setCast(cast);
                                }
                                if (!finalGenre.isEmpty()) {
                                    currentDestaque.setGenre(finalGenre);
                                }
                                if (!plot.isEmpty()) {
                                    currentDestaque.setDescription(plot);
                                }
                                if (finalDuration > 0) {
                                    currentDestaque.setDuration(finalDuration);
                                }

                                // Agora busca detalhes e logo no TMDB
                                if (tmdbService != null && currentDestaque.getTitle() != null) {
                                    // Usa o TMDB ID do servidor se disponível, senão o do destaque
                                    int tmdbIdToUse = serverTmdbId > 0 ? serverTmdbId : currentDestaque.getTmdbId();

                                    if (tmdbIdToUse > 0) {
                                        // Se já tem tmdbId, busca diretamente os detalhes completos no TMDB
                                        if ("movie".equals(currentDestaque.getType())) {
                                            tmdbService.getMovieDetails(tmdbIdToUse, new com.dalnero.fusion.utils.TMDBService.TMDBCallback() {
                                                @Override
                                                public void onSuccess(ContentItem tmdbItem) {
                                                    if (getActivity() != null) {
                                                        getActivity().runOnUiThread(() -> {
                                                            // Preenche informações faltantes com dados do servidor
                                                            fillEmptyFieldsFromTMDB(tmdbItem, finalDirector, cast, finalGenre, plot, finalDuration);
                                                        });
                                                    }
                                                }

                                                @Override
                                                public void onError(String error) {
                                                    // Se falhar, tenta pelo nome
                                                    searchTMDBByName(finalDirector, cast, finalGenre, plot, finalDuration);
                                                }
                                            });
                                        } else if ("series".equals(currentDestaque.getType())) {
                                            tmdbService.getTVDetails(tmdbIdToUse, new com.dalnero.fusion.utils.TMDBService.TMDBCallback() {
                                                @Override
                                                public void onSuccess(ContentItem tmdbItem) {
                                                    if (getActivity() != null) {
                                                        getActivity().runOnUiThread(() -> {
                                                            // Preenche informações faltantes com dados do servidor
                                                            fillEmptyFieldsFromTMDB(tmdbItem, finalDirector, cast, finalGenre, plot, finalDuration);
                                                        });
                                                    }
                                                }

                                                @Override
                                                public void onError(String error) {
                                                    // Se falhar, tenta pelo nome
                                                    searchTMDBByNameForSeries(finalDirector, cast, finalGenre, plot, finalDuration);
                                                }
                                            });
                                        }
                                    } else {
                                        // Se não tem tmdbId, busca no TMDB pelo nome para buscar detalhes e logo
                                        // Passa todas as informações do servidor para garantir que serão aplicadas
                                        searchTMDBByName(finalDirector, cast, finalGenre, plot, finalDuration);
                                    }
                                }

                            } catch (Exception e) {
                                Log.e("HomeFragment", "Erro ao processar informações do servidor", e);
                            }
                        });
                    }
                }

                @Override
                public void onError(String error) {
                    // A server failure still tries TMDB, but only if this item is still the
                    // highlight. The name search then gets empty strings and 0 because there is no
                    // server data to merge.
                    Log.w("HomeFragment", "Erro ao buscar informações do servidor para destaque: " + error);
                    // IMPORTANTE: Verifica se o currentDestaque ainda é o mesmo que estávamos buscando
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            // Verifica se o ID ainda corresponde antes de buscar no TMDB
                            if (currentTmdbSearchId != null && requestedItemId != null &&
                                !currentTmdbSearchId.equals(requestedItemId)) {
                                Log.d("HomeFragment", "🔄 Ignorando busca TMDB após erro do servidor - ID diferente (" +
                                          currentTmdbSearchId + " vs " + requestedItemId + ")");
                                return;
                            }

                            if (currentDestaque != null && currentDestaque.getId() != null &&
                                currentDestaque.getId().equals(requestedItemId)) {
                                // Se falhar ao buscar no servidor, tenta buscar direto no TMDB pelo nome
                                if (tmdbService != null && currentDestaque != null && currentDestaque.getTitle() != null) {
                                    String cleanName = com.dalnero.fusion.utils.TMDBService.cleanNameForSearch(currentDestaque.getTitle());
                                    // The cleaned name is checked here only to avoid starting a
                                    // search that could not match. The name itself is not passed
                                    // on.
                                    if (!cleanName.isEmpty()) {
                                        searchTMDBByName("", "", "", "", 0);
                                    }
                                }
                            } else {
                                Log.d("HomeFragment", "🔄 Ignorando busca TMDB após erro do servidor - currentDestaque diferente");
                            }
                        });
                    }
                }
            });
        }
        // Para séries: busca as informações da série no servidor
        else if ("series".equals(item.getType())) {
            // Captura o ID do item que está sendo buscado para validar no callback
            final String requestedItemId = item.getId();

            xtreamService.getSeriesInfo(item.getId(), new com.dalnero.fusion.utils.XtreamCodesService.SeriesInfoCallback() {
                @Override
                public void onSuccess(JSONObject seriesInfo) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            try {
                                // IMPORTANTE: Verifica se este callback ainda é relevante
                                // Se o currentTmdbSearchId mudou, ignora este callback
                                if (currentTmdbSearchId != null && requestedItemId != null &&
                                    !currentTmdbSearchId.equals(requestedItemId)) {
                                    Log.d("HomeFragment", "🔄 Ignorando callback do servidor série - ID diferente (" +
                                          currentTmdbSearchId + " vs " + requestedItemId + ")");
                                    return;
                                }

                                // IMPORTANTE: Verifica se o currentDestaque ainda é o mesmo que estávamos buscando
                                // Isso garante que não estamos processando dados de um item antigo
                                if (currentDestaque == null || currentDestaque.getId() == null ||
                                    !currentDestaque.getId().equals(requestedItemId)) {
                                    Log.d("HomeFragment", "🔄 Ignorando callback do servidor série - currentDestaque diferente (" +
                                          (currentDestaque != null ? currentDestaque.getId() : "null") +
                                          " vs " + requestedItemId + ")");
                                    return;
                                }

                                // Extrai informações do servidor
                                JSONObject infoObject = seriesInfo.optJSONObject("info");
                                // Series data may arrive with or without an "info" wrapper. The
                                // root object is read as a fallback, so absent keys become "" and
                                // 0.
                                if (infoObject == null) {
                                    // Se não tem objeto "info", tenta usar o objeto raiz
                                    infoObject = seriesInfo;
                                }

                                // Extrai informações do servidor (apenas se não vazios)
                                String directedByFromServer = infoObject.optString("director", "").trim();
                                final String finalDirector = directedByFromServer;

                                String castFromServer = infoObject.optString("cast", "").trim();
                                if (castFromServer.isEmpty()) {
                                    castFromServer = infoObject.optString("actors", "").trim();
                                }
                                final String cast = castFromServer;

                                String genreFromServer = infoObject.optString("genre", "").trim();
                                final String finalGenre = genreFromServer;

                                String plotFromServer = infoObject.optString("plot", "").trim();
                                if (plotFromServer.isEmpty()) {
                                    plotFromServer = infoObject.optString("description", "").trim();
                                }
                                final String plot = plotFromServer;

                                // Duração: usa duration_secs ou, se zero, duration
                                int duration = infoObject.optInt("duration_secs", 0);
                                final int finalDuration = duration == 0 ? infoObject.optInt("duration", 0) : duration;

                                // Tenta obter tmdb_id do servidor e converter de String para int
                                int serverTmdbIdTemp = 0;
                                if (infoObject.has("tmdb_id")) {
                                    Object tmdbIdObj = infoObject.opt("tmdb_id");
                                    if (tmdbIdObj instanceof String) {
                                        String tmdbIdStr = ((String) tmdbIdObj).trim();
                                        if (!tmdbIdStr.isEmpty()) {
                                            try {
                                                serverTmdbIdTemp = Integer.parseInt(tmdbIdStr);
                                            } catch (NumberFormatException e) {
                                                Log.w("HomeFragment", "Erro ao converter tmdb_id: " + tmdbIdStr);
                                            }
                                        }
                                    } else if (tmdbIdObj instanceof Number) {
                                        serverTmdbIdTemp = ((Number) tmdbIdObj).intValue();
                                    }
                                }
                                final int serverTmdbId = serverTmdbIdTemp;

                                // Atualiza o tmdbId do destaque se o servidor informou um
                                if (serverTmdbId > 0) {
                                    currentDestaque.setTmdbId(serverTmdbId);
                                }

                                // Atualiza o currentDestaque com os dados do servidor (apenas se não vazios)
                                if (!finalDirector.isEmpty()) {
                                    currentDestaque.setDirectedBy(finalDirector);
                                }
                                if (!cast.isEmpty()) {
                                    currentDestaque.setCast(cast);
                                }
                                if (!finalGenre.isEmpty()) {
                                    currentDestaque.setGenre(finalGenre);
                                }
                                if (!plot.isEmpty()) {
                                    currentDestaque.setDescription(plot);
                                }
                                if (finalDuration > 0) {
                                    currentDestaque.setDuration(finalDuration);
                                }

                                // Agora busca detalhes e logo no TMDB
                                if (tmdbService != null && currentDestaque.getTitle() != null) {
                                    // Usa o TMDB ID do servidor se disponível, senão o do destaque
                                    int tmdbIdToUse = serverTmdbId > 0 ? serverTmdbId : currentDestaque.getTmdbId();

                                    // Series always use the TV details endpoint, whatever the type
                                    // string is.
                                    if (tmdbIdToUse > 0) {
                                        // Se já tem tmdbId, busca diretamente os detalhes completos no TMDB
                                        tmdbService.getTVDetails(tmdbIdToUse, new com.dalnero.fusion.utils.TMDBService.TMDBCallback() {
                                            @Override
                                            public void onSuccess(ContentItem tmdbItem) {
                                                if (getActivity() != null) {
                                                    getActivity().runOnUiThread(() -> {
                                                        // Preenche informações faltantes com dados do servidor
                                                        fillEmptyFieldsFromTMDB(tmdbItem, finalDirector, cast, finalGenre, plot, finalDuration);
                                                    });
                                                }
                                            }

                                            @Override
                                            public void onError(String error) {
                                                // Se falhar, tenta pelo nome
                                                searchTMDBByNameForSeries(finalDirector, cast, finalGenre, plot, finalDuration);
                                            }
                                        });
                                    } else {
                                        // Se não tem tmdbId, busca no TMDB pelo nome para buscar detalhes e logo
                                        // Passa todas as informações do servidor para garantir que serão aplicadas
                                        searchTMDBByNameForSeries(finalDirector, cast, finalGenre, plot, finalDuration);
                                    }
                                }

                            } catch (Exception e) {
                                Log.e("HomeFragment", "Erro ao processar informações da série do servidor", e);
                            }
                        });
                    }
                }

                @Override
                public void onError(String error) {
                    Log.w("HomeFragment", "Erro ao buscar informações da série do servidor: " + error);
                    // IMPORTANTE: Verifica se o currentDestaque ainda é o mesmo que estávamos buscando
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            // Verifica se o ID ainda corresponde antes de buscar no TMDB
                            if (currentTmdbSearchId != null && requestedItemId != null &&
                                !currentTmdbSearchId.equals(requestedItemId)) {
                                Log.d("HomeFragment", "🔄 Ignorando busca TMDB série após erro do servidor - ID diferente (" +
                                          currentTmdbSearchId + " vs " + requestedItemId + ")");
                                return;
                            }

                            if (currentDestaque != null && currentDestaque.getId() != null &&
                                currentDestaque.getId().equals(requestedItemId)) {
                                // Se falhar ao buscar no servidor, tenta buscar direto no TMDB pelo nome
                                if (tmdbService != null && currentDestaque != null && currentDestaque.getTitle() != null) {
                                    String cleanName = com.dalnero.fusion.utils.TMDBService.cleanNameForSearch(currentDestaque.getTitle());
                                    if (!cleanName.isEmpty()) {
                                        searchTMDBByNameForSeries("", "", "", "", 0);
                                    }
                                }
                            } else {
                                Log.d("HomeFragment", "🔄 Ignorando busca TMDB série após erro do servidor - currentDestaque diferente");
                            }
                        });
                    }
                }
            });
        }
    }

}
