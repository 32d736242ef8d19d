/*
 * Shows Campeonato items as tappable cards with abbreviated name and logo, and reports taps to an
 * optional listener. The list given to the constructor is stored by reference and read on every
 * bind and click, so the caller owns its contents. At most one item is marked selected by id.
 * setSelectedCampeonatoId stores the id and rebinds every row, and bind compares each item's id
 * with it to set the card's selected state, stroke width and content description.
 */
package com.dalnero.fusion.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.dalnero.fusion.R;
import com.dalnero.fusion.models.Campeonato;
import com.dalnero.fusion.utils.SportsImageLoader;

import java.util.List;

public class CampeonatosAdapter extends RecyclerView.Adapter<CampeonatosAdapter.CampeonatoViewHolder> {

    private final Context context;
    private final List<Campeonato> campeonatos;
    private OnCampeonatoClickListener listener;
    private final SportsImageLoader imageLoader;
    /**
     * Null until set, so no item matches and no card is marked selected.
     */
    private String selectedCampeonatoId = null;

    public interface OnCampeonatoClickListener {
        void onCampeonatoClick(Campeonato campeonato);
    }

    public CampeonatosAdapter(Context context, List<Campeonato> campeonatos, SportsImageLoader imageLoader) {
        this.context = context;
        this.campeonatos = campeonatos;
        this.imageLoader = imageLoader;
    }
    
    public void setSelectedCampeonatoId(String id) {
        this.selectedCampeonatoId = id;
        // The old and new selected cards may be anywhere in the list, so every row is rebound
        // instead of tracking the previous position.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public CampeonatoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_campeonato, parent, false);
        return new CampeonatoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CampeonatoViewHolder holder, int position) {
        Campeonato campeonato = campeonatos.get(position);
        holder.bind(campeonato);
    }

    @Override
    public int getItemCount() {
        return campeonatos.size();
    }

    public void setOnCampeonatoClickListener(OnCampeonatoClickListener listener) {
        this.listener = listener;
    }

    class CampeonatoViewHolder extends RecyclerView.ViewHolder {
        private final MaterialCardView container;
        private final ImageView campLogo;
        private final TextView campName;

        public CampeonatoViewHolder(@NonNull View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.linearcamp);
            campLogo = itemView.findViewById(R.id.CampLogo);
            campName = itemView.findViewById(R.id.CampName);

            container.setOnClickListener(v -> {
                // The position is read at tap time rather than at bind, so it stays right after
                // inserts or moves. NO_POSITION means the holder is being removed or its data
                // awaits layout, and the tap is then ignored.
                int pos = getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION && listener != null) {
                    listener.onCampeonatoClick(campeonatos.get(pos));
                }
            });
        }

        public void bind(Campeonato campeonato) {
            campName.setText(campeonato.getNomeAbreviado());

            // With no image loader the logo URL is not loaded and a static placeholder is shown.
            if (imageLoader != null) {
                imageLoader.loadCampeonatoLogo(campeonato.getLogoUrl(), campLogo);
            } else {
                campLogo.setImageResource(R.drawable.placeholder_poster);
            }
            
            // Highlight selected
            boolean isSelected = campeonato.getId().equals(selectedCampeonatoId);
            // The item's id is the receiver of equals, so a null selectedCampeonatoId gives false
            // and selects nothing. The selected card gets a stroke of 4 and all others 1.
            container.setSelected(isSelected);
            // Thicker stroke marks the selected item
             container.setStrokeWidth(isSelected ? 4 : 1);
             
             // Appends the selection state so accessibility services announce which card is
             // selected.
             container.setContentDescription("Campeonato " + campeonato.getNome() + (isSelected ? " selecionado" : ""));
        }
    }
}
