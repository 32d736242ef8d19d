/*
 * Shows sport names as focusable, selectable rows for touch and remote navigation, each with a
 * capitalised label and a drawable icon when one is mapped. setEsportes replaces the list and
 * setEsporteSelecionado changes the highlighted row, and both rebind every row. Binding derives
 * the label and icon from the raw name and marks the row selected when it equals the stored
 * selection. It also passes key events to FutebolFocusHelper and reports clicks to the listener
 * given at construction. Icon lookup matches the name against fixed aliases, then resolves the
 * drawable by name at runtime, with direct resource references as a fallback.
 */
package com.dalnero.fusion.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalnero.fusion.R;
import com.dalnero.fusion.utils.FutebolFocusHelper;
import com.dalnero.fusion.utils.TouchFocusUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter para exibir a lista de tipos de esporte
 */
public class SportsTypeAdapter extends RecyclerView.Adapter<SportsTypeAdapter.EsporteViewHolder> {

    /**
     * Built once from the constructor context and reused for every row.
     */
    private final LayoutInflater inflater;
    /**
     * The adapter's own list; setEsportes copies entries into it instead of keeping the caller's
     * list.
     */
    private List<String> esportes;
    /**
     * Kept from the constructor; if it is null, clicks do nothing.
     */
    private OnEsporteSelectedListener listener;
    /**
     * Raw sport name of the highlighted row, compared with equals against each entry; null means
     * no row is selected.
     */
    private String esporteSelecionado;
    /**
     * Needed for resource lookup by name and for focus setup.
     */
    private final Context context;

    public interface OnEsporteSelectedListener {
        void onEsporteSelected(String esporte);
    }

    public SportsTypeAdapter(Context context, OnEsporteSelectedListener listener) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.esportes = new ArrayList<>();
        this.listener = listener;
        this.esporteSelecionado = null; // Inicialmente nenhum esporte selecionado
    }

    /**
     * A null argument empties the list, and notifyDataSetChanged redraws every row.
     */
    public void setEsportes(List<String> esportes) {
        this.esportes.clear();
        if (esportes != null) {
            this.esportes.addAll(esportes);
        }
        notifyDataSetChanged();
    }

    /**
     * Rebinds every row so the previous selection loses its selected state and the new one gains
     * it; a value not in the list selects nothing.
     */
    public void setEsporteSelecionado(String esporte) {
        this.esporteSelecionado = esporte;
        notifyDataSetChanged();
    }

    @Override
    public EsporteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_esporte, parent, false);
        return new EsporteViewHolder(view);
    }

    @Override
    public void onBindViewHolder(EsporteViewHolder holder, int position) {
        // The entry can be null if the list given to setEsportes held a null; the formatter and
        // icon lookup then return empty text and no icon.
        String esporte = esportes.get(position);
        
        // Formatar nome do esporte (primeira letra maiúscula)
        String nomeFormatado = formatarNomeEsporte(esporte);
        holder.tvNome.setText(nomeFormatado);

        // Carregar ícone do esporte
        int iconResId = getEsporteIcon(esporte);
        // 0 means either no alias matched or no resource was found, and the icon is then set to
        // GONE instead of keeping the image from the sport previously bound to this row.
        if (iconResId != 0) {
            holder.ivIcon.setImageResource(iconResId);
            holder.ivIcon.setVisibility(View.VISIBLE); // Mostrar ícone
        } else {
            holder.ivIcon.setVisibility(View.GONE); // Esconder ícone se não encontrado
        }

        // Marcar seleção visual do esporte atual
        boolean isSelected = esporte != null && esporte.equals(esporteSelecionado);
        // Selection is compared on the raw name, not on the formatted label, so
        // "futebol_americano" does not equal "Futebol americano".
        holder.itemView.setSelected(isSelected);

        // Limpar destinos de foco fixos para usar a navegação padrão
        holder.itemView.setNextFocusUpId(View.NO_ID);
        holder.itemView.setNextFocusDownId(View.NO_ID);
        holder.itemView.setNextFocusRightId(View.NO_ID);
        holder.itemView.setNextFocusLeftId(View.NO_ID);

        // Configurar foco do item
        TouchFocusUtils.setupFocus(holder.itemView, context);

        // Delegar tratamento de teclas ao helper
        holder.itemView.setOnKeyListener((v, keyCode, event) -> {
            // Returns whatever the helper returns, so the helper alone decides whether a key press
            // is consumed.
            return FutebolFocusHelper.handleSportItemKey(v, keyCode, event);
        });

        // Configurar clique do item
        holder.itemView.setOnClickListener(v -> {
            // The raw name, not the formatted label, is passed to the listener.
            if (listener != null && esporte != null) {
                listener.onEsporteSelected(esporte);
            }
        });
    }

    @Override
    public int getItemCount() {
        return esportes.size();
    }

    /**
     * Formata o nome do esporte para exibição (primeira letra maiúscula)
     */
    private String formatarNomeEsporte(String esporte) {
        // Null or empty input gives an empty label.
        if (esporte == null || esporte.isEmpty()) {
            return "";
        }

        // Capitalizar primeira letra
        String formatado = esporte.substring(0, 1).toUpperCase() +
                (esporte.length() > 1 ? esporte.substring(1) : "");

        // Remover underscores e substituir por espaços
        formatado = formatado.replace("_", " ");

        // Only the first character is upper-cased and the rest is kept as is; then underscores
        // become spaces, so "futebol_americano" becomes "Futebol americano" and "NFL" stays "NFL".
        return formatado;
    }

    /**
     * Mapeia o esporte para o recurso de ícone correspondente
     */
    private int getEsporteIcon(String esporte) {
        // Returns a drawable id, or 0, which tells onBindViewHolder to hide the icon.
        if (esporte == null || esporte.isEmpty()) {
            return 0;
        }

        // Lower-casing and trimming first lets " Futebol " match the alias "futebol".
        String key = esporte.toLowerCase().trim();
        String resourceName = null;

        // Mapear esporte para nome do recurso
        if (key.equals("futebol") || key.equals("football") || key.equals("soccer")) {
            // The exact soccer aliases are checked before the American-football branch, so plain
            // "futebol" lands here while "futebol americano" falls through to the next test.
            resourceName = "cfutebol";
        } else if (key.equals("futebol americano") || key.equals("american football") ||
                key.equals("futebolamericano") || key.equals("futebol_americano") || key.equals("nfl") ||
                key.equals("fbs") || key.equals("ncaaf") ||
                key.contains("fbs") || key.contains("ncaaf") || key.contains("nfl")) {
            // The contains checks also catch longer names: "NCAAF Playoffs" lower-cases to a key
            // containing "ncaaf" and gets this icon.
            resourceName = "cfutebolamericano";
        } else if (key.equals("volei") || key.equals("volleyball") || key.equals("vôlei")) {
            // Accented and unaccented spellings are both listed because the matching is exact.
            resourceName = "cvolei";
        } else if (key.equals("hockey") || key.equals("hóquei")) {
            resourceName = "chockei";
        } else if (key.equals("basquete") || key.equals("basketball")) {
            resourceName = "cbasquete";
        } else if (key.equals("tenis") || key.equals("tennis") || key.equals("tênis")) {
            resourceName = "ctenis";
        } else if (key.equals("luta") || key.equals("ufc") || key.equals("mma") ||
                key.equals("boxe") || key.equals("box")) {
            // All the combat-sport aliases share one icon.
            resourceName = "cufc";
        }

        // resourceName stays null for any name outside the alias lists, which skips both lookups.
        if (resourceName != null) {
            // Tentar obter o ID do recurso dinamicamente
            int resourceId = context.getResources().getIdentifier(
                    resourceName, "drawable", context.getPackageName());

            // Se o ID for válido (não 0), usar; senão, usar fallback
            if (resourceId != 0) {
                // getIdentifier returned a non-zero id, so a drawable with that name exists in
                // this package.
                Log.d("SportsTypeAdapter", "✅ Ícone encontrado para '" + esporte + "': " + resourceName);
                return resourceId;
            } else {
                // Fallback: tentar referência direta
                try {
                    // Direct R.drawable references are used when the lookup by name returns 0;
                    // each of the seven mapped names has its own branch here.
                    if (resourceName.equals("cfutebol")) {
                        return R.drawable.cfutebol;
                    } else if (resourceName.equals("cfutebolamericano")) {
                        return R.drawable.cfutebolamericano;
                    } else if (resourceName.equals("cvolei")) {
                        return R.drawable.cvolei;
                    } else if (resourceName.equals("chockei")) {
                        return R.drawable.chockei;
                    } else if (resourceName.equals("cbasquete")) {
                        return R.drawable.cbasquete;
                    } else if (resourceName.equals("ctenis")) {
                        return R.drawable.ctenis;
                    } else if (resourceName.equals("cufc")) {
                        return R.drawable.cufc;
                    }

                    Log.d("SportsTypeAdapter", "✅ Ícone encontrado (fallback) para '" + esporte + "': " + resourceName);
                } catch (Exception e) {
                    Log.w("SportsTypeAdapter", "⚠️ Erro ao obter ícone para '" + esporte + "': " + e.getMessage());
                }
            }
        } else {
            Log.d("SportsTypeAdapter", "⚠️ Nenhum mapeamento encontrado para esporte: '" + esporte + "'");
        }

        // Reached when no alias matched or when neither lookup produced an id.
        return 0; // Retorna 0 se não houver ícone para este esporte
    }

    /**
     * Holds the icon and label views, looked up once for each inflated row.
     */
    static class EsporteViewHolder extends RecyclerView.ViewHolder {
        ImageView ivIcon;
        TextView tvNome;

        EsporteViewHolder(View item) {
            super(item);
            ivIcon = item.findViewById(R.id.iv_esporte_icon);
            tvNome = item.findViewById(R.id.tv_esporte_nome);
        }
    }
}
