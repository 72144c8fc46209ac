/*
 * Turns the query part of an album URL into AlbumItem objects. The constructor keeps and
 * URL-decodes the query, parseAlbumUrl splits it into albums and fills the list, and the getters
 * read that list, so parseAlbumUrl must run before them.
 */
package com.garlalix.defaultapp.io;

import android.text.TextUtils;

import com.garlalix.defaultapp.dto.AlbumItem;
import com.garlalix.defaultapp.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlbumItemParser {
	private List<AlbumItem> mAlbumItems;
	private List<String> murls;
	private String mUrlString;
	Map<String,String> stringMap;

	private static final String TITLE = "title";
	private static final String CAPTIONS = "captions";
	private static final String DIMENSION = "dimension";
	private static final String LIST = "list";
	private static final String DELIMITER2 = "&&";
	private static final String DELIMITER = "&";
	private static final String ALBUM_IMAGE_DELIMETER = "##";

	public AlbumItemParser(String urlString) {

		mUrlString = urlString;
		mAlbumItems = new ArrayList<AlbumItem>();
		murls = new ArrayList<String>();
		mUrlString = mUrlString.trim();
		// The URL must contain '?', or temp[1] throws; only the text between the first and second
		// '?' is kept.
		String[] temp = mUrlString.split("\\?");
		mUrlString = temp[1];

		try {
			mUrlString = URLDecoder.decode(mUrlString, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		stringMap = new HashMap<String, String>();
	}

	public void parseAlbumUrl() {

		mUrlString.trim();

		// Turns the '&' before each known key into '&&', so a plain '&' inside a value is not
		// treated as a split point. For example, "list=a.jpg&dimension=1x2##list=b.jpg" becomes
		// "list=a.jpg&&dimension=1x2##list=b.jpg", which gives two albums. "list" needs no marker
		// because it opens each segment.
		mUrlString = mUrlString.replace(DELIMITER+DIMENSION, DELIMITER2+DIMENSION);
		mUrlString = mUrlString.replace(DELIMITER+CAPTIONS, DELIMITER2+CAPTIONS);
		mUrlString = mUrlString.replace(DELIMITER+TITLE, DELIMITER2+TITLE);

		String[] temp2 = mUrlString.split(ALBUM_IMAGE_DELIMETER);
		for (int i = 0; i < temp2.length; i++) {
			Log.d("Album", "temp2[i] :"+temp2[i]);
			initializeAlbumsDto(temp2[i]);
		}
	}	

	public void initializeAlbumsDto(String album) {

		String[] temp3 = album.split(DELIMITER2);
		AlbumItem albumItem = new AlbumItem();

		for (String temp : temp3) {
			// temp4[1] keeps only the text before a second '=', so a value that contains '=' is
			// cut there; when a key repeats, the last one wins.
			String[] temp4 = temp.split("=");

			if(!TextUtils.isEmpty(temp4[0]) && temp4[0].equals(LIST) && temp4.length > 1 && !TextUtils.isEmpty(temp4[1])) {
				albumItem.url = temp4[1];
			}else if(!TextUtils.isEmpty(temp4[0]) && temp4[0].equals(DIMENSION) && temp4.length > 1 && !TextUtils.isEmpty(temp4[1])) {
				albumItem.dimension = temp4[1];
			}else if (!TextUtils.isEmpty(temp4[0]) && temp4[0].equals(CAPTIONS) && temp4.length > 1 && !TextUtils.isEmpty(temp4[1])) {
				albumItem.caption = temp4[1];
			}else if (!TextUtils.isEmpty(temp4[0]) && temp4[0].equals(TITLE) && temp4.length > 1 && !TextUtils.isEmpty(temp4[1])) {
				albumItem.title = temp4[1];
			}
		}

		// Segments with no list value are dropped.
		if (!TextUtils.isEmpty(albumItem.url)) {
			mAlbumItems.add(albumItem);
		}
	}

	public List<AlbumItem> getAlbumItems() {
		return mAlbumItems;
	}

	public List<String> getAlbumUrls() {

		// Adds the URLs in the same order as the items.
		for(AlbumItem item:mAlbumItems){
			murls.add(item.url);
		}

		return murls;
	}

}
