/*
 * Holds one championship record whose fields Gson maps from snake_case JSON keys such as logo_url
 * and total_jogos. Equality and hashing use only id, so two records with the same id are
 * interchangeable in sets and maps whatever their other fields hold. Several getters return
 * fallbacks in place of raw values: esporte reads as "futebol" when null, prioridade as 3 when
 * zero or negative, and getCorPadrao gives "#FFFFFF" when cor is unset.
 */
package com.dalnero.fusion.models;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public class Campeonato {
    
    @SerializedName("id")
    private String id;
    
    @SerializedName("nome")
    private String nome;
    
    @SerializedName("logo_url")
    private String logoUrl;
    
    @SerializedName("cor")
    private String cor;
    
    @SerializedName("total_jogos")
    private int totalJogos;
    
    @SerializedName("ativo")
    private boolean ativo;

    @SerializedName("esporte")
    private String esporte;

    @SerializedName("prioridade")
    private int prioridade;
    
    // Construtor vazio
    public Campeonato() {
    }
    
    // Construtor completo
    public Campeonato(String id, String nome, String logoUrl, String cor, int totalJogos, boolean ativo) {
        this.id = id;
        this.nome = nome;
        this.logoUrl = logoUrl;
        this.cor = cor;
        this.totalJogos = totalJogos;
        this.ativo = ativo;
    }
    
    // Métodos de validação
    public boolean isValid() {
        // Only id, nome and logoUrl must be non-blank after trimming; cor, esporte and prioridade
        // are not checked, and a totalJogos of zero passes.
        return id != null && !id.trim().isEmpty() &&
               nome != null && !nome.trim().isEmpty() &&
               logoUrl != null && !logoUrl.trim().isEmpty() &&
               totalJogos >= 0;
    }
    
    // Nome abreviado para exibição
    public String getNomeAbreviado() {
        // Names longer than 15 characters are cut to 12 plus "...", giving exactly 15. A
        // 20-character name becomes its first 12 characters and the ellipsis, a 15-character name
        // is returned whole, and a null nome comes back as null.
        if (nome != null && nome.length() > 15) {
            return nome.substring(0, 12) + "...";
        }
        return nome;
    }
    
    // Getter para cor padrão se não definida
    public String getCorPadrao() {
        // Only null or empty counts as unset, so a whitespace-only cor is returned unchanged.
        return (cor == null || cor.isEmpty()) ? "#FFFFFF" : cor;
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Campeonato campeonato = (Campeonato) o;
        return Objects.equals(id, campeonato.id);
    }
    
    @Override
    public int hashCode() {
        return Objects.hash(id);
    }
    
    @Override
    public String toString() {
        // Reads esporte and prioridade through their getters, so the output shows the fallback
        // values rather than the raw fields.
        return "Campeonato{" +
                "id='" + id + '\'' +
                ", nome='" + nome + '\'' +
                ", logoUrl='" + logoUrl + '\'' +
                ", cor='" + cor + '\'' +
                ", totalJogos=" + totalJogos +
                ", ativo=" + ativo +
                ", esporte='" + getEsporte() + '\'' +
                ", prioridade=" + getPrioridade() +
                '}';
    }

    // Getters e Setters
    public String getCor() {
        return cor;
    }

    public String getEsporte() {
        return esporte == null ? "futebol" : esporte;
    }

    public String getId() {
        return id;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public String getNome() {
        return nome;
    }

    public int getPrioridade() {
        // Zero, which an int field holds when the JSON omits the key, and any negative value both
        // map to 3.
        return prioridade <= 0 ? 3 : prioridade;
    }

    public int getTotalJogos() {
        return totalJogos;
    }

    public boolean isAtivo() {
        return ativo;
    }

    public void setAtivo(boolean ativo) {
        this.ativo = ativo;
    }

    public void setCor(String cor) {
        this.cor = cor;
    }

    public void setEsporte(String esporte) {
        this.esporte = esporte;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public void setPrioridade(int prioridade) {
        this.prioridade = prioridade;
    }

    public void setTotalJogos(int totalJogos) {
        this.totalJogos = totalJogos;
    }
}
