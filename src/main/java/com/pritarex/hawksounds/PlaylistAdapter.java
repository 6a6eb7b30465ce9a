/*
 * Shows a playlist as RecyclerView rows. getItemCount and onBindViewHolder read the playlist
 * field, and setPlaylist replaces it and then redraws every row. Each row shows the item's title,
 * or its uri when the title is null or empty. The row holding the playlist's current index is
 * activated and shows a play icon while the player state is Playing or Preparing, a pause icon
 * when Paused, and no icon otherwise. Taps and context-menu requests on a row go to the two
 * listeners with the row's adapter position.
 */
package com.pritarex.hawksounds;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * A row per track with its title and, on the current track, its play state. A tap plays the
 * track; a long press opens the track's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {
    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    /**
     * Package-visible, so it can also be assigned directly, but only setPlaylist calls
     * notifyDataSetChanged.
     */
    Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener,
                           OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, since any title may differ and the current index may sit elsewhere
        // in the new playlist.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist shows an empty list, so onBindViewHolder is never reached without one.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent is passed so the row layout's params resolve against it; attachToRoot is
        // false because the RecyclerView adds the row itself.
        return new TrackViewHolder(inflater.inflate(R.layout.audio_track_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        boolean current = playlist.isCurrentIndex(position);
        // The activated state marks the current row for any state-aware background.
        holder.itemView.setActivated(current);
        AudioService.PlaybackState state = playlist.playerState;
        // Preparing shows the play icon too, so a track that is about to start already looks
        // playing.
        if (current && (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)) {
            holder.state.setImageResource(R.drawable.ic_play_arrow_black_24dp);
            holder.state.setVisibility(View.VISIBLE);
        } else if (current && state == AudioService.PlaybackState.Paused) {
            holder.state.setImageResource(R.drawable.ic_pause_black_24dp);
            holder.state.setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so a row without an icon takes no space for it.
            holder.state.setVisibility(View.GONE);
        }
    }

    final class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final ImageView state;

        TrackViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.track_row_title);
            state = (ImageView) itemView.findViewById(R.id.track_row_state);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition gives the row's position when tapped, not when bound, so
                    // it stays right after items move; it is NO_POSITION (-1) while the data is
                    // being changed.
                    clickListener.onTrackClick(getAdapterPosition());
                }
            });
            itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                    // Uses the position at menu time for the same reason as the tap.
                    contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
                }
            });
        }
    }
}
