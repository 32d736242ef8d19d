/*
 * Models one sports match read from JSON through Gson, holding teams, score, kickoff time,
 * channels and status, and turns the raw API fields into display values. The status has two
 * sources: the raw API text in statusOriginal is checked first by isAoVivo, isFinalizado and
 * getStatusFormatado, and the enum parsed from statusString is the fallback. The parsed Status and
 * Date live in transient fields that are filled on first read and reused afterwards. Channel names
 * are stored as plain strings, and logos are kept apart in a map keyed by the same name.
 */
package com.dalnero.fusion.models;

import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class Jogo {

    @SerializedName("id")
    private String id;

    @SerializedName("campeonato_id")
    private String campeonatoId;

    @SerializedName("time_casa")
    private Time timeCasa;

    @SerializedName("time_visitante")
    private Time timeVisitante;

    @SerializedName("placar")
    private Placar placar;

    @SerializedName("data_hora")
    private String dataHora; // Formato: "yyyy-MM-dd HH:mm:ss" ou "dd/MM/yyyy HH:mm"

    @SerializedName("status_original")
    private String statusOriginal; // "Ao vivo", "Finalizado", "Programação"

    /**
     * getStatus parses the enum from this value only while the transient status field is null, and
     * setStatus writes both together so they stay in step.
     */
    @SerializedName("status")
    private String statusString; // Valor bruto do status vindo da API

    @SerializedName("destaque")
    private boolean destaque;

    // Propriedades adicionais que podem vir da API
    @SerializedName("estadio")
    private String estadio;

    @SerializedName("rodada")
    private String rodada;

    @SerializedName("esporte")
    private String esporte;

    @SerializedName("data_filtro")
    private String dataFiltro;

    // Lista de canais que transmitem o jogo (como strings simples)
    @SerializedName("canais_disponiveis")
    private List<String> canaisDisponiveis;

    // Mapa de logos dos canais (nome do canal -> URL do logo)
    private transient Map<String, String> canaisLogos;

    // Calculado a partir de statusString quando não definido
    private transient Status status;

    // Calculado a partir de dataHora
    private transient Date dataHoraDate;

    /**
     * Gson builds instances through a no-argument constructor when one exists, so JSON that leaves
     * out placar or canais_disponiveis still gives non-null values here, and the transient logo
     * map is ready before any channel is added.
     */
    public Jogo() {
        this.placar = new Placar();
        this.canaisDisponiveis = new ArrayList<>();
        this.canaisLogos = new HashMap<>();
        this.destaque = false;
    }

    /**
     * status must not be null because getValor is called on it. This constructor leaves
     * canaisLogos null, which adicionarCanalComLogo and getLogoUrlCanal both allow for.
     */
    public Jogo(String id, String campeonatoId, Time timeCasa, Time timeVisitante,
                String dataHora, Status status) {
        this.id = id;
        this.campeonatoId = campeonatoId;
        this.timeCasa = timeCasa;
        this.timeVisitante = timeVisitante;
        this.dataHora = dataHora;
        this.status = status;
        this.statusString = status.getValor();
        this.placar = new Placar();
        this.canaisDisponiveis = new ArrayList<>();
        this.destaque = false;
    }

    // Getters e Setters básicos
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getCampeonatoId() { return campeonatoId; }
    public void setCampeonatoId(String campeonatoId) { this.campeonatoId = campeonatoId; }

    public Time getTimeCasa() { return timeCasa; }
    public void setTimeCasa(Time timeCasa) { this.timeCasa = timeCasa; }

    public Time getTimeVisitante() { return timeVisitante; }
    public void setTimeVisitante(Time timeVisitante) { this.timeVisitante = timeVisitante; }

    public String getDataHora() { return dataHora; }
    /**
     * Clearing the cached Date makes the next getDataHoraAsDate call parse the new text. Without
     * this, the old date would keep being returned.
     */
    public void setDataHora(String dataHora) {
        this.dataHora = dataHora;
        this.dataHoraDate = null; // Reset cache
    }

    public String getStatusOriginal() { return statusOriginal; }
    public void setStatusOriginal(String statusOriginal) { this.statusOriginal = statusOriginal; }

    public boolean isDestaque() { return destaque; }
    public void setDestaque(boolean destaque) { this.destaque = destaque; }

    public String getEstadio() { return estadio; }
    public void setEstadio(String estadio) { this.estadio = estadio; }

    public String getRodada() { return rodada; }
    public void setRodada(String rodada) { this.rodada = rodada; }

    /**
     * A null esporte is reported as "futebol", but the field itself stays null until a value is
     * set.
     */
    public String getEsporte() { return esporte != null ? esporte : "futebol"; }
    public void setEsporte(String esporte) { this.esporte = esporte; }

    public String getDataFiltro() { return dataFiltro; }
    public void setDataFiltro(String dataFiltro) { this.dataFiltro = dataFiltro; }

    /**
     * The enum is computed once from statusString and cached. For example, "intervalo" matches
     * INTERVALO exactly, ignoring case. When both fields are null the result is AGENDADO, but
     * nothing is cached, so a later statusString is still picked up.
     */
    public Status getStatus() {
        if (status == null && statusString != null) {
            status = Status.fromString(statusString);
        }
        return status != null ? status : Status.AGENDADO;
    }

    /**
     * Passing null throws here, because getValor is called on it.
     */
    public void setStatus(Status status) {
        this.status = status;
        this.statusString = status.getValor();
    }

    /**
     * This method never returns null, since a missing score becomes an empty Placar and is stored.
     */
    public Placar getPlacar() {
        if (placar == null) {
            placar = new Placar();
        }
        return placar;
    }

    /**
     * null is replaced with an empty Placar, so getPlacar callers never see null.
     */
    public void setPlacar(Placar placar) {
        this.placar = placar != null ? placar : new Placar();
    }

    /**
     * When the field is null, a new empty list is returned and not stored, so anything added to
     * that list is not kept on the match.
     */
    public List<String> getCanaisDisponiveis() {
        return canaisDisponiveis != null ? canaisDisponiveis : new ArrayList<>();
    }

    /**
     * null is stored as an empty list, so later adicionarCanal calls add to a real list.
     */
    public void setCanaisDisponiveis(List<String> canaisDisponiveis) {
        this.canaisDisponiveis = canaisDisponiveis != null ? canaisDisponiveis : new ArrayList<>();
    }

    /**
     * Enum para os possíveis status de um jogo
     */
    public enum Status {
        /**
         * Each valor equals the constant's own name, so the exact-match pass in fromString is a
         * name comparison that ignores case.
         */
        AGENDADO("AGENDADO"),
        AO_VIVO("AO_VIVO"),
        FINALIZADO("FINALIZADO"),
        ADIADO("ADIADO"),
        CANCELADO("CANCELADO"),

        // Períodos específicos
        P1("P1"),
        P2("P2"),
        P3("P3"),
        Q1("Q1"),
        Q2("Q2"),
        Q3("Q3"),
        Q4("Q4"),
        INTERVALO("INTERVALO"),
        SEGUNDO_TEMPO("SEGUNDO_TEMPO"),
        POS_PRORROGACAO("POS_PRORROGACAO"),
        PROGRAMACAO("PROGRAMACAO");

        private final String valor;

        Status(String valor) {
            this.valor = valor;
        }

        public String getValor() {
            return valor;
        }

        public static Status fromString(String valor) {
            // A missing status counts as a scheduled match.
            if (valor == null) return AGENDADO;

            // The match order decides the result. First comes an exact name, then the finished,
            // live and scheduled keywords, then the period keywords. So "Fim do 2º tempo" returns
            // FINALIZADO before the "2º TEMPO" check is reached, and "jogo agendado" gives
            // PROGRAMACAO while "agendado" alone gives AGENDADO.
            String upperValor = valor.toUpperCase();

            // Busca exata primeiro
            for (Status status : Status.values()) {
                if (status.valor.equalsIgnoreCase(valor) || status.valor.equalsIgnoreCase(upperValor)) {
                    return status;
                }
            }

            // Busca por palavras-chave no valor original
            if (upperValor.contains("FIM") || upperValor.contains("FINALIZADO")) {
                return FINALIZADO;
            } else if (upperValor.contains("AO VIVO") || upperValor.contains("AO_VIVO") ||
                    upperValor.contains("LIVE") || upperValor.contains("EM ANDAMENTO")) {
                return AO_VIVO;
            } else if (upperValor.contains("PROGRAMAÇÃO") || upperValor.contains("PROGRAMACAO") ||
                    upperValor.contains("AGENDADO")) {
                return PROGRAMACAO;
            }

            // Checar períodos específicos
            if (upperValor.contains("P1") || upperValor.contains("1º PERÍODO")) return P1;
            // Period checks run only when no earlier keyword matched. For example, "1º Período"
            // uppercases to "1º PERÍODO" and returns P1 on the check just above.
            if (upperValor.contains("P2") || upperValor.contains("2º PERÍODO")) return P2;
            if (upperValor.contains("P3") || upperValor.contains("3º PERÍODO")) return P3;
            if (upperValor.contains("Q1") || upperValor.contains("1º QUARTO")) return Q1;
            if (upperValor.contains("Q2") || upperValor.contains("2º QUARTO")) return Q2;
            if (upperValor.contains("Q3") || upperValor.contains("3º QUARTO")) return Q3;
            if (upperValor.contains("Q4") || upperValor.contains("4º QUARTO")) return Q4;
            if (upperValor.contains("INTERVALO") || upperValor.contains("HALFTIME")) return INTERVALO;
            if (upperValor.contains("SEGUNDO TEMPO") || upperValor.contains("2º TEMPO")) return SEGUNDO_TEMPO;
            if (upperValor.contains("PRORROGAÇÃO") || upperValor.contains("PRORROGACAO") || upperValor.contains("OVERTIME")) return POS_PRORROGACAO;

            // Text with no known keyword falls back to AGENDADO. "Adiado pela chuva" ends here,
            // because ADIADO is reached only by exact match.
            return AGENDADO;
        }
    }

    // Métodos utilitários

    /**
     * Verifica se o jogo é válido (tem todos os dados obrigatórios)
     */
    public boolean isValid() {
        // Text fields that are blank after trimming count as missing, and both teams must pass
        // their own isValid.
        return id != null && !id.trim().isEmpty() &&
                campeonatoId != null && !campeonatoId.trim().isEmpty() &&
                timeCasa != null && timeCasa.isValid() &&
                timeVisitante != null && timeVisitante.isValid() &&
                dataHora != null && !dataHora.trim().isEmpty();
    }

    /**
     * Verifica se o jogo está ao vivo baseado no status original ou status
     */
    public boolean isAoVivo() {
        // The raw API text can only make the answer true. If it has no live marker, the enum
        // decides. The regex needs whole-word tokens, so "2º Quarto" matches but "SETEMBRO" does
        // not match SET.
        if (statusOriginal != null && !statusOriginal.trim().isEmpty()) {
            String statusUpper = statusOriginal.toUpperCase();
            if (statusUpper.contains("AO VIVO") || statusUpper.contains("AO_VIVO") ||
                    statusUpper.contains("LIVE") || statusUpper.contains("EM ANDAMENTO") ||
                    statusUpper.matches(".*\\b(P1|P2|P3|Q1|Q2|Q3|Q4|1º|2º|3º|4º|PERÍODO|QUARTO|SET|INTERVALO)\\b.*")) {
                return true;
            }
        }

        // Any period, the interval, the second half or extra time counts as live, as does AO_VIVO.
        Status status = getStatus();
        return status == Status.AO_VIVO || status == Status.P1 || status == Status.P2 || status == Status.P3 ||
                status == Status.Q1 || status == Status.Q2 || status == Status.Q3 || status == Status.Q4 ||
                status == Status.INTERVALO || status == Status.SEGUNDO_TEMPO || status == Status.POS_PRORROGACAO;
    }

    /**
     * Verifica se o jogo foi finalizado baseado no status original ou status
     */
    public boolean isFinalizado() {
        // Any of these substrings in the raw text marks the match as finished. For example,
        // "Terminado" returns true even if statusString is absent.
        if (statusOriginal != null && !statusOriginal.trim().isEmpty()) {
            String statusUpper = statusOriginal.toUpperCase();
            if (statusUpper.contains("FIM") || statusUpper.contains("FINALIZADO") ||
                    statusUpper.contains("FINAL") || statusUpper.contains("TERMINADO")) {
                return true;
            }
        }
        return getStatus() == Status.FINALIZADO;
    }

    /**
     * Verifica se o jogo está agendado
     */
    public boolean isAgendado() {
        // Only AGENDADO counts, so a status parsed as PROGRAMACAO returns false here.
        return getStatus() == Status.AGENDADO;
    }

    /**
     * Retorna a data/hora do jogo como Date
     */
    public Date getDataHoraAsDate() {
        // The text is tried first as "yyyy-MM-dd HH:mm:ss" and then as "dd/MM/yyyy HH:mm". If both
        // fail, the current moment is cached, so later calls return that same instant until
        // setDataHora clears it.
        if (dataHoraDate == null && dataHora != null) {
            // Tentar formato ISO primeiro
            try {
                SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                dataHoraDate = isoFormat.parse(dataHora);
            } catch (ParseException e) {
                // Tentar formato brasileiro
                try {
                    SimpleDateFormat brFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
                    dataHoraDate = brFormat.parse(dataHora);
                } catch (ParseException e2) {
                    dataHoraDate = new Date(); // fallback
                }
            }
        }
        return dataHoraDate;
    }

    /**
     * Retorna a data formatada do jogo (dd/MM)
     */
    public String getDataFormatada() {
        // This uses the same cached Date as getHoraFormatada, so an unparseable dataHora shows the
        // day on which parsing first ran.
        Date date = getDataHoraAsDate();
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM", Locale.getDefault());
        return sdf.format(date);
    }

    /**
     * Retorna a hora formatada do jogo (HH:mm)
     */
    public String getHoraFormatada() {
        Date date = getDataHoraAsDate();
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
        return sdf.format(date);
    }

    /**
     * Retorna o status formatado para exibição
     */
    public String getStatusFormatado() {
        // Se temos status original da API, usar ele
        if (statusOriginal != null && !statusOriginal.trim().isEmpty()) {
            // Period-like raw text is shown exactly as written, for example "2º Quarto". Raw text
            // such as "Ao vivo" matches none of these branches and falls through to the enum
            // parsed from statusString.
            String statusUpper = statusOriginal.toUpperCase();

            if (statusUpper.contains("P1") || statusUpper.contains("P2") || statusUpper.contains("P3") ||
                    statusUpper.contains("Q1") || statusUpper.contains("Q2") || statusUpper.contains("Q3") || statusUpper.contains("Q4") ||
                    statusUpper.contains("SET") || statusUpper.contains("PERÍODO") || statusUpper.contains("QUARTO")) {
                return statusOriginal;
            } else if (statusUpper.contains("FIM") || statusUpper.contains("FINALIZADO")) {
                return "FIM";
            } else if (statusUpper.contains("PROGRAMAÇÃO") || statusUpper.contains("PROGRAMACAO")) {
                return getHoraFormatada(); // Mostrar hora se for programação
            }
        }

        // Fallback para status enum
        Status status = getStatus();
        // AGENDADO and PROGRAMACAO show the kickoff time, not a label. Live periods use short
        // labels.
        switch (status) {
            case AO_VIVO:
                return "AO VIVO";
            case FINALIZADO:
                return "FIM";
            case AGENDADO:
            case PROGRAMACAO:
                return getHoraFormatada();
            case ADIADO:
                return "ADIADO";
            case CANCELADO:
                return "CANCELADO";
            case P1:
                return "P1";
            case P2:
                return "P2";
            case P3:
                return "P3";
            case Q1:
                return "Q1";
            case Q2:
                return "Q2";
            case Q3:
                return "Q3";
            case Q4:
                return "Q4";
            case INTERVALO:
                return "INTERVALO";
            case SEGUNDO_TEMPO:
                return "2º TEMPO";
            case POS_PRORROGACAO:
                return "PRORROGAÇÃO";
            default:
                return getHoraFormatada();
        }
    }

    /**
     * Verifica se o jogo tem canais disponíveis
     */
    public boolean temCanais() {
        // This checks the stored field directly, so a null list counts as having no channels.
        return canaisDisponiveis != null && !canaisDisponiveis.isEmpty();
    }

    /**
     * Adiciona um canal à lista
     */
    public void adicionarCanal(String canal) {
        // The list is created when missing, and a name already present is not added a second time.
        if (canaisDisponiveis == null) {
            canaisDisponiveis = new ArrayList<>();
        }
        if (!canaisDisponiveis.contains(canal)) {
            canaisDisponiveis.add(canal);
        }
    }

    /**
     * Adiciona um canal com logo
     */
    public void adicionarCanalComLogo(String canal, String logoUrl) {
        // The channel is added even when the logo is blank. A blank logo leaves any earlier
        // mapping for that name unchanged.
        adicionarCanal(canal);
        if (canaisLogos == null) {
            canaisLogos = new HashMap<>();
        }
        if (logoUrl != null && !logoUrl.trim().isEmpty()) {
            canaisLogos.put(canal, logoUrl);
        }
    }

    /**
     * Obtém a URL do logo de um canal
     */
    public String getLogoUrlCanal(String nomeCanal) {
        // This returns null when no logo was recorded or when the map was never created.
        return canaisLogos == null ? null : canaisLogos.get(nomeCanal);
    }

    /**
     * Converte a lista de canais (strings) para lista de objetos Canal
     */
    public List<Canal> getCanais() {
        // New Canal objects are built on every call, so changes to them do not reach this match.
        // The id is the lowercased name with each run of whitespace replaced by one underscore, so
        // "Canal  Um" becomes "canal_um".
        List<Canal> canais = new ArrayList<>();
        if (canaisDisponiveis != null) {
            for (String nomeCanal : canaisDisponiveis) {
                Canal canal = new Canal();
                canal.setId(nomeCanal.toLowerCase().replaceAll("\\s+", "_"));
                canal.setNome(nomeCanal);
                String logoUrl = getLogoUrlCanal(nomeCanal);
                if (logoUrl != null) {
                    canal.setLogoUrl(logoUrl);
                }
                canal.setDisponivel(true);
                canais.add(canal);
            }
        }
        return canais;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Jogo jogo = (Jogo) o;
        // Identity rests on id alone, so two matches with the same id are equal whatever their
        // scores. Changing id while the object sits in a hash-based collection makes it impossible
        // to find there.
        return Objects.equals(id, jogo.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    @Override
    public String toString() {
        // getStatus is called here, so printing a match can fill the cached status.
        return "Jogo{" +
                "id='" + id + '\'' +
                ", campeonatoId='" + campeonatoId + '\'' +
                ", timeCasa=" + (timeCasa != null ? timeCasa.getNome() : "null") +
                ", timeVisitante=" + (timeVisitante != null ? timeVisitante.getNome() : "null") +
                ", dataHora='" + dataHora + '\'' +
                ", status=" + getStatus() +
                ", destaque=" + destaque +
                '}';
    }
}
