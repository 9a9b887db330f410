/*
 * Shows a grid of TV-show images, each loaded by Picasso from its item's URL. Tapping an image
 * opens TVDetailsActivity with the item's tmdbId and records the item in the recent-shows
 * ObjectStore on a background thread. setImageItems swaps the list without sending a change
 * notification, so the grid only refreshes after a notify call is made.
 */
package com.ralvono.viewadapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.ralvono.R;
import com.ralvono.TVDetailsActivity;
import com.ralvono.fragments.TVShowFragment;
import com.ralvono.utils.ImageItem;
import com.ralvono.utils.ObjectStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class HomePageRecyclerViewAdapter extends RecyclerView.Adapter<HomePageRecyclerViewAdapter.ViewHolder> {
	private List<ImageItem> imageItems = new ArrayList<>();
	private Context context;

	private ObjectStore<ImageItem> myObjectStore = null;

	public HomePageRecyclerViewAdapter(Context context) {
		this.context = context;
		try {
			//Initialize the Recent TV shows' object store
			myObjectStore = new ObjectStore<>(context, TVShowFragment.RECENT_TV_OBJ_STORE, 5);
		} catch (IOException e) {
			// If the store cannot be created, myObjectStore stays null; taps then skip caching but
			// still open the details screen.
			e.printStackTrace();
		}
	}

	public void setImageItems(List<ImageItem> imageItems) {
		this.imageItems = imageItems;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(context).inflate(R.layout.grid_item_layout, parent, false);
		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, int position) {
		final ImageItem item = imageItems.get(position);
		holder.image.setAdjustViewBounds(true);
		// Picasso loads the image asynchronously into the holder, so a recycled holder is simply
		// reloaded with the new item's URL.
		Picasso.get().load(item.getImageURL().toString()).into(holder.image);

		//SET CLICK LISTENER FOR IMAGE
		holder.image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//View the details of the TV show
				Intent intent = new Intent(context, TVDetailsActivity.class);
				intent.putExtra("tmdbId", item.getTmdbId());
				//Store in cache
				if (myObjectStore != null) {
					// A new thread per tap keeps put and persist off the UI thread; the activity
					// starts without waiting for the write to finish.
					Thread storeThread = new Thread(new Runnable() {
						@Override
						public void run() {
							myObjectStore.put(item.getTmdbId(), item);
							System.out.println("DISPLAYING CACHE: " + myObjectStore.getAll());
							myObjectStore.persist();
						}
					});
					storeThread.start();
				}
				context.startActivity(intent);
			}
		});
	}

	@Override
	public int getItemCount() {
		return imageItems.size();
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they change whenever the list order changes.
		return position;
	}

	static class ViewHolder extends RecyclerView.ViewHolder {
		ImageView image;
		public ViewHolder(View view) {
			super(view);
			image = view.findViewById(R.id.image);
		}
	}
}
