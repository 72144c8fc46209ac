/*
 * Builds the photo viewer's top toolbar and the caption panel on each photo page, and styles them
 * from a theme JSON chosen by the user settings. The constructor inflates the header once and
 * wires the back and share buttons. The viewer then calls getCustomViews to record the item count,
 * getCustomView for each page to load and style its caption, setCurrentIndex on each page change
 * and onTap on each tap. Toolbar visibility and caption state are shared fields, so a tap or
 * caption toggle on one page carries over to pages shown later. Clicks and list selections go to
 * PhotoViewerActionUtils.
 */
package com.garlalix.defaultapp.ui.customdefault;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.dto.AlbumItem;
import com.garlalix.defaultapp.dto.UserSettings;
import com.garlalix.defaultapp.io.gallery.PhotoViewerActionUtils;
import com.garlalix.defaultapp.manager.ConfigurationManager;
import com.garlalix.defaultapp.manager.FileManager;
import com.garlalix.defaultapp.manager.UserSettingManager;
import com.garlalix.defaultapp.ui.gallery.PhotoViewerCustomizer;
import com.garlalix.defaultapp.util.Utility;

import java.util.List;
import java.util.Map;

import org.json.douglascrockford.JSONException;
import org.json.douglascrockford.JSONObject;

/**
 * Default implementation of a Custom View.
 * Its colors can be customized through the app's theme json file.
 */
public class DefaultGalleryView implements  PhotoViewerCustomizer, View.OnClickListener,
        AdapterView.OnItemClickListener {

    /**
     * Separator that setPage uses to build counter text such as "3 of 10".
     */
    private static final String OF_TAG = " of ";
    private RelativeLayout mTopLayout;
    /**
     * Flipped on each tap; read whenever the toolbar or a caption panel is shown or hidden.
     */
    private boolean mIsToolbarsVisible = true;
    /**
     * Set only by getCustomViews, so until that call the counter reads "N of 0".
     */
    private int mTotalItems = 0;
    private PhotoViewerActionUtils mActionUtils;
    private LayoutInflater mInflater;
    private Context mContext;
    private TextView mBackBtn;
    private ImageView mGalleryBackBtn;
    private Map<?, ?> mContextParams;
    private ImageView mShareBtn;
    private TextView mImageCount;
    /**
     * Photo viewer section of the theme; it stays null when no theme loads, and getCustomView then
     * skips caption styling.
     */
    private JSONObject mThemeProperties;
    private AlbumItem mCurrentItem;
    /**
     * Last caption state, seeded in initViews and updated by showOrHide, so captions on newly
     * shown pages open or close to match.
     */
    private boolean mIsCaptionShown = true;

    public DefaultGalleryView(Context context, Map<?, ?> contextParams, PhotoViewerActionUtils actionUtils) {
        mContextParams = contextParams;
        mContext = context;
        mActionUtils = actionUtils;
        // initViews reads mContext and mActionUtils, so both must be assigned before this call.
        initViews();
    }

    @Override
    public Map<Integer, View> getCustomViews(List<AlbumItem> albumItems) {
        // Only the list size is kept, for the page counter, and albumItems must not be null.
        mTotalItems = albumItems.size();
        return null;
    }

    @Override
    public View getTopToolbar() {
        return mTopLayout;
    }

    @Override
    public View getBottomToolbar() {
        return null;
    }

    private void initViews() {
        mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mTopLayout = (RelativeLayout) mInflater.inflate(R.layout.gallery_default_header, null);

        try {
            // The context is cast to Activity, and a ClassCastException from a non-Activity
            // context is not caught by the JSONException handler below.
            UserSettings appSettings = UserSettingManager.getInstance((Activity) mContext).getUserSettings();
                if (appSettings != null && appSettings.appCustomisation != null) {
                    // The theme file name is the customisation value with ".json" appended.
                    String themeData = FileManager.getTheme((Activity) mContext, appSettings.appCustomisation + ".json");
                    if (themeData != null) {
                        JSONObject theme = new JSONObject(themeData);
                        // A missing key throws JSONException, caught below, and the layout keeps
                        // its default colors; if the photo viewer key is absent, mThemeProperties
                        // also stays null.
                        mThemeProperties = (JSONObject) theme.get(DefaultCustomizationFactory.PHOTOVIEWER);
                        JSONObject topBarProperties = mThemeProperties.getJSONObject(DefaultCustomizationFactory.TOPTOOLBAR);
                        RelativeLayout header = (RelativeLayout) mTopLayout.findViewById(R.id.www_gallery_top_layout);
                        header.setBackgroundColor(Utility.getColorFromString(topBarProperties.getString(DefaultCustomizationFactory.BGCOLOR)));
                        TextView closeText = (TextView)header.findViewById(R.id.www_gallery_back_btn);
                        TextView pageInfo = (TextView)header.findViewById(R.id.www_gallery_image_count);
                        // Style "1" switches to the black share icon and black text; any other
                        // value keeps the layout's own icon and colors.
                        if("1".equals(topBarProperties.getString(DefaultCustomizationFactory.STYLE))){
                            ImageView shareBtn = (ImageView) mTopLayout.findViewById(R.id.www_gallery_share);
                            shareBtn.setImageResource(R.drawable.black_share_android);
                            closeText.setTextColor(mContext.getResources().getColor(R.color.black));
                            pageInfo.setTextColor(mContext.getResources().getColor(R.color.black));
                        }
                    }
                }
        }catch (JSONException e){
            e.printStackTrace();
        }
        // These lookups come after the try, so they run whether theme styling succeeded or threw.
        mImageCount = (TextView) mTopLayout.findViewById(R.id.www_gallery_image_count);

        mBackBtn = (TextView) mTopLayout.findViewById(R.id.www_gallery_back_btn);
        mBackBtn.setOnClickListener(this);

        // In album view mode the image back button replaces the text one, and onClick sends both
        // to goBack.
        if (mActionUtils.isAlbumViewEnabled()) {
            mBackBtn.setVisibility(View.GONE);
            mGalleryBackBtn = (ImageView) mTopLayout.findViewById(R.id.gallery_back_btn);
            mGalleryBackBtn.setVisibility(View.VISIBLE);
            mGalleryBackBtn.setOnClickListener(this);
        }

        mShareBtn = (ImageView) mTopLayout.findViewById(R.id.www_gallery_share);
        mShareBtn.setOnClickListener(this);

        mIsCaptionShown = mActionUtils.isDefaultShowCaptionEnabled();
    }

    private void setPage(int position, int totalItems) {
        // Position is zero-based, so position 2 with 10 items shows "3 of 10".
        mImageCount.setText((position + 1)+ OF_TAG
                + totalItems);
    }

    @Override
    public void onClick(View view) {
        final int id = view.getId();
        // mGalleryBackBtn is set only in album view mode, so both buttons are null-checked before
        // their ids are compared.
        if((mBackBtn != null && id == mBackBtn.getId()) || (mGalleryBackBtn != null && id == mGalleryBackBtn.getId())) {
            mActionUtils.goBack();
        } else if(mShareBtn != null && id == mShareBtn.getId() && mCurrentItem != null) {
            mActionUtils.share(mCurrentItem);
        }
    }

    private void showOrHideDesc(View currentGalleryView) {
        if(currentGalleryView != null) {
            View desc = currentGalleryView.findViewById(R.id.photo_desc_slider_layout);
            // With toolbars hidden the panel is removed; with them visible, only captioned items
            // return to the last caption state, without animation. The tag must be the AlbumItem
            // stored by getCustomView.
            if(desc != null && !mIsToolbarsVisible) {
                desc.setVisibility(View.GONE);
            } else if(desc != null && mIsToolbarsVisible && ((AlbumItem) desc.getTag()).isCaptionAvailable){
                RelativeLayout slideBar = (RelativeLayout) desc.findViewById(R.id.desc_slider_button_layout);
                showOrHide(slideBar, desc, false, mIsCaptionShown);
            }
        }
    }

    private void showOrHideToolbars() {
        if(mIsToolbarsVisible) {
            mTopLayout.setVisibility(View.VISIBLE);
        } else {
            mTopLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void setCurrentIndex(int newIndex, View currentGalleryView, AlbumItem item) {
        // The counter updates even when item is null.
        setPage(newIndex, mTotalItems);
        if(item != null) {
            mCurrentItem = item;
            if(mActionUtils.isShareEnabled()) {
                mShareBtn.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the button's space, so the header layout does not shift.
                mShareBtn.setVisibility(View.INVISIBLE);
            }
            showOrHideDesc(currentGalleryView);
            showOrHideToolbars();
        } else {
            // For a null item the toolbar is forced visible without changing mIsToolbarsVisible,
            // so the next tap still flips the stored value.
            mTopLayout.setVisibility(View.VISIBLE);
            mShareBtn.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onTap(View currentGalleryView) {
        // The flag flips first, so the toolbar and caption both follow the new value.
        mIsToolbarsVisible = !mIsToolbarsVisible;
        showOrHideToolbars();
        showOrHideDesc(currentGalleryView);
    }

    private int dpToPx(int dp)
    {
        float density = mContext.getResources().getDisplayMetrics().density;
        // For example, 150 dp at density 2.0 gives 300 px.
        return Math.round((float) dp * density);
    }

    @Override
    public View getCustomView(int pos, View view, final AlbumItem item) {
        if(item != null) {
            final View desc = view.findViewById(R.id.photo_desc_slider_layout);
            WebView caption = (WebView) view.findViewById(R.id.desc_slider_text);
            // The caption is rendered as HTML with no base URL.
            caption.loadDataWithBaseURL(null, item.caption, "text/html", "UTF-8", null);
            // A transparent WebView lets the text layout's themed background show through.
            caption.setBackgroundColor(0x00);

            View textLayout = desc.findViewById(R.id.desc_slider_text_layout);
            JSONObject captionProperties = null;
            try {
                if (mThemeProperties != null) {
                    captionProperties = mThemeProperties.getJSONObject(DefaultCustomizationFactory.CAPTIONCOLOR);
                    textLayout.setBackgroundColor(Utility.getColorFromString(captionProperties.getString(DefaultCustomizationFactory.BGCOLOR)));
                    // Compared case-insensitively here, but a digit has no case, so it matches the
                    // header's check.
                    if("1".equalsIgnoreCase(captionProperties.getString(DefaultCustomizationFactory.STYLE))) {
                        caption.setBackgroundColor(mContext.getResources().getColor(R.color.black));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            final RelativeLayout slideBar = (RelativeLayout) desc.findViewById(R.id.desc_slider_button_layout);
            // Tapping the panel toggles it with animation.
            desc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleCaption(slideBar, desc, true);
                }
            });

            // showOrHide and showOrHideDesc read the item back from this tag.
            desc.setTag(item);
            setupCaptionView(item, desc, slideBar);
        }
        return view;
    }

    private void setupCaptionView(AlbumItem item, View desc, RelativeLayout slideBar) {
        // Pages built while toolbars are hidden, or with no caption, start with the panel removed.
        if(mIsToolbarsVisible && item.isCaptionAvailable) {
            showOrHide(slideBar, desc, false, mIsCaptionShown);
        } else {
            desc.setVisibility(View.GONE);
        }
    }

    private void toggleCaption(View slideBar, View textLayout, boolean animate) {
         // A non-zero translation means the panel is pushed down out of view, so it is shown; at 0
         // it is visible and gets hidden.
         showOrHide(slideBar, textLayout, animate, textLayout.getTranslationY() != 0);
    }

    private void showOrHide(View slideBar, final View textLayout, boolean animate, boolean shouldBeShown) {

        // 350 ms when animated; 0 jumps straight to the end position.
        int durHide = animate ? 350 : 0;
        final int srcY = shouldBeShown
                         ? dpToPx(150)//From Hidden to Show
                         : 0;//From Shown to Hidden
        final int destY = shouldBeShown
                          ? 0//From Hidden to Show
                          : dpToPx(150);//From Shown to Hidden

        // The start offset is set before the panel becomes visible, so it does not flash at a
        // stale position.
        textLayout.setTranslationY(srcY);
        textLayout.setVisibility(View.VISIBLE);
        textLayout.animate().translationY(destY).setDuration(durHide).start();

        ((AlbumItem) textLayout.getTag()).isCaptionShown = shouldBeShown;

        ImageView captionIcon = (ImageView) slideBar.findViewById(R.id.desc_slider_button);
        if(shouldBeShown) {
            // Semi-transparent black behind the button while the caption is open.
            slideBar.setBackgroundColor(Color.parseColor("#aa000000"));
            captionIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.gallery_close));
        } else {
            slideBar.setBackgroundColor(0);
            captionIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.gallerycaptioninfo));
        }
        // Stored in the shared field so pages shown later follow this state.
        mIsCaptionShown = shouldBeShown;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Adapter items must be JSONObjects with an "article_url", which is appended to the
        // configured base URL; a missing key is only logged.
        JSONObject object = (JSONObject) adapterView.getItemAtPosition(i);
        try {
            String baseUrl = ConfigurationManager.getBaseAppUrl(mContext);
            mActionUtils.navigateTo(baseUrl + object.getString("article_url"));
        }catch(JSONException e){
            e.printStackTrace();
        }
    }
}
