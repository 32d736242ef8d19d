package com.dalnero.fusion.models;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

/**
 * Sports team model read from JSON through Gson; equality and hash use only id, so two instances
 * with the same id are equal even if every other field differs.
 */
public class Time {
    
    @SerializedName("id")
    private String id;
    
    @SerializedName("nome")
    private String nome;
    
    @SerializedName("nome_abreviado")
    private String nomeAbreviado;
    
    @SerializedName("logo_url")
    private String logoUrl;
    
    @SerializedName("cor")
    private String cor;
    
    @SerializedName("cidade")
    private String cidade;
    
    @SerializedName("pais")
    private String pais;
    
    @SerializedName("cor_secundaria")
    private String corSecundaria;
    
    // Construtor padrão
    public Time() {
    }
    
    // Construtor com parâmetros obrigatórios
    public Time(String id, String nome, String logoUrl) {
        this.id = id;
        this.nome = nome;
        this.logoUrl = logoUrl;
        // Only this constructor derives the abbreviation; the full constructor keeps whatever it
        // is given, including null.
        this.nomeAbreviado = gerarNomeAbreviado(nome);
    }
    
    // Construtor completo
    public Time(String id, String nome, String nomeAbreviado, String logoUrl, String cor) {
        this.id = id;
        this.nome = nome;
        this.nomeAbreviado = nomeAbreviado;
        this.logoUrl = logoUrl;
        this.cor = cor;
    }
    
    // Getter para nome abreviado com fallback inteligente
    public String getNomeAbreviado() {
        // A blank abbreviation is treated as missing and is derived from nome on every call
        // without being stored.
        if (this.nomeAbreviado != null && !this.nomeAbreviado.trim().isEmpty()) {
            return this.nomeAbreviado;
        }
        
        // Gerar nome abreviado automaticamente se não estiver definido
        return gerarNomeAbreviado(this.nome);
    }
    
    // Setter para nome que também atualiza o nome abreviado se necessário
    public void setNome(String nome) {
        this.nome = nome;
        // A set abbreviation is kept when nome changes; only a null or blank one is replaced by
        // the derived value.
        if (this.nomeAbreviado == null || this.nomeAbreviado.trim().isEmpty()) {
            this.nomeAbreviado = gerarNomeAbreviado(nome);
        }
    }
    
    // Validar dados essenciais do time
    public boolean isValid() {
        // cor, cidade, pais and the abbreviation are not required; a whitespace-only id, nome or
        // logoUrl counts as missing.
        return this.id != null && !this.id.trim().isEmpty() &&
               this.nome != null && !this.nome.trim().isEmpty() &&
               this.logoUrl != null && !this.logoUrl.trim().isEmpty();
    }
    
    // Obter cor padrão do time com fallback
    public String getCorPadrao() {
        // Unlike the name checks, this has no trim, so a whitespace-only cor is returned as the
        // colour.
        if (this.cor != null && !this.cor.isEmpty()) {
            return this.cor;
        }
        
        // Cor padrão como fallback
        return "#FFFFFF"; // Branco
    }
    
    // Obter cor secundária padrão do time com fallback
    public String getCorSecundariaPadrao() {
        if (this.corSecundaria != null && !this.corSecundaria.isEmpty()) {
            return this.corSecundaria;
        }
        
        // Fallback baseado na cor principal
        String corPrincipal = getCorPadrao();
        
        // With neither colour set this yields "#FFFFFF" as well.
        return corPrincipal; // Usar a cor principal
    }
    
    // Obter nome para exibição com fallback inteligente
    public String getNomeExibicao() {
        // Usar nome abreviado se for curto o suficiente
        String nomeAbrev = getNomeAbreviado();
        // An abbreviation of up to 12 characters wins over nome; it is never null here but may be
        // "" when nome is blank, and "" is returned.
        if (nomeAbrev != null && nomeAbrev.length() <= 12) {
            return nomeAbrev;
        }
        
        // Usar nome completo se for curto
        if (this.nome != null && this.nome.length() <= 15) {
            return this.nome;
        }
        
        // Para nomes longos, truncar o nome completo
        if (this.nome != null && this.nome.length() > 15) {
            // A name longer than 15 becomes 12 characters plus "...", so 15 in total; this branch
            // is reached only when nome is too long, and the final return only when nome is null.
            return this.nome.substring(0, 12) + "...";
        }
        
        return this.nome;
    }
    
    // Método auxiliar para gerar nome abreviado
    private String gerarNomeAbreviado(String nomeCompleto) {
        // Blank input gives "", which callers then show as the abbreviation.
        if (nomeCompleto == null || nomeCompleto.trim().isEmpty()) {
            return "";
        }
        
        // Remover stopwords comuns
        String nomeReduzido = nomeCompleto
                .replaceAll("(?i)\\b(Futebol|Clube|Esporte|Associação|Sociedade|FC|EC|SC|AC)\\b", "")
                .trim();
        
        // Se ficou muito curto, usar o nome original
        if (nomeReduzido.length() <= 3) {
            // If removing the words leaves 3 or fewer characters, e.g. "Clube FC" to "", the
            // original text is split instead, giving "CF".
            nomeReduzido = nomeCompleto;
        }
        
        // Dividir em palavras
        String[] palavras = nomeReduzido.split("\\s+");
        
        // Leading whitespace in the original text produces an empty first word, and charAt(0) on
        // it throws in the branches below.
        if (palavras.length == 1) {
            // Uma palavra: pegar as primeiras 3 letras
            String palavra = palavras[0];
            // One word keeps at most its first 3 letters, e.g. "Palmeiras" gives "PAL".
            return palavra.length() > 3 ? palavra.substring(0, 3).toUpperCase() : palavra.toUpperCase();
        } else if (palavras.length == 2) {
            // Duas palavras: primeira letra de cada
            return ("" + palavras[0].charAt(0) + palavras[1].charAt(0)).toUpperCase();
        } else {
            // Três ou mais palavras: primeira letra das três primeiras
            return ("" + palavras[0].charAt(0) + palavras[1].charAt(0) + palavras[2].charAt(0)).toUpperCase();
        }
    }
    
    // Alias de getNomeAbreviado()
    public String getSigla() {
        return getNomeAbreviado();
    }
    
    // Alias de setNomeAbreviado()
    public void setSigla(String sigla) {
        setNomeAbreviado(sigla);
    }
    
    // equals e hashCode comparam apenas o id
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        Time time = (Time) obj;
        return Objects.equals(id, time.id);
    }
    
    @Override
    public int hashCode() {
        // Must stay consistent with equals: id only, so changing id alters the hash of an instance
        // already stored in a hash set or map.
        return Objects.hash(id);
    }
    
    // toString para debug
    @Override
    public String toString() {
        // cidade, pais and corSecundaria are left out of this text.
        return "Time{" +
                "id='" + id + '\'' +
                ", nome='" + nome + '\'' +
                ", nomeAbreviado='" + nomeAbreviado + '\'' +
                ", logoUrl='" + logoUrl + '\'' +
                ", cor='" + cor + '\'' +
                '}';
    }
    
    // Getters e Setters padrão
    public String getCidade() {
        return cidade;
    }
    
    public String getCor() {
        return cor;
    }
    
    public String getCorSecundaria() {
        return corSecundaria;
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
    
    public String getPais() {
        return pais;
    }
    
    public void setCidade(String cidade) {
        this.cidade = cidade;
    }
    
    public void setCor(String cor) {
        this.cor = cor;
    }
    
    public void setCorSecundaria(String corSecundaria) {
        this.corSecundaria = corSecundaria;
    }
    
    public void setId(String id) {
        this.id = id;
    }
    
    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }
    
    public void setNomeAbreviado(String nomeAbreviado) {
        this.nomeAbreviado = nomeAbreviado;
    }
    
    public void setPais(String pais) {
        this.pais = pais;
    }
}
