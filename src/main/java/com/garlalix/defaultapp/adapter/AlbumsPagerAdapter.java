/*
 * Supplies album pages to a ViewPager from a list of placeholder views, building a real page only
 * for entries whose tag is an AlbumItem. For such an entry, instantiateItem inflates a layout with
 * a zoomable photo, title and caption. It then fills the photo from a local file, from a
 * DownloadImageTask, or with an offline picture. Next it passes the layout through the activity's
 * gallery custom view and stores the result back into mViews, so getCount and getViewAt see the
 * built page. Photo taps are forwarded to the same gallery custom view.
 */
package com.garlalix.defaultapp.adapter;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.DocumentDownload.DocumentDownloadUtils;
import com.garlalix.defaultapp.dto.AlbumItem;
import com.garlalix.defaultapp.manager.FileManager;
import com.garlalix.defaultapp.ui.AlbumsActivity;
import com.garlalix.defaultapp.util.Constants;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * This PagerAdapter is used in Albums page to display the images
 *
 */
public class AlbumsPagerAdapter extends PagerAdapter implements Constants.HandlerConstants {

	private static final String TAG = AlbumsPagerAdapter.class.getSimpleName();

	private AlbumsActivity mActivity;
	private LayoutInflater mLayoutInflater;
	/**
	 * One entry per page, copied from the constructor list; AlbumItem-tagged placeholders are
	 * replaced in place by their built views.
	 */
	List<View> mViews = new ArrayList<View>();
	int mTouchSlop;
	/**
	 * Overwritten on every build, so it holds the description layout of the page instantiated
	 * last, which need not be the page on screen.
	 */
	private View mImageDescriptionView;
	protected Dialog mLoadingDlg;

	public AlbumsPagerAdapter(List<View> views, AlbumsActivity activity, Handler handler) {
		this.mActivity = activity;
		mLayoutInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mViews.addAll(views);
		// Platform distance in pixels a finger may move before the gesture counts as a drag.
		mTouchSlop = ViewConfiguration.get(mActivity).getScaledTouchSlop();
	}

	@Override
	public int getCount() {
		return mViews.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
        return view == object;
	}


	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		  View view = mViews.get(position);
		// Views without an AlbumItem tag skip building and are added to the pager unchanged.
		if (view.getTag() != null && view.getTag() instanceof AlbumItem) {
			final AlbumItem albumItem = ((AlbumItem) view.getTag());
			View albumLayout = mLayoutInflater.inflate(R.layout.album_item_layout, null);
			mImageDescriptionView = albumLayout.findViewById(R.id.image_description_layout);
			PhotoView imgView = (PhotoView) albumLayout.findViewById(R.id.imageView_photo);
			String localFilePath = getLocalFilePath(albumItem.url);

			// A copy on disk wins even when online; the network is tried only when no local file
			// exists.
			if(localFilePath!= null){
				((ProgressBar) albumLayout.findViewById(R.id.progress_bar)).setVisibility(View.GONE);
				 loadLocalImage(imgView, localFilePath);
			} else if(Utility.isNetworkAvailable(mActivity)) {
				imgView.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.gallery_default_photo));
	            // The default photo stays visible until onPostExecute swaps in the downloaded
	            // bitmap and hides the progress bar.
	            new DownloadImageTask(imgView,albumLayout).execute(albumItem.url);
			} else {
				imgView.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.gallery_no_internet_photo));
				((ProgressBar) albumLayout.findViewById(R.id.progress_bar)).setVisibility(View.GONE);
			}
            imgView.setTag(position);

			Log.d(TAG, "url: " + albumItem.url);
			TextView title = (TextView) albumLayout.findViewById(R.id.title);
			TextView caption = (TextView) albumLayout.findViewById(R.id.caption);

			if (!TextUtils.isEmpty(albumItem.caption)) {
				caption.setText(albumItem.caption);
			}

			if (!TextUtils.isEmpty(albumItem.title)) {
				title.setText(albumItem.title);
			}
			// The gallery custom view may wrap or replace albumLayout, so the tap listener and
			// mViews receive the returned view, not albumLayout.
			view = mActivity.getGalleryCustomView().getCustomView(position, albumLayout, albumItem);
			imgView.setOnPhotoTapListener(getOnPhotoTapListener(view));
			// Keeping the AlbumItem tag means a later instantiateItem for this position builds the
			// page again from scratch.
			view.setTag(albumItem);
			//Replacing the placeholder view at this position with the built view
			mViews.set(position, view);
		}
           // Index 0 puts the new page beneath the views already in the pager.
           if (container instanceof ViewPager) {
              ((ViewPager) container).addView(view, 0);
           }
           return view;
	}

    /**
     * Tries the FileManager splash-data path first, then the DocumentDownloadUtils one, and
     * returns null when neither file exists.
     */
    private String getLocalFilePath(String url) {
        String localUrl = FileManager.getLocalPathInSplashData(mActivity,url);
        File file = new File(localUrl);
        if (!file.exists()) {
            String fileNameWithExtension = DocumentDownloadUtils.getLocalPathInSplashData(mActivity, url);
            file = new File(fileNameWithExtension);
            if(!file.exists()){
                return null;
            }
        }
        return file.getAbsolutePath();
    }

    private void loadLocalImage(PhotoView imgView, String localUrl) {
        try {
            Bitmap bitmap = BitmapFactory.decodeStream(new FileInputStream(localUrl));
            imgView.setImageBitmap(bitmap);
        } catch (Exception e) {
             e.printStackTrace();
        }
    }

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes every notifyDataSetChanged destroy and re-instantiate all pages.
		return POSITION_NONE;
	}

	/**
	 * The listener captures the built page view, so onTap reports the page rather than the
	 * PhotoView that was tapped.
	 */
	public PhotoViewAttacher.OnPhotoTapListener getOnPhotoTapListener(final View view) {
		return  (new PhotoViewAttacher.OnPhotoTapListener() {
			@Override
			public void onPhotoTap(View v, float x, float y) {
				mActivity.getGalleryCustomView().onTap(view);
			}
		});
	}

	public View getViewAt(int index) {
		return mViews.get(index);
	}

	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		PhotoView mphotoView;
		View mAlbumLayout;

		public DownloadImageTask(PhotoView bmImage, View albumLayout) {
			this.mphotoView = bmImage;
			this.mAlbumLayout = albumLayout;
		}

		protected Bitmap doInBackground(String... urls) {
			String urldisplay = urls[0];
			Bitmap bitmap = null;
			try {
				InputStream inStream = new URL(urldisplay).openStream();
				// Any failure is only printed, and the null bitmap still reaches onPostExecute.
				bitmap = BitmapFactory.decodeStream(inStream);
			} catch (Exception exception) {
				exception.printStackTrace();
			}
			return bitmap;
		}

		protected void onPostExecute(Bitmap result) {
			// The progress bar is looked up again because the custom view may have altered the
			// layout.
			if(mAlbumLayout.findViewById(R.id.progress_bar) !=null){
				mAlbumLayout.findViewById(R.id.progress_bar).setVisibility(View.GONE);
		}
			mphotoView.setImageBitmap(result);
		}
	}
}
