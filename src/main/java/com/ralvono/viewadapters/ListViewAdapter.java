/*
 * Renders each Torrent as a list row showing its size, its quality and a health label derived from
 * its seed count. Rows are recycled: the first inflation stores a ViewHolder in the view's tag,
 * and later calls reuse it.
 */
package com.ralvono.viewadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ralvono.R;
import com.ralvono.torrentfetcher.models.Torrent;

import java.util.ArrayList;

public class ListViewAdapter extends ArrayAdapter<Torrent> {

	private Context context;

	private ArrayList<Torrent> torrents;

	public ListViewAdapter(Context context, int resource, ArrayList<Torrent> items) {
		super(context, resource, items);

		this.context = context;
		this.torrents = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final Torrent torrent = getItem(position);

		View view;

		final ViewHolder holder;
		// A null convertView means no row is available to recycle, so one is inflated and its
		// three TextViews are cached in the tag; recycled rows take the holder back from the tag
		// without further lookups.
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(R.layout.torrent_list_item, parent, false);

			holder = new ViewHolder();
			holder.fileSizeView = view.findViewById(R.id.filesize);
			holder.vidQualityView = view.findViewById(R.id.vidquality);
			holder.torrentHealthView = view.findViewById(R.id.torrenthealth);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder)view.getTag();
		}

		holder.fileSizeView.setText("File size: " + torrent.getVideoSize());
		holder.vidQualityView.setText("Video quality: " + torrent.getVideoQuality());

		holder.torrentHealthView.setText("Torrent health: " + getTorrentHealth(torrent));

		return view;
	}

	/**
	 * A seed count of -1 means unknown. Any other count falls through ascending thresholds: for
	 * example, 12 fails the <5 and <10 checks and matches <20, giving "Average", while 50 or more
	 * gives "Excellent". Other negative values land in "Very Poor".
	 */
	private String getTorrentHealth(Torrent torrent) {

		int seeds = torrent.getNumberOfSeeds();
		if (seeds == -1) {
			return "Unknown";
		}else if (seeds < 5) {
			return "Very Poor";
		}else if (seeds < 10) {
			return "Poor";
		}else if (seeds < 20) {
			return "Average";
		}else if (seeds < 50) {
			return "Good";
		}else {
			return "Excellent";
		}
	}

	//To cache the row values
	static class ViewHolder {
		TextView fileSizeView;
		TextView vidQualityView;
		TextView torrentHealthView;
	}
}
