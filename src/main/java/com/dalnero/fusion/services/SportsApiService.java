/*
 * Loads championships and games from a remote sports endpoint and turns the JSON into the app's
 * Campeonato and Jogo models. getCampeonatos and getJogos each run on a background thread. Each
 * first returns the shared cache when it is non-empty. Otherwise it fetches the same endpoint
 * through makeRequest, parses it with Gson into the nested Api* classes, and stores the result.
 * Any exception falls back to the cache and then to built-in sample data, so the returned futures
 * complete with a list instead of failing. One instance is shared through getInstance.
 */
package com.dalnero.fusion.services;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dalnero.fusion.models.Campeonato;
import com.dalnero.fusion.models.Canal;
import com.dalnero.fusion.models.Jogo;
import com.dalnero.fusion.models.Placar;
import com.dalnero.fusion.models.Time;
import com.dalnero.fusion.sports.SportsConfig;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Serviço de integração com a API de esportes
 */
public class SportsApiService {
    private static final String TAG = "SportsApiService";

    /**
     * Set lazily, exactly once, by getInstance under the class lock, and reused for the lifetime
     * of the process.
     */
    private static SportsApiService instance;
    /**
     * Used only by getHighQualityImageUrl to build image paths, never for data requests.
     */
    private static final String BASE_URL = SportsConfig.SPORTS_API_BASE_URL;
	/**
	 * The single URL fetched by both getCampeonatos and getJogos; both read the same response
	 * shape, each from its own request.
	 */
	private static final String API_ENDPOINT = SportsConfig.SPORTS_API_URL;

    /**
     * Always an application context, because getInstance passes getApplicationContext(), so the
     * long-lived singleton does not hold an Activity.
     */
    private final Context context;
    private final OkHttpClient httpClient;
    private final Gson gson;
    /**
     * Shared by both loaders: read before any network call, written after each successful build,
     * and read again inside the error handlers.
     */
    private final SportsApiCache cache;

    // Timeouts de conexão, leitura e escrita
    private static final int TIMEOUT_SECONDS = 30;

    /**
     * Synchronized so that concurrent first calls cannot create two instances; later calls ignore
     * the context argument and return the existing one.
     */
    public static synchronized SportsApiService getInstance(Context context) {
        if (instance == null) {
            instance = new SportsApiService(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Private so that getInstance is the only way to get an instance; the cache, Gson and client
     * are built once here and shared by every call.
     */
    private SportsApiService(Context context) {
        this.context = context;
        this.cache = new SportsApiCache(context);
        this.gson = createGson();
        this.httpClient = createHttpClient();
    }

    /**
     * The pattern applies only to java.util.Date fields during Gson conversion; the Api* classes
     * below hold dates as plain strings and are unaffected.
     */
    private Gson createGson() {
        return new GsonBuilder()
            .setDateFormat("yyyy-MM-dd HH:mm:ss")
            .create();
    }

    /**
     * Each of the three limits is 30 seconds, so a stalled server makes makeRequest throw after
     * that long on the connect, read or write phase, and the caller's fallback then takes over.
     */
    private OkHttpClient createHttpClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
            .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS);

        // Interceptor que adiciona cabeçalhos padrão a todas as requisições
        builder.addInterceptor(chain -> chain.proceed(
            chain.request().newBuilder()
                .header("User-Agent", "JACK PLAY TV Android TV")
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .build()
        ));

        // The interceptor uses header(), which replaces any same-named header. The fixed values
        // therefore apply to every request this client sends, including image preloads.
        return builder.build();
    }

    /**
     * Busca lista de campeonatos disponíveis
     */
    public CompletableFuture<List<Campeonato>> getCampeonatos() {
        // Runs on the common ForkJoin pool; a non-empty cache short-circuits the network entirely,
        // so stale data is returned until the cache itself reports nothing.
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Tenta buscar do cache primeiro
                List<Campeonato> cached = cache.getCampeonatos();
                if (cached != null && !cached.isEmpty()) {
                    return cached;
                }

                // Busca da API
                String response = makeRequest(API_ENDPOINT);
                // Gson returns null for an empty body, and a missing "success" key stays false, so
                // either case skips the loop and ends in sample data.
                ApiResponse apiResponse = gson.fromJson(response, ApiResponse.class);

                List<Campeonato> campeonatos = new ArrayList<>();
                if (apiResponse != null && apiResponse.success && apiResponse.data != null) {
                    // IDs are positions in the data array starting at "1"; getJogos numbers
                    // championships the same way, which is what links a Jogo's campeonatoId to
                    // these ids.
                    int id = 1;
                    for (ApiCampeonato campeonato : apiResponse.data) {
                        // The game count comes from the size of the games array (0 when absent);
                        // colour and active flag are fixed for every parsed championship.
                        Campeonato c = new Campeonato(
                            String.valueOf(id++),
                            campeonato.name,
                            campeonato.image,
                            "#009639", // cor padrão
                            (campeonato.games != null ? campeonato.games.size() : 0),
                            true // ativo
                        );
                        // Blank or whitespace-only sport strings are ignored, leaving the model's
                        // default in place.
                        if (campeonato.esporte != null && !campeonato.esporte.trim().isEmpty()) {
                            c.setEsporte(campeonato.esporte.trim());
                        }
                        if (campeonato.prioridade != null) {
                            c.setPrioridade(campeonato.prioridade);
                        }
                        campeonatos.add(c);
                    }
                }

                // Adiciona dados de teste se nenhum campeonato for encontrado
                if (campeonatos.isEmpty()) {
                    // Sample data replaces an empty result and is then written to the cache like
                    // real data, so later calls return it from the cache until that is cleared.
                    campeonatos = getMockCampeonatos();
                }

                // Salva no cache
                cache.saveCampeonatos(campeonatos);

                return campeonatos;

            } catch (Exception e) {
                // Catches parse and network errors alike; the cache is re-read here because the
                // first read happened before the failure.
                Log.e(TAG, "Erro ao carregar campeonatos: " + e.getMessage());
                // Retorna cache ou dados mockados em caso de erro
                List<Campeonato> cached = cache.getCampeonatos();
                if (cached != null && !cached.isEmpty()) {
                    return cached;
                }
                return getMockCampeonatos();
            }
        });
    }

    /**
     * Busca todos os jogos disponíveis
     */
    public CompletableFuture<List<Jogo>> getJogos() {
        // Follows the same cache, fetch, parse, sample-data and cache-write path as
        // getCampeonatos, but flattens every championship's games into one list.
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Tenta buscar do cache primeiro
                List<Jogo> cached = cache.getJogos();
                if (cached != null && !cached.isEmpty()) {
                    return cached;
                }

                // Busca da API
                String response = makeRequest(API_ENDPOINT);
                ApiResponse apiResponse = gson.fromJson(response, ApiResponse.class);

                List<Jogo> jogos = new ArrayList<>();
                if (apiResponse != null && apiResponse.success && apiResponse.data != null) {
                    int campId = 1;
                    for (ApiCampeonato campeonato : apiResponse.data) {
                        // The counter advances before the null-games check, so a championship
                        // without games still consumes its id and later ids stay aligned with
                        // getCampeonatos.
                        String campIdStr = String.valueOf(campId++);
                        if (campeonato.games == null) continue;

                        for (ApiJogo apiJogo : campeonato.games) {
                            // Times
                            String img1 = (apiJogo.img_time1 != null) ? apiJogo.img_time1 : "";
                            String img2 = (apiJogo.img_time2 != null) ? apiJogo.img_time2 : "";

                            // Team ids reuse the current list size, so the first game gets
                            // t1_0/t2_0. The short code is up to three upper-cased letters, for
                            // example "abcd" to "ABC" and "ab" to "AB". A null team name throws
                            // here and aborts the whole parse into the outer catch.
                            Time time1 = new Time(
                                "t1_" + jogos.size(),
                                apiJogo.time1,
                                apiJogo.time1.substring(0, Math.min(3, apiJogo.time1.length())).toUpperCase(),
                                img1,
                                "#FF0000"
                            );

                            Time time2 = new Time(
                                "t2_" + jogos.size(),
                                apiJogo.time2,
                                apiJogo.time2.substring(0, Math.min(3, apiJogo.time2.length())).toUpperCase(),
                                img2,
                                "#0000FF"
                            );

                            // Data/hora
                            String dataHora;
                            try {
                                // A null date counts as "hoje". The value is lower-cased before
                                // matching, so "Hoje" and "AMANHA" are recognised too.
                                String dataJogo = (apiJogo.data_jogo != null) ? apiJogo.data_jogo.trim().toLowerCase() : "hoje";
                                Calendar cal = Calendar.getInstance();

                                if (dataJogo.equals("hoje")) {
                                    // já está hoje
                                } else if (dataJogo.equals("amanha") || dataJogo.equals("amanh\u00e3")) {
                                    cal.add(Calendar.DATE, 1);
                                } else {
                                    try {
                                        SimpleDateFormat sdfInput = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                                        // Any other text is read as dd/MM/yyyy; unparseable text
                                        // leaves the calendar on today, so the game is still given
                                        // a date.
                                        cal.setTime(sdfInput.parse(dataJogo));
                                    } catch (ParseException ex) {
                                        // mantém hoje
                                    }
                                }

                                SimpleDateFormat sdfOutput = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                                // Only the date part of the calendar is kept, so the time-of-day
                                // that setTime or getInstance leaves in it does not matter.
                                String dataFormatada = sdfOutput.format(cal.getTime());
                                String horario = (apiJogo.horario != null ? apiJogo.horario.trim() : "00:00");
                                // Removing all whitespace lets spaced input such as "20 30" be
                                // treated as "2030". The four-digit rule below then turns it into
                                // "20:30".
                                horario = horario.replaceAll("\\s+", "");
                                // Formato compacto "HHmm" vira "HH:mm"
                                if (horario.length() == 4 && !horario.contains(":")) {
                                    horario = horario.substring(0, 2) + ":" + horario.substring(2);
                                }
                                // A bare hour gains minutes, for example "20" becomes "20:00"; a
                                // three-digit value such as "930" has no colon and becomes
                                // "930:00".
                                if (!horario.contains(":")) horario = horario + ":00";
                                dataHora = dataFormatada + " " + horario;
                            } catch (Exception e) {
                                // Fallback when building the string throws: the game is stamped
                                // with the current date and time instead.
                                SimpleDateFormat sdfDateTime = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
                                String agora = sdfDateTime.format(new Date());
                                dataHora = agora;
                            }

                            // Status
                            Jogo.Status status;
                            try {
                                // The status is derived by comparing the kickoff with the current
                                // time; AGENDADO is the default every unmatched path keeps.
                                status = Jogo.Status.AGENDADO;

                                if (dataHora == null || dataHora.trim().isEmpty()) {
                                    status = Jogo.Status.AGENDADO;
                                } else {
                                    // Collapses repeated spaces and strips spaces around colons,
                                    // so "20 : 30" becomes "20:30" before the strict pattern
                                    // check.
                                    String dataHoraLimpa = dataHora.trim().replaceAll("\\s+", " ").replaceAll("\\s*:\\s*", ":");

                                    if (!dataHoraLimpa.matches("\\d{2}/\\d{2}/\\d{4}\\s+\\d{1,2}:\\d{2}")) {
                                        // Rewrites a date glued to an hour by a colon into "date
                                        // HH:00"; text that still does not fit makes parse throw
                                        // into the catch below.
                                        dataHoraLimpa = dataHoraLimpa.replaceAll("(\\d{2}/\\d{2}/\\d{4})\\s*:\\s*(\\d{1,2})", "$1 $2:00");
                                    }

                                    SimpleDateFormat sdfDateTime = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
                                    Date dataJogo = sdfDateTime.parse(dataHoraLimpa);
                                    Date agora = new Date();

                                    // Positive means the kickoff is in the past. Long division
                                    // truncates toward zero, so a kickoff 30 seconds ahead gives 0
                                    // and counts as started.
                                    long diffMinutos = (agora.getTime() - dataJogo.getTime()) / (1000 * 60);

                                    // More than three hours after kickoff counts as finished: 181
                                    // minutes gives FINALIZADO, while 180 still falls in the
                                    // window below.
                                    if (diffMinutos > 180) {
                                        status = Jogo.Status.FINALIZADO;
                                    } else if (diffMinutos >= -15 && diffMinutos <= 180) {
                                        // The window runs from 15 minutes before kickoff to 180
                                        // after; scores are checked here only to decide whether a
                                        // not-yet-started game is shown as live.
                                        boolean pontuacaoValida = true;
                                        String placar1 = (apiJogo.placar_time1 != null) ? apiJogo.placar_time1.trim() : "";
                                        String placar2 = (apiJogo.placar_time2 != null) ? apiJogo.placar_time2.trim() : "";

                                        if (!placar1.isEmpty() && !placar2.isEmpty()) {
                                            try {
                                                int s1 = Integer.parseInt(placar1);
                                                int s2 = Integer.parseInt(placar2);
                                                // A score above 59 on either side marks the score as
                                                // not valid. A non-numeric score leaves the flag
                                                // true.
                                                if (s1 > 59 || s2 > 59) pontuacaoValida = false;
                                            } catch (NumberFormatException ignored) {}
                                        }

                                        // Started games (diff 0 or more) are live; so is a game up
                                        // to 15 minutes early whose score failed the check. For
                                        // example, diff -10 with scores 1 and 2 stays AGENDADO.
                                        if (!pontuacaoValida || diffMinutos >= 0) {
                                            status = Jogo.Status.AO_VIVO;
                                        } else {
                                            status = Jogo.Status.AGENDADO;
                                        }
                                    } else {
                                        status = Jogo.Status.AGENDADO;
                                    }
                                }
                            } catch (Exception ex) {
                                // Reached when the timestamp cannot be parsed; every branch of
                                // this fallback, including the date-only parse, yields AGENDADO.
                                if (dataHora == null || dataHora.trim().isEmpty()) {
                                    status = Jogo.Status.AGENDADO;
                                } else {
                                    try {
                                        SimpleDateFormat sdfDate = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                                        String dataJogoApenas = dataHora.trim();
                                        Date dataJogo = sdfDate.parse(dataJogoApenas);
                                        Date hoje = new Date();

                                        if (dataJogo.before(hoje) || dataJogo.equals(hoje)) {
                                            status = Jogo.Status.AGENDADO;
                                        } else {
                                            status = Jogo.Status.AGENDADO;
                                        }
                                    } catch (Exception ex2) {
                                        status = Jogo.Status.AGENDADO;
                                    }
                                }
                            }

                            // Cria jogo
                            Jogo jogo = new Jogo("j_" + jogos.size(), campIdStr, time1, time2, dataHora, status);

                            // Placar
                            String placar1Str = (apiJogo.placar_time1 != null) ? apiJogo.placar_time1.trim() : "";
                            // These are the same score fields read during status detection; they
                            // are trimmed again here for the Placar.
                            String placar2Str = (apiJogo.placar_time2 != null) ? apiJogo.placar_time2.trim() : "";

                            // Both scores must be present. A non-numeric value leaves the game
                            // without a Placar, while one missing side gives 0 to 0.
                            if (!placar1Str.isEmpty() && !placar2Str.isEmpty()) {
                                try {
                                    int placar1 = Integer.parseInt(placar1Str);
                                    int placar2 = Integer.parseInt(placar2Str);
                                    // Negative scores are clamped, so "-1" and "2" become 0 to 2.
                                    if (placar1 < 0) placar1 = 0;
                                    if (placar2 < 0) placar2 = 0;
                                    jogo.setPlacar(new Placar(placar1, placar2));
                                } catch (NumberFormatException ignored) {}
                            } else {
                                jogo.setPlacar(new Placar(0, 0));
                            }

                            // CANAIS (suporte canais_com_logo + fallback canal/img_canal)
                            if (apiJogo.canais_com_logo != null && !apiJogo.canais_com_logo.isEmpty()) {
                                // The structured channel list wins over the comma-separated field;
                                // entries with blank names are skipped.
                                for (CanalComLogo canalComLogo : apiJogo.canais_com_logo) {
                                    if (canalComLogo.nome != null && !canalComLogo.nome.trim().isEmpty()) {
                                        String logoUrl = "";
                                        // Each entry uses its own logo URL, falling back to the
                                        // game-level img_canal and then to an empty string.
                                        if (canalComLogo.logo_url != null && !canalComLogo.logo_url.trim().isEmpty()) {
                                            logoUrl = canalComLogo.logo_url.trim();
                                        } else if (apiJogo.img_canal != null) {
                                            logoUrl = apiJogo.img_canal.trim();
                                        }
                                        jogo.adicionarCanalComLogo(canalComLogo.nome.trim(), logoUrl);
                                    }
                                }
                            } else if (apiJogo.canal != null && !apiJogo.canal.trim().isEmpty()) {
                                // Legacy form: "A, B" yields channels "A" and "B", both sharing
                                // the single img_canal logo.
                                String[] canaisArray = apiJogo.canal.split(",");
                                String logoUrl = (apiJogo.img_canal != null) ? apiJogo.img_canal.trim() : "";
                                for (String canalNome : canaisArray) {
                                    canalNome = canalNome.trim();
                                    if (!canalNome.isEmpty()) {
                                        jogo.adicionarCanalComLogo(canalNome, logoUrl);
                                    }
                                }
                            }

                            // Guarantees at least one channel per game by adding a placeholder
                            // name with an empty logo.
                            if (!jogo.temCanais()) {
                                jogo.adicionarCanalComLogo("Canal n\u00e3o informado", "");
                            }

                            // Campos extras da API
                            if (apiJogo.data_filtro != null && !apiJogo.data_filtro.trim().isEmpty()) {
                                jogo.setDataFiltro(apiJogo.data_filtro.trim());
                            }
                            if (apiJogo.status_original != null && !apiJogo.status_original.trim().isEmpty()) {
                                jogo.setStatusOriginal(apiJogo.status_original.trim());
                            }
                            // The game's own sport overrides the championship's; when both are
                            // blank the setter is not called.
                            if ((apiJogo.esporte != null && !apiJogo.esporte.trim().isEmpty())
                                    || (campeonato.esporte != null && !campeonato.esporte.trim().isEmpty())) {
                                String esporteFinal = (apiJogo.esporte != null && !apiJogo.esporte.trim().isEmpty())
                                    ? apiJogo.esporte.trim()
                                    : campeonato.esporte.trim();
                                jogo.setEsporte(esporteFinal);
                            }

                            jogos.add(jogo);
                        }
                    }
                }

                // As for championships, sample games replace an empty result and are cached.
                if (jogos.isEmpty()) {
                    jogos = getMockJogos();
                }

                cache.saveJogos(jogos);
                return jogos;
            } catch (Exception e) {
                // Any exception from a single malformed game lands here, so one bad entry discards
                // the whole parsed list in favour of the cache or sample data.
                Log.e(TAG, "Erro ao carregar jogos: " + e.getMessage());
                List<Jogo> cached = cache.getJogos();
                if (cached != null && !cached.isEmpty()) {
                    return cached;
                }
                return getMockJogos();
            }
        });
    }

    /**
     * Expiry runs synchronously on the caller's thread before the async load. A failure there is
     * swallowed, and the load may then still return cached games.
     */
    public CompletableFuture<List<Jogo>> getJogosFreshNoCache() {
        try { cache.expireJogos(); } catch (Exception ignored) {}
        return getJogos();
    }

    /**
     * Busca jogos de um campeonato específico
     */
    public CompletableFuture<List<Jogo>> getJogosByCampeonato(String campeonatoId) {
        // Filters the full list after it loads. Matching uses the position-based ids, so "2"
        // selects games of the second championship in the response. A null id makes the future
        // complete exceptionally.
        return getJogos().thenApply(jogos -> {
            List<Jogo> filtrados = new ArrayList<>();
            for (Jogo jogo : jogos) {
                if (campeonatoId.equals(jogo.getCampeonatoId())) {
                    filtrados.add(jogo);
                }
            }
            return filtrados;
        });
    }

    /**
     * Canais para transmissão de um jogo; sempre retorna lista vazia
     */
    public CompletableFuture<List<Canal>> getCanaisForJogo(String jogoId) {
        return CompletableFuture.supplyAsync(() -> {
            return new ArrayList<>();
        });
    }

    /**
     * Monta a URL da imagem em alta qualidade
     */
    public String getHighQualityImageUrl(String imageId, int width, int height) {
        // Null or empty ids give an empty string. Any value starting with "http" is returned
        // unchanged. Otherwise, for example, "abc" at 300x200 becomes BASE_URL +
        // "/images/abc?w=300&h=200&q=85".
        if (imageId == null || imageId.isEmpty()) {
            return "";
        }

        // Se já é uma URL completa, retorna como está
        if (imageId.startsWith("http")) {
            return imageId;
        }

        // Constrói URL da imagem em alta qualidade
        return BASE_URL + "/images/" + imageId + "?w=" + width + "&h=" + height + "&q=85";
    }

    /**
     * Precarrega imagens em background
     */
    public void preloadImages(List<String> imageUrls) {
        // Each URL is fetched in full and its body discarded, one after another; a failing URL is
        // skipped and the rest continue.
        CompletableFuture.runAsync(() -> {
            for (String url : imageUrls) {
                try {
                    makeRequest(url);
                } catch (Exception ignored) {
                    // Ignora erros de preload
                }
            }
        });
    }

    /**
     * Limpa cache da API
     */
    public void clearCache() {
        cache.clearAll();
    }

    /**
     * Força atualização da API
     */
    public void updateCache() {
        // The returned futures are not awaited, so when this method returns the cache is empty and
        // the two loads run in the background, each making its own request.
        cache.clearAll();
        getCampeonatos(); // Pre-carrega
        getJogos(); // Pre-carrega
    }

    /**
     * Verifica se há dados no cache
     */
    public boolean isCacheValid() {
        // Delegates entirely to the cache; the rule for validity lives there.
        return cache.isValid();
    }

    /**
     * Faz requisição HTTP
     */
    private String makeRequest(String url) throws IOException {
        Request request = new Request.Builder()
            .url(url)
            .build();

        // Try-with-resources closes the response on every path. A non-2xx status becomes an
        // IOException that callers treat like any network failure.
        try (Response response = httpClient.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("Request failed: " + response.code());
            }
            // Reads the whole body into memory as a string.
            return response.body().string();
        }
    }

    /**
     * Dados mockados para quando a API não responde
     */
    private List<Campeonato> getMockCampeonatos() {
        List<Campeonato> mockCampeonatos = new ArrayList<>();
        mockCampeonatos.add(new Campeonato(
            "1",
            "Brasileir\u00e3o S\u00e9rie A",
            "https://logoeps.com/wp-content/uploads/2013/03/brasileirao-vector-logo.png",
            "#009639",
            20,
            true
        ));
        mockCampeonatos.add(new Campeonato(
            "2",
            "Copa Libertadores",
            "https://logoeps.com/wp-content/uploads/2014/09/conmebol-libertadores-vector-logo.png",
            "#FF6B00",
            8,
            true
        ));
        mockCampeonatos.add(new Campeonato(
            "3",
            "Champions League",
            "https://logoeps.com/wp-content/uploads/2013/03/uefa-champions-league-vector-logo.png",
            "#003399",
            16,
            true
        ));
        mockCampeonatos.add(new Campeonato(
            "4",
            "Copa do Brasil",
            "https://logoeps.com/wp-content/uploads/2014/09/copa-do-brasil-vector-logo.png",
            "#FFD700",
            12,
            true
        ));
        return mockCampeonatos;
    }

    /**
     * Sample games carry fixed status values and scores rather than ones computed from the clock;
     * teams are reused across games.
     */
    private List<Jogo> getMockJogos() {
        List<Jogo> mockJogos = new ArrayList<>();

        // Times mock
        Time time1_1 = new Time("1", "Flamengo", "FLA", "https://logoeps.com/wp-content/uploads/2013/03/flamengo-vector-logo.png", "#FF0000");
        Time time1_2 = new Time("2", "Palmeiras", "PAL", "https://logoeps.com/wp-content/uploads/2013/03/palmeiras-vector-logo.png", "#00FF00");
        Time time2_1 = new Time("3", "Corinthians", "COR", "https://logoeps.com/wp-content/uploads/2013/03/corinthians-vector-logo.png", "#000000");
        Time time2_2 = new Time("4", "Santos", "SAN", "https://logoeps.com/wp-content/uploads/2013/03/santos-vector-logo.png", "#FFFFFF");

        // Jogo 1 - Ao vivo
        Jogo jogo1 = new Jogo("1", "1", time1_1, time1_2, "2024-12-09 20:00:00", Jogo.Status.AO_VIVO);
        jogo1.setPlacar(new Placar(2, 1));
        jogo1.setDestaque(true);
        jogo1.adicionarCanal("SporTV");
        jogo1.adicionarCanal("Globo");
        mockJogos.add(jogo1);

        // Jogo 2 - Finalizado
        Jogo jogo2 = new Jogo("2", "1", time2_1, time2_2, "2024-12-09 18:00:00", Jogo.Status.FINALIZADO);
        jogo2.setPlacar(new Placar(1, 0));
        jogo2.adicionarCanal("SporTV 2");
        jogo2.adicionarCanal("Premiere");
        mockJogos.add(jogo2);


        // Jogo 3 - Agendado
        Jogo jogo3 = new Jogo("3", "2", time1_1, time2_1, "2024-12-10 21:30:00", Jogo.Status.AGENDADO);
        jogo3.adicionarCanal("SporTV");
        jogo3.adicionarCanal("ESPN");
        mockJogos.add(jogo3);

        return mockJogos;
    }

    /**
     * Utilitário: normaliza nomes de times (remove acentos e sufixos FC/EC etc.)
     */
    private static String normalizarNomeTime(String nome) {
        // Null or blank input gives an empty string.
        if (nome == null || nome.trim().isEmpty()) return "";
        // Lower-casing happens first, so only lower-case accented letters need mapping to their
        // plain forms.
        String limpo = nome.trim().toLowerCase()
                .replace("\u00e1", "a").replace("\u00e0", "a").replace("\u00e2", "a").replace("\u00e3", "a")
                .replace("\u00e9", "e").replace("\u00e8", "e").replace("\u00ea", "e")
                .replace("\u00ed", "i").replace("\u00ec", "i").replace("\u00ee", "i")
                .replace("\u00f3", "o").replace("\u00f2", "o").replace("\u00f4", "o").replace("\u00f5", "o")
                .replace("\u00fa", "u").replace("\u00f9", "u").replace("\u00fb", "u")
                .replace("\u00e7", "c");
        // Removes whole-word suffixes only, so for example "sao paulo fc" becomes "sao paulo "
        // while a name merely containing those letters is untouched.
        limpo = limpo.replaceAll("\\b(fc|ec|sc|ac|cf|club|clube|esporte|sport|football|soccer)\\b", "");
        // Drops spaces, punctuation and any letters still outside a-z, so "sao paulo " ends as
        // "saopaulo"; the final trim has nothing left to remove.
        limpo = limpo.replaceAll("[^a-z0-9]", "");
        return limpo.trim();
    }

    /**
     * Classes para parsing da API
     */
    public static final class ApiResponse {
        /**
         * Gson fills these by exact field name; a missing "success" stays false and makes both
         * loaders ignore "data".
         */
        public boolean success;
        public String message;
        public String timestamp;
        public boolean cached;
        public List<ApiCampeonato> data;
    }

    public static final class ApiCampeonato {
        public String name;
        public String image;
        public String esporte;
        /**
         * Boxed so that an absent value stays null and leaves the model's own priority untouched.
         */
        public Integer prioridade;
        public List<ApiJogo> games;
    }

    /* =========================
       JOGO (SUPORTA canais_com_logo)
       ========================= */
    public static final class ApiJogo {
        /**
         * Field names keep the JSON's snake_case because Gson maps keys to field names directly;
         * renaming a field stops it being filled.
         */
        public String time1;
        public String time2;
        public String img_time1;
        public String img_time2;
        public String horario;
        public String data_jogo;
        public String canal;
        public String placar_time1;
        public String placar_time2;

        public String img_canal;

        /**
         * When non-empty, this list takes precedence over canal and img_canal in getJogos.
         */
        public List<CanalComLogo> canais_com_logo;
        public boolean destaque;
        public String status;
        public String data_filtro;
        public String status_original;
        public String esporte;
    }

    public static final class CanalComLogo {
        /**
         * A blank nome drops the entry; a blank logo_url falls back to the game's img_canal.
         */
        public String nome;
        public String logo_url;
    }
}
