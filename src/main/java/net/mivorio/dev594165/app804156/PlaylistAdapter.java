/*
 * Binds a Playlist to RecyclerView rows. getItemCount and getItem read straight from the current
 * list, so a null list shows no rows, and setPlaylist swaps lists and rebinds them all. Each row's
 * listeners are attached once per holder and look up the holder's position when the event happens,
 * handing it to the two callbacks. onBindViewHolder sets the text and the two marks.
 */
package net.mivorio.dev594165.app804156;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

/**
 * Shows a playlist, one row per track from the given row layout: its title and description, a
 * mark on the current track and one on a track whose download is in the cache. A tap plays the
 * row through ItemClickListener; a long press opens the context menu that ContextMenuListener
 * fills.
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

    static class RowHolder extends RecyclerView.ViewHolder
    {
        final TextView title;
        final TextView description;
        final View currentMark;
        final View cachedMark;

        RowHolder(View row)
        {
            super(row);
            title = (TextView)row.findViewById(R.id.title);
            description = (TextView)row.findViewById(R.id.description);
            currentMark = row.findViewById(R.id.current_mark);
            cachedMark = row.findViewById(R.id.cached_mark);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    /**
     * Replaced only through setPlaylist, so every change is followed by a refresh of the rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener contextMenuListener,
                           Playlist playlist, int rowLayoutRes)
    {
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /**
     * Shows another list, or none for null.
     */
    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // Refreshes every row, since the new list may share no tracks or current index with the
        // old.
        notifyDataSetChanged();
    }

    /**
     * The track at position; null without a list or for a position outside it.
     */
    public AudioItem getItem(int position)
    {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount()
    {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // RecyclerView adds the row itself, so the row is inflated with the parent's layout params
        // but not attached to it.
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayoutRes, parent, false));

        // The position is read when the row is used, since rows are reused for other tracks
        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // getAdapterPosition gives RecyclerView.NO_POSITION (-1) when the row has no bound
                // position at that moment, and that -1 is passed on as it is.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
        {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
            {
                contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position)
    {
        // getItemCount is 0 without a list, so binding happens only with a list set and a position
        // in range, and item is not null here.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // INVISIBLE keeps the mark's space, so titles line up whether a row is current or not.
        holder.currentMark.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
        // The cache names a download's file after its uri and puts it there only once it is whole
        holder.cachedMark.setVisibility(item.isCacheable() && new File(AudioCacheMap.EMPTY.generatePath(item.uri)).exists()
                ? View.VISIBLE : View.GONE);
    }
}
