package com.torravex.russianpopsinger.pupularsong.egorkreednewsong;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each with title and description. The current track has a
 * bold title and a highlighted background. A click on a row and a long press on it are handed to
 * the listeners with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemContextMenuListener {
        void onItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener contextMenuListener;
    private final int rowLayout;
    private final int highlightColor;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
            ItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
        this.highlightColor = ThemeUtils.resolveAttrColor(context, R.attr.colorControlHighlight);
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * The AudioItem at the position, or null when there is none.
     */
    public AudioItem getItem(int position) {
        return (playlist != null ? playlist.getItem(position) : null);
    }

    @Override
    public int getItemCount() {
        return (playlist != null ? playlist.size() : 0);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        String title = (item != null ? item.title : null);
        String description = (item != null ? item.description : null);

        holder.titleView.setText(title);
        holder.descriptionView.setText(description);
        holder.descriptionView.setVisibility(description != null && description.length() > 0 ?
                View.VISIBLE : View.GONE);

        boolean current = playlist.isCurrentIndex(position);
        holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.itemView.setBackgroundColor(current ? highlightColor : Color.TRANSPARENT);
    }

    /**
     * The row's listeners read its position when they fire, so they stay right after the list
     * changes. The context menu listener also makes the row long-clickable; Android then sends
     * the chosen menu item to the activity's onContextItemSelected.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView descriptionView;

        ViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.audio_row_title);
            descriptionView = itemView.findViewById(R.id.audio_row_description);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onItemContextMenu(menu, getAdapterPosition());
        }
    }
}
