/*
 * Describes a TV channel that Gson builds from JSON, with equality and hashing based on id alone.
 * The stored integer resolution is turned on demand into a Qualidade band and cached in a
 * transient field, which Gson and Java serialization skip. setQualidadeResolucao clears that cache
 * so the next getQualidade recomputes it. The HD and 4K checks, the formatted label and toString
 * all read through getQualidade. Sports classification combines category, group and name keywords,
 * getPrioridadeEsportiva ranks channels on top of isEsportivo, and two aliases expose disponivel
 * and streamUrl as isAtivo and getUrl.
 */
package com.dalnero.fusion.models;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public class Canal {
    
    // Enum para qualidade do canal
    public enum Qualidade {
        SD("SD", 480),
        HD("HD", 720),
        FULL_HD("Full HD", 1080),
        UHD_4K("4K", 2160);
        
        private final String nome;
        private final int resolucao;

        Qualidade(String nome, int resolucao) {
            this.nome = nome;
            this.resolucao = resolucao;
        }

        /**
         * Picks the highest band whose threshold the value reaches, so 1000 gives HD and 2200
         * gives UHD_4K. Anything below 720, including zero or negatives, falls to SD.
         */
        public static Qualidade fromResolucao(int resolucao) {
            if (resolucao >= 2160) return UHD_4K;
            if (resolucao >= 1080) return FULL_HD;
            if (resolucao >= 720) return HD;
            return SD;
        }

        public String getNome() {
            return nome;
        }
        
        public int getResolucao() {
            return resolucao;
        }
    }
    
    // Campos principais
    @SerializedName("id")
    private String id;
    
    @SerializedName("nome")
    private String nome;
    
    @SerializedName("logo_url")
    private String logoUrl;
    
    @SerializedName("stream_url")
    private String streamUrl;
    
    @SerializedName("disponivel")
    private boolean disponivel;
    
    @SerializedName("qualidade")
    private int qualidadeResolucao;
    
    // Campos adicionais
    @SerializedName("categoria")
    private String categoria;
    
    @SerializedName("grupo")
    private String grupo;
    
    @SerializedName("epg_id")
    private String epgId; // ID para correlacionar com EPG
    
    // Campos transientes (não persistidos)
    private transient Qualidade qualidade;
    
    // Construtor vazio
    public Canal() {
        // Objects built through this constructor start available at 720, which getQualidade reads
        // as HD. Fields absent from the source keep these values.
        this.disponivel = true;
        this.qualidadeResolucao = 720; // HD por padrão
    }
    
    // Construtor básico
    public Canal(String id, String nome, String streamUrl) {
        this.id = id;
        this.nome = nome;
        this.streamUrl = streamUrl;
        this.disponivel = true;
        this.qualidadeResolucao = 720;
    }
    
    // Construtor completo
    public Canal(String id, String nome, String logoUrl, String streamUrl, boolean disponivel, int qualidade) {
        this.id = id;
        this.nome = nome;
        this.logoUrl = logoUrl;
        this.streamUrl = streamUrl;
        this.disponivel = disponivel;
        this.qualidadeResolucao = qualidade;
    }
    
    // Getter para qualidade transiente
    public Qualidade getQualidade() {
        // Computed lazily and cached. Without the reset in setQualidadeResolucao, a changed
        // resolution would keep reporting the old band.
        if (qualidade == null) {
            qualidade = Qualidade.fromResolucao(qualidadeResolucao);
        }
        return qualidade;
    }
    
    // Métodos de negócio
    public boolean isValid() {
        // logoUrl is not required; only id, nome and streamUrl must be non-blank after trimming.
        return id != null && !id.trim().isEmpty() &&
               nome != null && !nome.trim().isEmpty() &&
               streamUrl != null && !streamUrl.trim().isEmpty();
    }
    
    public String getNomeExibicao() {
        if (nome == null) return "";
        
        // Remover prefixos comuns
        String nomeLimpo = nome.replaceAll("(?i)^(Canal|TV|Channel)\\s+", "").trim();
        // Falls back to the full name when stripping leaves fewer than 3 characters, so "TV 5"
        // stays "TV 5" instead of becoming "5".
        return nomeLimpo.length() < 3 ? nome : nomeLimpo;
    }
    
    public String getQualidadeFormatada() {
        return getQualidade().getNome();
    }
    
    public boolean isHD() {
        // Compares the band's nominal resolution, not the stored value. A stored 900 maps to HD,
        // so isHD is true and isFullHD is false.
        return getQualidade().getResolucao() >= 720;
    }
    
    public boolean isFullHD() {
        return getQualidade().getResolucao() >= 1080;
    }
    
    public boolean is4K() {
        return getQualidade().getResolucao() >= 2160;
    }
    
    // Métodos para funcionalidades esportivas
    public boolean isEsportivo() {
        // Category and group are checked first for "esport", which matches words like "Esportes".
        // The name list below uses "sport" plus broadcaster keywords instead.
        if (categoria != null && categoria.toLowerCase().contains("esport")) {
            return true;
        }
        if (grupo != null && grupo.toLowerCase().contains("esport")) {
            return true;
        }
        
        String nomeMinusculo = nome != null ? nome.toLowerCase() : "";
        return nomeMinusculo.contains("sport") ||
               nomeMinusculo.contains("espn") ||
               nomeMinusculo.contains("fox") ||
               nomeMinusculo.contains("globo") ||
               nomeMinusculo.contains("band") ||
               nomeMinusculo.contains("sbt") ||
               nomeMinusculo.contains("record") ||
               nomeMinusculo.contains("premiere") ||
               nomeMinusculo.contains("combate");
    }
    
    public int getPrioridadeEsportiva() {
        String nomeMinusculo = nome != null ? nome.toLowerCase() : "";
        
        // Prioridades específicas por nome de canal
        if (nomeMinusculo.contains("premiere")) return 10;
        if (nomeMinusculo.contains("sportv")) return 10;
        if (nomeMinusculo.contains("espn")) return 9;
        if (nomeMinusculo.contains("fox sports")) return 9;
        if (nomeMinusculo.contains("combate")) return 8;
        if (nomeMinusculo.contains("band sports")) return 8;
        if (nomeMinusculo.contains("globo")) return 7;
        if (nomeMinusculo.contains("sbt")) return 7;
        if (nomeMinusculo.contains("band")) return 6;
        if (nomeMinusculo.contains("record")) return 6;
        
        // Prioridades genéricas
        if (isEsportivo()) return 5;
        
        return 0; // Prioridade padrão
    }
    
    // Alias de isDisponivel
    public boolean isAtivo() {
        return isDisponivel();
    }
    
    // Alias de getStreamUrl
    public String getUrl() {
        return getStreamUrl();
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Canal canal = (Canal) o;
        return Objects.equals(id, canal.id);
    }
    
    @Override
    public int hashCode() {
        return Objects.hash(id);
    }
    
    @Override
    public String toString() {
        // Calling getQualidade here also fills the cached band as a side effect.
        return "Canal{" +
                "id='" + id + '\'' +
                ", nome='" + nome + '\'' +
                ", logoUrl='" + logoUrl + '\'' +
                ", disponivel=" + disponivel +
                ", qualidade=" + getQualidade().getNome() +
                '}';
    }

    // Getters e Setters
    public String getCategoria() {
        return categoria;
    }

    public String getEpgId() {
        return epgId;
    }

    public String getGrupo() {
        return grupo;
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

    public int getQualidadeResolucao() {
        return qualidadeResolucao;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public boolean isDisponivel() {
        return disponivel;
    }

    public void setCategoria(String categoria) {
        this.categoria = categoria;
    }

    public void setDisponivel(boolean disponivel) {
        this.disponivel = disponivel;
    }

    public void setEpgId(String epgId) {
        this.epgId = epgId;
    }

    public void setGrupo(String grupo) {
        this.grupo = grupo;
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

    public void setQualidadeResolucao(int qualidadeResolucao) {
        this.qualidadeResolucao = qualidadeResolucao;
        this.qualidade = null; // Reset para recalcular
    }

    public void setStreamUrl(String streamUrl) {
        this.streamUrl = streamUrl;
    }
}
