/*
 * Shows share targets in a list, each row with the target's label and icon, and opens the chosen
 * target. Tapping a row reports analytics through the shared ShareHelper, closes the share dialog,
 * then starts the share-image download. launchShareTarget picks what to do from the item's class.
 * The clipboard marker copies text, the LinkedIn marker opens a share URL in a browser, the print
 * marker opens PdfWebviewActivity, and any other item starts the Intent stored for its package
 * name.
 */
package com.garlalix.defaultapp.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

public class ShareIntentListAdapter extends BaseAdapter {

    /**
     * Only this key is final; the other keys below can be reassigned.
     */
    public static final String SHARE_CLIPBOARD = "CLIPBOARD";

    public static String SHARE_EMAIL = "Email";

    public static String SHARE_FB = "FB";

    public static String SHARE_TW = "TW" ;

    public static String SHARE_PINTREST = "PINTREST";

    /**
     * The caller's list is stored by reference, so addItems appends to that same list.
     */
    List<ResolveInfo> items;
    int layoutId;
    Activity context;

    boolean[] arrows;

    /**
     * Keyed by package name; launchShareTarget looks items up by item.activityInfo.packageName.
     */
    Map<String, Intent> intents;

    ShareHelper helper;

    public ShareIntentListAdapter(
            Activity ctx, ShareHelper helper, int layoutId, List<ResolveInfo> items,
            Map<String, Intent> intents) {
        this.context = ctx;
        this.items = items;

        this.layoutId = layoutId;

        this.intents = intents;
        this.helper = helper;
    }

    /**
     * notifyDataSetChanged makes the list query getCount and getView again, so the new items
     * appear.
     */
    public void addItems(List<ResolveInfo> l) {
        items.addAll(l);
        notifyDataSetChanged();
    }

    @SuppressLint("NewApi")
    @Override
    public View getView(int pos, View view, ViewGroup parent) {
        Log.d("Position", "" + pos);

        LayoutInflater inflater = context.getLayoutInflater();

        // A new row is inflated on every call; the recycled view passed in is not used.
        View row = inflater.inflate(layoutId, null, false);

        TextView title = (TextView) row.findViewById(R.id.text);

        final ResolveInfo item = items.get(pos);

        title.setText(item.loadLabel(context.getPackageManager()).toString());
        ImageView image = (ImageView) row.findViewById(R.id.image);

        // Resource id 0 clears any background, so only the loaded icon is drawn.
        image.setBackgroundResource(0); // remove the background

        image.setImageDrawable(item.loadIcon(context.getPackageManager()));

        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Analytics is reported and the dialog closed before the download starts; an
                // exception from the download or from setActivity is printed, not thrown.
                helper.reportAnalytics(item);
                helper.closeCustomShareDialog();
                try {
                	helper.downloadShareImage(item);
                    Utility.setActivity(FBLoginActivity.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        return row;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    public Object getItem(int pos) {
        return items.get(pos);
    }

    public long getItemId(int position) {
        // The position doubles as the row id.
        return position;
    }

    /**
     * The marker classes are checked first; an ordinary ResolveInfo falls through to the Intent
     * registered under its package name.
     */
    public void launchShareTarget(final ResolveInfo item){
        Intent intent=null;
        if(item instanceof ShareHelper.DummyClipboardLaunchable){
            ClipboardManager clipboard = (ClipboardManager)
                    context.getSystemService(Context.CLIPBOARD_SERVICE);

            // The copied text is the EXTRA_TEXT extra of the Intent stored under the marker's
            // package name; a missing entry or extra throws NullPointerException here.
            ClipData clip =
                    ClipData.newPlainText("Text",intents.get(item.activityInfo.packageName).getExtras().get(Intent.EXTRA_TEXT)
                                    .toString()
                    );

            clipboard.setPrimaryClip(clip);
            Toast.makeText(context,"Text Copied",Toast.LENGTH_SHORT).show();
        }else if (item instanceof ShareHelper.DummyLinkedIn) {
            try {
                String sl = "", ss = "", sm = "";

                // shareLink wins over emShareLink; if neither is set, the link stays empty.
                if (helper.mShareurlParamMap.get("shareLink") != null) {
                    sl = helper.mShareurlParamMap.get("shareLink");
                } else if (helper.mShareurlParamMap.get("emShareLink") != null) {
                    sl = helper.mShareurlParamMap.get("emShareLink");
                }

                if (helper.mShareurlParamMap.get("shareSubj") != null) {
                    ss = helper.mShareurlParamMap.get("shareSubj");
                }

                if (helper.mShareurlParamMap.get("shareMesg") != null) {
                    sm = helper.mShareurlParamMap.get("shareMesg");
                }

                // The extra parameter is added before encoding, so it ends up inside the encoded
                // url value.
                sl = helper.addExtraParam(sl, "LinkedIn");

                // Each value is UTF-8 URL-encoded, so a subject such as "Hi there" becomes
                // "Hi+there".
                String url = "http://www.linkedin.com/shareArticle?mini=true&url=" + URLEncoder.encode(sl, "UTF-8") +
                        "&summary=" + URLEncoder.encode(sm, "UTF-8") + "&title=" + URLEncoder.encode(ss, "UTF-8") + "&source=Garlalix";

                Log.d("Linkedin url :", url);

                launchExternalBrowser(url);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }else if(item instanceof ShareHelper.DummyPrint){
            Intent i=new Intent(context,PdfWebviewActivity.class);
            String url=helper.mShareurlParamMap.get("pdfLink");
            // If pdfLink is missing, string concatenation puts the text "null" into the URL.
            url="http://appsurl/print?pdfLink="+url;
            i.putExtra("pdf_url",url);
            context.startActivity(i);
        }
        else {
            // The application flag is set before the activity starts, so it is already true when
            // the share target takes over.
            intent=intents.get(item.activityInfo.packageName);
            ((BaseApplication) context.getApplication()).isShareIntentLaunched = true;
            context.startActivity(intent);
        }
    }

    /**
     * Any failure, such as an unparsable URL or no activity that can handle ACTION_VIEW, is logged
     * and not rethrown.
     */
    private void launchExternalBrowser(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            ((BaseApplication) context.getApplication()).isShareIntentLaunched = true;
            context.startActivity(intent);
        } catch (Exception e) {
            com.garlalix.defaultapp.util.Log.d(getClass().getSimpleName(),e.getMessage());
        }
    }
}
