/*
 * Reads the screen's Playlist for titles, descriptions and the current index, and for the player
 * state AudioService mirrors into it. The offline cache is read through the map AudioCacheService
 * holds for "audio_cache.dat". Each row's description joins the track's own text with a state
 * word. Taps and menu requests pass the adapter position to the screen's listeners. The screen's
 * menu handler can tell an added entry by its group and read the track's position from its item
 * id.
 */
package com.mivorio.dev452380.app468728;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A row per track of a screen's playlist: its title, its description and the state of the track
 * in the player and the offline cache. A tap plays the track; a long press opens the row's menu,
 * which the screen fills, and to which the adapter adds the cache and player entries (groups
 * 11-19, item id = position) that fit the track's kind and states.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    /**
     * Each number serves as a menu group id, one per action.
     */
    static final int DOWNLOAD_AND_PLAY = 11, DOWNLOAD = 12, CANCEL = 13, PLAY = 14, RESUME = 15, PAUSE = 16,
            STOP = 17, PLAY_FROM_BEGINNING = 18, DELETE = 19;

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                            Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, since positions and the current index can all differ in the new
        // list.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        String state = stateText(position, item);
        String description = item.description != null ? item.description : "";
        // The two parts are joined with " · " only when both are present, e.g. "Live set ·
        // Playing". An empty state shows the description alone, and an empty description shows the
        // state alone.
        holder.description.setText(state.length() == 0 ? description : description.length() == 0 ? state : description + " · " + state);
        // The activated state marks the current track's row.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    /** The cache's record of a track, as AudioCacheService keeps it, or null. */
    private static CacheItem cacheItem(AudioItem item) {
        AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
        // contains is checked first, so a track the cache does not know gives null instead of
        // getItem's fallback. getItem also moves the entry to the recently used end of the cache's
        // order.
        return map != null && map.contains(item.url) ? map.getItem(item.url) : null;
    }

    private String stateText(int position, AudioItem item) {
        // For the current track the player's state wins unless it is Stopped, e.g. "Paused".
        // Otherwise the cache's state shows, and READY shows nothing.
        if (playlist.isCurrentIndex(position) && playlist.playerState != AudioService.PlayerState.Stopped) {
            return playlist.playerState.name();
        }
        CacheItem cached = cacheItem(item);
        return cached != null && cached.state != CacheItem.CacheState.READY ? cached.state.name() : "";
    }

    private void addEntries(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null) return;
        CacheItem cached = cacheItem(item);
        // A track the cache does not know is treated as READY and not kept.
        CacheItem.CacheState cacheState = cached != null ? cached.state : CacheItem.CacheState.READY;
        boolean kept = cached != null && cached.keep;
        boolean current = playlist.isCurrentIndex(position);
        // Only the current track can have a player state; every other row counts as Stopped.
        AudioService.PlayerState playerState = current ? playlist.playerState : AudioService.PlayerState.Stopped;
        // A FILE track that is queued or downloading offers Cancel. One that is not kept offers
        // Download and play and Download, and a kept one offers neither.
        if (item.isCacheable() && !item.type.isLive()) {
            if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                menu.add(CANCEL, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
            } else if (!kept) {
                menu.add(DOWNLOAD_AND_PLAY, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                menu.add(DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_download);
            }
        }
        // The current track, when paused, gets Resume, Stop and Play from beginning. A STREAM
        // track that is not current gets Play only.
        if (playerState == AudioService.PlayerState.Paused) {
            menu.add(RESUME, position, Menu.NONE, R.string.audio_context_menu_resume);
        } else if (playerState == AudioService.PlayerState.Stopped) {
            menu.add(PLAY, position, Menu.NONE, R.string.audio_context_menu_play);
        } else {
            menu.add(PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
        }
        if (playerState != AudioService.PlayerState.Stopped) {
            menu.add(STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
        }
        // Live streams never offer this entry. Other tracks offer it while they are loaded in the
        // player, or when the cache recorded progress above 0.
        if (!item.type.isLive() && (playerState != AudioService.PlayerState.Stopped || (cached != null && cached.progress > 0))) {
            menu.add(PLAY_FROM_BEGINNING, position, Menu.NONE, R.string.audio_context_menu_play_from_beginning);
        }
        // Delete is offered only for a kept file, whatever its state.
        if (kept) {
            menu.add(DELETE, position, Menu.NONE, R.string.audio_context_menu_delete);
        }
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(android.R.id.text1);
            description = (TextView) row.findViewById(android.R.id.text2);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the row's current place, which can differ from the position
            // it was bound at after the list changed.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            int position = getAdapterPosition();
            // The screen's entries are added first, so the adapter's entries follow them in the
            // menu.
            menuListener.onCreateContextMenu(menu, position);
            addEntries(menu, position);
        }
    }
}
