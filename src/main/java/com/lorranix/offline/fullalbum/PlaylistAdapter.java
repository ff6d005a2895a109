/*
 * Binds each track of a Playlist to a row from the given layout, and passes row clicks and context
 * menu requests back as adapter positions. setPlaylist swaps the data and redraws all rows;
 * without a playlist the list is empty. Each bind picks at most one state icon. The current row
 * shows play or pause from the playlist's playerState, and a row that gets no such icon falls back
 * to the cache map entry for its uri. A spinner shows while the current track is preparing or a
 * copy is queued or downloading.
 */
package com.lorranix.offline.fullalbum;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row each. The current track is set in bold with the player's
 * state; other tracks show the state of their offline copy, from the cache map of the shared cache
 * file.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    public interface TrackClickListener {
        void onTrackClick(int position);
    }

    /**
     * Fills the context menu of a row; the menu's item ids carry the position.
     */
    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final OnItemContextMenuListener menuListener;
    private final int rowLayoutId;
    /**
     * Replaced by setPlaylist and may be null; every reader checks for that.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context ctx, TrackClickListener clickListener, OnItemContextMenuListener menuListener,
            Playlist playlist, int rowLayoutId) {
        inflater = LayoutInflater.from(ctx);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list may differ, so every row is bound again.
        notifyDataSetChanged();
    }

    /**
     * The item at position, or null without a playlist or for an invalid position.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // 0 without a playlist, so the list shows no rows.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        return new TrackViewHolder(inflater.inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // A position with no item leaves the row as it was.
        if (item == null) {
            return;
        }
        holder.title.setText(item.title);
        // A null or empty description is hidden with GONE, so it takes no space.
        boolean hasDescription = item.description != null && item.description.length() > 0;
        holder.description.setText(hasDescription ? item.description : "");
        holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);

        // 0 means no icon; busy decides whether the spinner shows.
        int stateIcon = 0;
        boolean busy = false;
        // getCurrentIndex is -1 when there is no current track, so then no row counts as current.
        boolean current = playlist.getCurrentIndex() == position;
        if (current) {
            switch (playlist.playerState) {
                // Preparing turns the spinner on and falls through to share the play icon with
                // Playing.
                case Preparing:
                    busy = true;
                    // fall through
                case Playing:
                    stateIcon = android.R.drawable.ic_media_play;
                    break;
                case Paused:
                    stateIcon = android.R.drawable.ic_media_pause;
                    break;
                // Stopped and any other state leave stateIcon at 0, so the cache state is shown
                // instead.
                default:
                    break;
            }
        }
        // This branch runs for every non-current row, and also for a current row whose player
        // state gave no icon.
        if (stateIcon == 0) {
            // Looked up by the shared cache file name; a null map or a track with no entry gives
            // no icon.
            AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
            CacheItem cacheItem = cache != null ? cache.getItem(item.uri) : null;
            if (cacheItem != null) {
                // A finished download takes precedence over its state; any state other than QUEUED
                // or DOWNLOADING leaves the icon at 0.
                if (cacheItem.downloaded) {
                    stateIcon = android.R.drawable.stat_sys_download_done;
                } else if (cacheItem.state == CacheItem.CacheState.QUEUED
                        || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    stateIcon = android.R.drawable.stat_sys_download;
                    busy = true;
                }
            }
        }
        holder.state.setImageResource(stateIcon);
        // INVISIBLE, not GONE, keeps the icon's space in the layout.
        holder.state.setVisibility(stateIcon != 0 ? View.VISIBLE : View.INVISIBLE);
        holder.progress.setVisibility(busy ? View.VISIBLE : View.GONE);
        // Set in both cases because rows are recycled; otherwise a reused row would keep the bold
        // of its earlier track.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
    }

    class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final ImageView state;
        final TextView title;
        final TextView description;
        final ProgressBar progress;

        TrackViewHolder(View row) {
            super(row);
            state = (ImageView) row.findViewById(R.id.row_state);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            progress = (ProgressBar) row.findViewById(R.id.row_progress);
            // The bar only spins; it never shows an amount.
            progress.setIndeterminate(true);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives the row's current position, which can be
            // RecyclerView.NO_POSITION (-1) while the data is changing; it is passed on as is.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // The same position is used for the menu, so the listener can put it into the item
            // ids.
            menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
