/*
 * Shows football matches as two-line text rows: team display names on the first line, status and
 * an optional score on the second. The home team's logo is used as the icon. Live, finished and
 * highlighted matches get different text colors, alpha and elevation. updateJogos replaces the
 * whole list and rebinds every row, and a click maps the holder position back into the current
 * list for the listener. Rows reuse the platform ids android.R.id.text1 and android.R.id.icon
 * inside the app's own layout.
 */
package com.dalnero.fusion.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dalnero.fusion.R;
import com.dalnero.fusion.models.Jogo;
import com.dalnero.fusion.utils.SportsImageLoader;

import java.util.List;

public class JogosAdapter extends RecyclerView.Adapter<JogosAdapter.JogoViewHolder> {

    private final Context context;
    private List<Jogo> jogos;
    private final SportsImageLoader imageLoader;
    private OnJogoClickListener listener;

    public JogosAdapter(Context context, List<Jogo> jogos, SportsImageLoader imageLoader) {
        this.context = context;
        this.jogos = jogos;
        this.imageLoader = imageLoader;
    }

    @SuppressLint("NotifyDataSetChanged")
    public void updateJogos(List<Jogo> newJogos) {
        this.jogos = newJogos;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public JogoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates with the context given to the adapter rather than the parent's context.
        View view = LayoutInflater.from(context).inflate(R.layout.item_jogo, parent, false);
        return new JogoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull JogoViewHolder holder, int position) {
        Jogo jogo = jogos.get(position);
        holder.bind(jogo);
    }

    @Override
    public int getItemCount() {
        // The list is stored by the constructor and updateJogos without a null check, so callers
        // must pass a non-null list.
        return jogos.size();
    }

    public void setOnJogoClickListener(OnJogoClickListener listener) {
        this.listener = listener;
    }

    public interface OnJogoClickListener {
        void onJogoClick(Jogo jogo);
    }

    class JogoViewHolder extends RecyclerView.ViewHolder {
        private final View container;
        private final TextView tvJogoInfo;
        private final ImageView ivIcon;

        public JogoViewHolder(@NonNull View itemView) {
            super(itemView);
            this.container = itemView;
            // Usando IDs nativos do Android
            this.tvJogoInfo = itemView.findViewById(android.R.id.text1);
            this.ivIcon = itemView.findViewById(android.R.id.icon);

            itemView.setOnClickListener(v -> {
                // NO_POSITION appears while the row is being removed or re-laid out; the check
                // avoids an index error, and the lookup uses whichever list updateJogos last set.
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && listener != null) {
                    listener.onJogoClick(jogos.get(position));
                }
            });
        }

        public void bind(Jogo jogo) {
            if (jogo == null) return;

            // Montar texto do jogo
            StringBuilder info = new StringBuilder();

            // Linha 1: Times
            if (jogo.getTimeCasa() != null && jogo.getTimeVisitante() != null) {
                // The team line is written only when both teams are known. The newline is added
                // either way, so the status always sits on the second line.
                info.append(jogo.getTimeCasa().getNomeExibicao())
                        .append(" vs ")
                        .append(jogo.getTimeVisitante().getNomeExibicao());
            }

            info.append("\n");

            // Linha 2: Status
            info.append(jogo.getStatusFormatado());

            // Placar (se houver)
            if (jogo.getPlacar() != null && (jogo.isFinalizado() || jogo.isAoVivo())) {
                // A score is shown only for live or finished matches, for example "Finalizado - 2
                // x 1", so a scheduled match with a score object shows only its status.
                info.append(" - ").append(jogo.getPlacar().getPlacarFormatado());
            }

            if (tvJogoInfo != null) {
                tvJogoInfo.setText(info.toString());
            }

            // Carregar logo do time casa como ícone
            if (imageLoader != null && ivIcon != null && jogo.getTimeCasa() != null) {
                String logoUrl = jogo.getTimeCasa().getLogoUrl();
                // An empty or missing logo URL falls back to a bundled drawable. With no image
                // loader, no icon view or no home team, the icon is left as it was.
                if (logoUrl != null && !logoUrl.isEmpty()) {
                    imageLoader.loadTeamLogo(logoUrl, ivIcon);
                } else {
                    // Ícone padrão se não houver logo
                    ivIcon.setImageResource(R.drawable.apifutebol);
                }
            }

            // Atualizar estado visual baseado no status
            updateVisualState(jogo);

            // Configurar acessibilidade
            if (jogo.getTimeCasa() != null && jogo.getTimeVisitante() != null) {
                // The spoken description uses getNome rather than the display name used on screen,
                // and it is set only when both teams are present.
                String contentDescription = jogo.getTimeCasa().getNome() +
                        " versus " + jogo.getTimeVisitante().getNome() +
                        ", " + jogo.getStatusFormatado();
                container.setContentDescription(contentDescription);
            }
        }

        private void updateVisualState(Jogo jogo) {
            if (jogo == null || tvJogoInfo == null) return;

            // Live is checked before finished, so a match flagged as both is drawn in red at full
            // opacity; finished matches are dimmed to 0.8 alpha.
            if (jogo.isAoVivo()) {
                // Jogo ao vivo - destacar
                tvJogoInfo.setTextColor(context.getColor(android.R.color.holo_red_light));
                container.setAlpha(1.0f);
            } else if (jogo.isFinalizado()) {
                // Jogo finalizado - escurecer levemente
                tvJogoInfo.setTextColor(context.getColor(android.R.color.white));
                container.setAlpha(0.8f);
            } else {
                // Jogo agendado - cor padrão
                tvJogoInfo.setTextColor(context.getColor(android.R.color.white));
                container.setAlpha(1.0f);
            }

            // Adicionar destaque para jogos importantes
            if (jogo.isDestaque()) {
                container.setElevation(8f);
            }
        }
    }
}
