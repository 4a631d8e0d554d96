/*
 * Binds a list of ImageItem entries to a RecyclerView, with one ImageView per row inflated from
 * the image_item layout. Each row shows the item's thumbnail file, or a placeholder when that file
 * is missing. Each view holder listens for clicks on its own view and forwards them, with the
 * adapter position, to the one listener set through setOnItemClickListener. The list is kept by
 * reference, so the caller owns it and must notify the adapter of changes.
 */
package org.norrilio.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.List;

/*
 * this class shows the provided items as thumbnails
 */
public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ImageViewHolder> {
	
	/**
	 * Optional; clicks are ignored while it is null.
	 */
	private OnItemClickListener listener;

	// the context used to load resources
	Context context;

	// the list of all thumbnails to show
	private List<ImageItem> items;

	private LayoutInflater inflater;

	// constructor - provides access to the context and the item list
	ImageAdapter(Context context, List<ImageItem> its) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.items= its;
	}

	/**
	 * An inner, non-static class, so each holder can reach the adapter's current listener at click
	 * time.
	 */
	public class ImageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

		ImageView imageView;

		ImageViewHolder(View itemView) {
			super(itemView);
			imageView = (ImageView) itemView;
			imageView.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			// The position may be RecyclerView.NO_POSITION when the row is being removed.
			if (listener != null) listener.onItemClick(v, getAdapterPosition());
		}
	}

	@Override
	public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View itemView = inflater.inflate(R.layout.image_item, parent, false);

		return new ImageViewHolder(itemView);
	}

	@Override
	public void onBindViewHolder(ImageViewHolder holder, int position) {
		// the item to show
		ImageItem item = items.get(position);

		// Recycles the bitmap from the row's previous binding before showing a new image, and
		// clears the view so it no longer draws the recycled bitmap.
		Drawable oldImage= holder.imageView.getDrawable();
		
		if(oldImage!=null){
			Bitmap oldBitmap=((BitmapDrawable)oldImage).getBitmap();
			if(oldBitmap!=null){
				oldBitmap.recycle();
			}
		}
		
		holder.imageView.setImageBitmap(null);
		
		// set the thumbnail
		if(item!=null) {
			File thumbnailFile = item.fileThumb;
			if (thumbnailFile != null && thumbnailFile.exists()) {
				holder.imageView.setImageURI(Uri.parse(item.fileThumb.toString()));
			} else {
				Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.thumb_unknown);
				holder.imageView.setImageBitmap(bm);
			}
		}
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	public interface OnItemClickListener {
		void onItemClick(View view, int position);
	}

	void setOnItemClickListener(OnItemClickListener listener){
		this.listener = listener;
	}
}
