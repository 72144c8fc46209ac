package com.garlalix.defaultapp.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.ImageLoader.ImageFetcher;
import com.garlalix.defaultapp.ImageLoader.ImageLoadListener;
import com.garlalix.defaultapp.ImageLoader.ImageWorker;
import com.garlalix.defaultapp.dto.AlbumItem;
import com.garlalix.defaultapp.util.Log;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * This fragment displays an album image full screen with its title and caption.
 */
public class AlbumDetailFragment extends Fragment {

    private static final String TAG = AlbumDetailFragment.class.getName();
    private static final String ALBUM_ITEM = "album_item";

    private AlbumItem mAlbumItem;
    private PhotoView mImageView;
    private ImageFetcher mImageFetcher;

    /**
     * Factory method to generate a new instance of the fragment.
     *
     * @param albumItem Image which needs to be displayed
     */
    public static AlbumDetailFragment newInstance(AlbumItem albumItem) {
        final AlbumDetailFragment f = new AlbumDetailFragment();
        final Bundle args = new Bundle();
        args.putSerializable(ALBUM_ITEM, albumItem);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAlbumItem = getArguments() != null ? (AlbumItem) getArguments().getSerializable(ALBUM_ITEM) : null;

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View albumLayout = inflater.inflate(R.layout.album_item_layout, container,false);
        mImageView = (PhotoView) albumLayout.findViewById(R.id.imageView_photo);
        Log.d(TAG, "url: "+mAlbumItem.url);
        TextView title = (TextView) albumLayout.findViewById(R.id.title);
        TextView caption = (TextView) albumLayout.findViewById(R.id.caption);
        if(!TextUtils.isEmpty(mAlbumItem.caption)) {
            caption.setText(mAlbumItem.caption);
        }

        if(!TextUtils.isEmpty(mAlbumItem.title)) {
            title.setText(mAlbumItem.title);
        }

        // Forward photo taps to the gallery custom view.
        mImageView.setOnPhotoTapListener(getOnPhotoTapListener(albumLayout));

        // View will be used by the activity.
        return ((AlbumsActivity)getActivity()).getGalleryCustomView().getCustomView(0, albumLayout, mAlbumItem);


    }

    // This is called after the Activity has been created, so all views have been initialised.
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        mImageFetcher =  ((AlbumsActivity)getActivity()).getImageFetcher();

        // Load full screen image in background thread using the ImageFetcher
        mImageFetcher.loadImage(mAlbumItem.url, mImageView,getImageLoadListener());

    }

    private ImageLoadListener getImageLoadListener() {
        return new ImageLoadListener() {
            @Override
            public void onSuccess() {
                getView().findViewById(R.id.progress_bar).setVisibility(View.GONE);
            }

            @Override
            public void onFailure() {
                getView().findViewById(R.id.progress_bar).setVisibility(View.GONE);
                mImageView.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.gallery_no_internet_photo));

            }
        };
    }

    /**
     * Get tap listener that passes taps on to the gallery custom view.
     */
    public PhotoViewAttacher.OnPhotoTapListener getOnPhotoTapListener(final View view) {
        return new PhotoViewAttacher.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View v, float x, float y) {
                ((AlbumsActivity)getActivity()).getGalleryCustomView().onTap(view);
            }
        };
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mImageView != null) {
            // Cancel any pending image work
            ImageWorker.cancelWork(mImageView);
            mImageView.setImageDrawable(null);
        }
    }
}
