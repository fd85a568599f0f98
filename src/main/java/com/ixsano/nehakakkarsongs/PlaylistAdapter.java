package com.ixsano.nehakakkarsongs;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;

// SKELETON: contract only, to be implemented.
public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
  public interface OnTrackClickListener { void onTrackClick(int index); }
  public interface OnTrackMenuListener { void onTrackMenu(ContextMenu menu, int index); }

  Playlist playlist;

  public PlaylistAdapter(Context context, OnTrackClickListener clickListener, OnTrackMenuListener menuListener, Playlist playlist)
  {
    this.playlist = playlist;
  }

  public void setPlaylist(Playlist playlist) { this.playlist = playlist; notifyDataSetChanged(); }

  @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) { return new RecyclerView.ViewHolder(new View(parent.getContext())) {}; }
  @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {}
  @Override public int getItemCount() { return playlist != null ? playlist.size() : 0; }
}
