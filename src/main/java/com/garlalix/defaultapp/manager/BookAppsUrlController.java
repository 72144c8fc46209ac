/*
 * Routes a book request to BookJsonManager by the URL stored in the bundle under BOOK_URL. The URL
 * is tested against fixed endpoint strings in a set order, and the same bundle and handler go to
 * the matching operation, which reports back through that handler.
 */
package com.garlalix.defaultapp.manager;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.garlalix.defaultapp.io.BookJsonManager;

public class BookAppsUrlController {
    
    /**
     * Bundle key whose value selects the operation in handleAppsUrl.
     */
    public static final String BOOK_URL = "book_url";
    
    private final String ADD_ITEM_TO_BOOK = "http://appsurl/books/add";
    
    private final String DELETE_BOOK="http://appsurl/books/delete";
    
    private final String RENAME_BOOK = "http://appsurl/books/rename";
    
    private final String ADD_ITEMS_TO_BOOK = ADD_ITEM_TO_BOOK + "Items";
    
    private final String REMOVE_ITEMS_FROM_BOOK = "http://appsurl/books/removeItems";
    
    private final String CHANGE_ITEMS_ORDER_IN_BOOK="http://appsurl/books/changeOrder";
    
    private final String GET_LIST_OF_BOOKS="http://appsurl/books/getBooks";
    
    private final String GET_BOOK_ITEMS = "http://appsurl/books/getItems";
    
    private final String GET_BOOKS_NAME = "http://appsurl/books/getBookNames";
    
    private Activity mActivity;
    
    public BookAppsUrlController(Activity activity){
        mActivity = activity;
    }
    
    public void handleAppsUrl(Handler handler,Bundle bundle){
        // A bundle without this key yields null here, and the contains call below then throws.
        String url = bundle.getString(BOOK_URL);
        
        // Matching is by substring, so order matters: a URL containing .../books/addItems also
        // contains .../books/add and is taken here, and both lead to addItem.
        if (url.contains(ADD_ITEM_TO_BOOK)) {
            BookJsonManager.getInstance(mActivity).addItem(bundle, handler);
        } else if (url.contains(GET_LIST_OF_BOOKS)){
            BookJsonManager.getInstance(mActivity).getListOfBooks(bundle, handler);
        } else if (url.contains(DELETE_BOOK)) {
            BookJsonManager.getInstance(mActivity).deleteBook(bundle, handler);
        } else if (url.contains(RENAME_BOOK)) {
            BookJsonManager.getInstance(mActivity).renameBook(bundle, handler);
        } else if (url.contains(ADD_ITEMS_TO_BOOK)) {
            BookJsonManager.getInstance(mActivity).addItem(bundle, handler);
        } else if (url.contains(REMOVE_ITEMS_FROM_BOOK)) {
            BookJsonManager.getInstance(mActivity).removeItemsFromBook(bundle,handler);
        } else if (url.contains(CHANGE_ITEMS_ORDER_IN_BOOK) ) {
            BookJsonManager.getInstance(mActivity).changeItemsOrderInBook(bundle,handler);
        } else if (url.contains(GET_BOOK_ITEMS) ) {
            BookJsonManager.getInstance(mActivity).getBookItems(bundle,handler);
        } else if (url.contains(GET_BOOKS_NAME) ) {
            // A URL matching none of the endpoints is ignored, and no message reaches the handler
            // from here.
            BookJsonManager.getInstance(mActivity).getBookNames(bundle,handler);
        }
    }
    

}
