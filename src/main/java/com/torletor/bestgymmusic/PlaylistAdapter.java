/*
 * Binds each position of the current Playlist to a row inflated from the caller's layout id,
 * reading title, description and current state from the playlist at bind time. Tap and long-press
 * listeners are attached once per holder; they look up the holder's position when fired and pass
 * it to the screen's callbacks. The adapter doesn't watch the playlist, so a new current track
 * shows only after setPlaylist or a notify call rebinds the rows.
 */
package com.torletor.bestgymmusic;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of a screen's playlist, from the screen's own row layout. A tap selects the track, a long
 * press opens its context menu, and the current track's row shows its icon.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

	public interface ItemClickListener {
		void onTrackSelected(int position);
	}

	public interface ContextMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	static class ViewHolder extends RecyclerView.ViewHolder {
		final ImageView icon;
		final TextView title;
		final TextView description;

		ViewHolder(View row) {
			super(row);
			icon = (ImageView) row.findViewById(R.id.row_icon);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
		}
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuListener contextMenuListener;
	private final int rowLayoutId;
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener,
			ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutId) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayoutId = rowLayoutId;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Redraws every row, since the new playlist may differ in size and contents.
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		// A null playlist shows no rows, so onBindViewHolder is only called while the playlist is
		// non-null.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayoutId, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Read at click time rather than bind time, because the holder may have been
				// rebound to another position since; NO_POSITION is skipped.
				int position = holder.getAdapterPosition();
				if (clickListener != null && position != RecyclerView.NO_POSITION) {
					clickListener.onTrackSelected(position);
				}
			}
		});
		// Setting this listener makes the row long-clickable, so a long press builds the menu for
		// the row's current position.
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				int position = holder.getAdapterPosition();
				if (contextMenuListener != null && position != RecyclerView.NO_POSITION) {
					contextMenuListener.onCreateTrackContextMenu(menu, position);
				}
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		// A null or empty title falls back to the track's url.
		String title = item.title != null && item.title.length() > 0 ? item.title : item.url;
		// A row layout may omit any of the three views, so each one is null-checked.
		if (holder.title != null) {
			holder.title.setText(title);
		}
		if (holder.description != null) {
			boolean hasDescription = item.description != null && item.description.length() > 0;
			// The text is reset even when hidden, because recycled rows keep old values; GONE also
			// removes the line's space.
			holder.description.setText(hasDescription ? item.description : "");
			holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
		}
		boolean current = playlist.isCurrentIndex(position);
		holder.itemView.setSelected(current);
		if (holder.icon != null) {
			// INVISIBLE rather than GONE keeps the icon's space, so titles stay aligned whether or
			// not a row is current.
			holder.icon.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
		}
	}
}
