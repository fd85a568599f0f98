/*
 * Binds a Playlist to a RecyclerView whose rows are single TextViews, each showing a track title,
 * in bold for the current index. Taps and long-press menus report the row's adapter position to
 * the listeners given at construction. setPlaylist swaps in another list and redraws every row.
 */
package com.ixsano.nehakakkarsongs;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** One row per track showing its title, the current track in bold; a tap plays it, a long press opens its menu. */
public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
  public interface OnTrackClickListener { void onTrackClick(int index); }
  public interface OnTrackMenuListener { void onTrackMenu(ContextMenu menu, int index); }

  /**
   * Package-visible and replaced by setPlaylist. A null playlist shows no rows.
   */
  Playlist playlist;
  private final LayoutInflater inflater;
  private final OnTrackClickListener clickListener;
  private final OnTrackMenuListener menuListener;

  public PlaylistAdapter(Context context, OnTrackClickListener clickListener, OnTrackMenuListener menuListener, Playlist playlist)
  {
    this.inflater = LayoutInflater.from(context);
    this.clickListener = clickListener;
    this.menuListener = menuListener;
    this.playlist = playlist;
  }

  public void setPlaylist(Playlist playlist)
  {
    this.playlist = playlist;
    notifyDataSetChanged();
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
  {
    // Listeners are attached once per holder and read its position when the event happens, so a
    // recycled row reports the track it currently shows.
    final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(this.inflater.inflate(R.layout.playlist_row, parent, false)) {};
    holder.itemView.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        // getAdapterPosition can be NO_POSITION (-1) while the list is changing, and the listener
        // receives that value as it is.
        PlaylistAdapter.this.clickListener.onTrackClick(holder.getAdapterPosition());
      }
    });
    // The menu's items go to the screen's onContextItemSelected, as for any context menu.
    holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
    {
      @Override
      public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info)
      {
        PlaylistAdapter.this.menuListener.onTrackMenu(menu, holder.getAdapterPosition());
      }
    });
    return holder;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
  {
    // The row layout's root must be a TextView, or this cast throws.
    TextView title = (TextView) holder.itemView;
    AudioItem item = this.playlist.getItem(position);
    title.setText(item != null ? item.title : null);
    // Only the row equal to the playlist's current index is bold. After the index changes, rows
    // must be rebound before the bold moves.
    title.setTypeface(null, this.playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
  }

  @Override
  public int getItemCount() { return this.playlist != null ? this.playlist.size() : 0; }
}
