package com.dalnero.fusion.models;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

/**
 * Score model. Goal and penalty counts are kept at zero or above by the setters, but values read
 * from JSON bypass the setters.
 */
public class Placar {

    @SerializedName("gols_casa")
    private int golsCasa;

    @SerializedName("gols_visitante")
    private int golsVisitante;

    @SerializedName("penaltis_casa")
    private int penaltisCasa;

    @SerializedName("penaltis_visitante")
    private int penaltisVisitante;

    @SerializedName("tem_penaltis")
    private boolean temPenaltis;

    /**
     * All counts start at 0 with no shootout.
     */
    public Placar() {
        this.golsCasa = 0;
        this.golsVisitante = 0;
        this.penaltisCasa = 0;
        this.penaltisVisitante = 0;
        this.temPenaltis = false;
    }

    public Placar(int golsCasa, int golsVisitante) {
        this.golsCasa = golsCasa;
        this.golsVisitante = golsVisitante;
        this.penaltisCasa = 0;
        this.penaltisVisitante = 0;
        this.temPenaltis = false;
    }

    // Getters e Setters
    public int getGolsCasa() { return golsCasa; }

    public void setGolsCasa(int golsCasa) {
        // Negative input is clamped to 0.
        this.golsCasa = Math.max(0, golsCasa); // Garante que não seja negativo
    }

    public int getGolsVisitante() { return golsVisitante; }

    public void setGolsVisitante(int golsVisitante) {
        this.golsVisitante = Math.max(0, golsVisitante); // Garante que não seja negativo
    }

    public int getPenaltisCasa() { return penaltisCasa; }

    /**
     * temPenaltis is recomputed from both sides on every set. For example setPenaltisCasa(5) then
     * setPenaltisVisitante(0) keeps it true, and setting both back to 0 turns it false.
     */
    public void setPenaltisCasa(int penaltisCasa) {
        this.penaltisCasa = Math.max(0, penaltisCasa);
        this.temPenaltis = penaltisCasa > 0 || this.penaltisVisitante > 0;
    }

    public int getPenaltisVisitante() { return penaltisVisitante; }

    public void setPenaltisVisitante(int penaltisVisitante) {
        this.penaltisVisitante = Math.max(0, penaltisVisitante);
        this.temPenaltis = this.penaltisCasa > 0 || penaltisVisitante > 0;
    }

    public boolean isTemPenaltis() { return temPenaltis; }

    // Métodos utilitários
    /**
     * Retorna o placar formatado como "2 x 1"
     */
    public String getPlacarFormatado() {
        return golsCasa + " x " + golsVisitante;
    }

    /**
     * Retorna o placar completo formatado, incluindo pênaltis se houver
     * Ex: "2 x 1 (5 x 4)"
     */
    public String getPlacarCompletoFormatado() {
        String placarBase = getPlacarFormatado();

        if (temPenaltis) {
            return placarBase + " (" + penaltisCasa + " x " + penaltisVisitante + ")";
        }

        return placarBase;
    }

    /**
     * Verifica se houve empate no tempo regulamentar
     */
    public boolean isEmpate() {
        // This looks only at goals and ignores any shootout.
        return golsCasa == golsVisitante;
    }

    /**
     * Verifica se foi vitória do time da casa
     */
    public boolean isVitoriaCasa() {
        // When there was a shootout, goals are ignored. Equal penalty counts make both this and
        // isVitoriaVisitante false.
        if (temPenaltis) {
            // Com pênaltis, decide pelo placar dos pênaltis
            return penaltisCasa > penaltisVisitante;
        }

        return golsCasa > golsVisitante;
    }

    /**
     * Verifica se foi vitória do time visitante
     */
    public boolean isVitoriaVisitante() {
        if (temPenaltis) {
            // Com pênaltis, decide pelo placar dos pênaltis
            return penaltisVisitante > penaltisCasa;
        }

        return golsVisitante > golsCasa;
    }

    /**
     * Verifica se há um placar definido (não é 0 x 0 sem jogo)
     */
    public boolean temPlacarValido() {
        // A real 0 x 0 result is also treated as having no score.
        return golsCasa != 0 || golsVisitante != 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Placar placar = (Placar) o;
        // Every field takes part, including temPenaltis even though it is derived. hashCode uses
        // the same set.
        return golsCasa == placar.golsCasa &&
                golsVisitante == placar.golsVisitante &&
                penaltisCasa == placar.penaltisCasa &&
                penaltisVisitante == placar.penaltisVisitante &&
                temPenaltis == placar.temPenaltis;
    }

    @Override
    public int hashCode() {
        return Objects.hash(golsCasa, golsVisitante, penaltisCasa, penaltisVisitante, temPenaltis);
    }

    @Override
    public String toString() {
        return "Placar{" +
                "golsCasa=" + golsCasa +
                ", golsVisitante=" + golsVisitante +
                ", penaltisCasa=" + penaltisCasa +
                ", penaltisVisitante=" + penaltisVisitante +
                ", temPenaltis=" + temPenaltis +
                '}';
    }
}
