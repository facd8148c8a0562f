/*
 * Supplies RecyclerView rows from a Playlist, inflating whichever row layout the screen passes in,
 * so several screens can share the adapter. Taps and context-menu requests go to the two listeners
 * with the holder's position as it is at event time, not at bind time. A null playlist gives zero
 * rows, and setPlaylist swaps the data and redraws every row. The current-track marker is chosen
 * while binding from playlist.getCurrentIndex(), so a change of current index shows only once rows
 * are rebound.
 */
package com.brabenex.suaraburungtakur.suaraburung;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of a screen's playlist: title, description and, on the current track, a marker. A tap
 * selects the track; a long press builds the track's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    /**
     * The position comes from getAdapterPosition, so it can be RecyclerView.NO_POSITION (-1) while
     * the row is being removed or the data is pending a layout.
     */
    public interface OnTrackSelectedListener {
        void onTrackSelected(int position);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    /**
     * Finds the three child views once per inflated row, so binding a reused row needs no view
     * lookups.
     */
    static class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView state;

        TrackViewHolder(View row) {
            super(row);
            // Every layout passed as rowLayoutResId needs row_title, row_description and
            // row_state, or these fields are null and binding throws NullPointerException.
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (ImageView) row.findViewById(R.id.row_state);
        }
    }

    private final LayoutInflater inflater;
    private final OnTrackSelectedListener onTrackSelectedListener;
    private final OnTrackContextMenuListener onTrackContextMenuListener;
    private final int rowLayoutResId;
    /**
     * Not final because setPlaylist replaces it, and null counts as an empty list.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackSelectedListener onTrackSelectedListener,
                           OnTrackContextMenuListener onTrackContextMenuListener, Playlist playlist,
                           int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.onTrackSelectedListener = onTrackSelectedListener;
        this.onTrackContextMenuListener = onTrackContextMenuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    /**
     * null for a position with no track.
     */
    public AudioItem getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The new playlist can differ in any row, so every row is invalidated rather than a range.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false applies the parent's layout params while leaving
        // it to RecyclerView to add the view.
        final TrackViewHolder holder = new TrackViewHolder(inflater.inflate(rowLayoutResId, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Listeners are set once per holder, so reading the position at click time makes a
                // recycled holder report the row it now shows.
                onTrackSelectedListener.onTrackSelected(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                onTrackContextMenuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // Positions come from the range set by getItemCount, so the playlist and the item are
        // non-null here.
        AudioItem item = getItem(position);
        // A track with a null or empty title shows its uri instead, e.g. "birds/a.mp3".
        String title = (item.title != null && item.title.length() > 0) ? item.title : item.uri;
        holder.title.setText(title);
        boolean hasDescription = item.description != null && item.description.length() > 0;
        holder.description.setText(hasDescription ? item.description : "");
        // GONE removes the empty line's space, while the marker uses INVISIBLE to keep its space
        // so titles stay aligned across rows.
        holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
        // Only the current track shows the marker.
        holder.state.setVisibility(position == playlist.getCurrentIndex() ? View.VISIBLE : View.INVISIBLE);
    }
}
