/*
 * A screen hands the adapter its listeners, row layout and playlist once, then calls setPlaylist
 * whenever the list or its current track changes. Each bind reads the playlist's current index and
 * player state afresh, so a redraw is the only way a new state reaches the rows. Row taps and long
 * presses look up the row's position only when they happen and pass it on to the screen.
 */
package com.music.ciumeira;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each in the screen's row layout (R.id.row_state,
 * R.id.row_title, R.id.row_description). The current track's row is marked activated and shows
 * the playlist's player state (playing or paused). A tap goes to the ItemClickListener and a
 * long press builds the row's context menu through the ContextMenuListener, both with the row's
 * position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
    public interface ItemClickListener
    {
        void onItemClick(int position);
    }

    public interface ContextMenuListener
    {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * Finds the three views once, when a row is inflated, so binding a reused row does not search
     * its view tree again.
     */
    static class RowHolder extends RecyclerView.ViewHolder
    {
        final ImageView state;
        final TextView title;
        final TextView description;

        RowHolder(View row)
        {
            super(row);
            state = (ImageView) row.findViewById(R.id.row_state);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutId;
    /**
     * May be null: getItemCount then returns 0, so onBindViewHolder is never called and never
     * reads it unguarded.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener contextMenuListener,
            Playlist playlist, int rowLayoutId)
    {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    // Shows another playlist (or the same one after a change) and redraws every row.
    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    // The AudioItem at the position, or null.
    public Object getItem(int position)
    {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Passing the parent with false gives the row the parent's layout params but leaves adding
        // it to the RecyclerView.
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayoutId, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The position is read at tap time, not when the holder is made, because a holder
                // is reused for other positions as the list scrolls.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
        {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
            {
                // As with taps, the position is read when the menu is built, so the menu acts on
                // the row that was pressed.
                contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position)
    {
        // getItem returns null for a position outside the list, so the texts are cleared rather
        // than failing.
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);

        holder.title.setText(item != null ? item.title : null);
        String description = item != null ? item.description : null;
        holder.description.setText(description);
        // An empty or null description is hidden with GONE, so the title row takes no blank second
        // line.
        holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);

        // Set on every bind, true or false, so a reused row does not keep the mark of the track it
        // showed before.
        holder.itemView.setActivated(current);
        int stateIcon = 0;
        if(current && playlist.playerState != null)
        {
            switch(playlist.playerState)
            {
                // Preparing shows the play icon like Playing; Stopped and any other state fall to
                // default and show none.
                case Preparing:
                case Playing:
                    stateIcon = android.R.drawable.ic_media_play;
                    break;
                case Paused:
                    stateIcon = android.R.drawable.ic_media_pause;
                    break;
                default:
                    break;
            }
        }
        if(stateIcon != 0)
        {
            holder.state.setImageResource(stateIcon);
        }
        else
        {
            // Cleared explicitly so a recycled row does not keep the icon of a row that was
            // current before.
            holder.state.setImageDrawable(null);
        }
    }
}
