/*
 * Binds each entry of a Playlist to a row inflated from playlist_item, so the adapter holds no
 * copy of the data and reads the playlist on every bind. The playlist decides which row counts as
 * current. Both listeners are optional, and each row passes on its position from when it was last
 * bound. A null playlist shows as an empty list until setPlaylist supplies one and redraws every
 * row.
 */
package com.fenroren.housemusikDJremixdangdut;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A row per playlist item: its title, marked when it is the current track, and its description.
 * A tap selects the row; a long press opens the activity's context menu for it.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
    /**
     * Goes in front of the current track's title, and the trailing space keeps it apart from the
     * title text.
     */
    private static final String CURRENT_MARK = "\u25B6 ";

    public interface ItemSelectListener {
        void onItemSelected(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int index);
    }

    /**
     * Assigning this field directly does not tell the RecyclerView anything, whereas setPlaylist
     * also triggers a full redraw.
     */
    public Playlist playlist;

    private final LayoutInflater inflater;

    private final ItemSelectListener selectListener;

    private final ContextMenuListener menuListener;

    public PlaylistAdapter(Context context, ItemSelectListener selectListener,
                           ContextMenuListener menuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.selectListener = selectListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound because the new playlist may differ in size, items and current
        // index.
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent lets the row's XML layout params apply, while attachToRoot false
        // leaves adding the view to the RecyclerView.
        return new ViewHolder(inflater.inflate(R.layout.playlist_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // A null item still gives a row with an empty title and no description, so a null item at
        // the current index shows only the mark.
        AudioItem item = playlist.getItem(position);
        String title = (item != null) ? item.title : "";
        if (playlist.isCurrentIndex(position))
            title = CURRENT_MARK + title;
        holder.titleView.setText(title);

        String description = (item != null) ? item.description : "";
        holder.descriptionView.setText(description);
        // GONE rather than INVISIBLE, so an empty description takes no space in the row.
        holder.descriptionView.setVisibility(
                (description.length() > 0) ? View.VISIBLE : View.GONE);

        // Listeners are set again on every bind because holders are recycled, and each one
        // captures the position from this bind.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectListener != null)
                    selectListener.onItemSelected(position);
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view,
                                            ContextMenu.ContextMenuInfo menuInfo) {
                if (menuListener != null)
                    menuListener.onCreateItemContextMenu(menu, position);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Reports zero rows while no playlist is set, so onBindViewHolder is not reached with a
        // null playlist.
        return (playlist != null) ? playlist.size() : 0;
    }

    /**
     * Looks up the two text views once per inflated row so that binding does not search the layout
     * again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;

        final TextView descriptionView;

        public ViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.item_title);
            descriptionView = (TextView) itemView.findViewById(R.id.item_description);
        }
    }
}
