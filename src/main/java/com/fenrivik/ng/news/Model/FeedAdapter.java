/*
 * Turns a list of FeedData items into rows for a list or a drop-down. getView and getDropDownView
 * both hand off to getCustomView, which rereads the display settings and binds the row's title,
 * date, thumbnail, favorite icon and description. It also attaches click handlers that change the
 * captured FeedData (read, favorite, expanded); read and favorite changes are written back through
 * DatabaseHelper.UpdateFeedData. A click on the title or description opens the link in an external
 * browser via ACTION_VIEW or in an in-app FinestWebView, chosen by a setting at click time.
 * Thumbnails come from the stored image bytes when present, otherwise from ImageDownloader.
 */
package com.fenrivik.ng.news.Model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrivik.ng.news.R;
import com.fenrivik.ng.news.Settings;
import com.fenrivik.ng.news.database.DatabaseHelper;
import com.thefinestartist.finestwebview.FinestWebView;

import java.util.ArrayList;

public class FeedAdapter extends ArrayAdapter<FeedData> {

    private Activity activity;
    Settings settings;
    /**
     * Same list object that is handed to the ArrayAdapter constructor; getCount and getCustomView
     * read items through this reference rather than through the superclass.
     */
    public ArrayList data;
    /**
     * These are only defaults: textSize, chooseImage and collapse_expand are overwritten from
     * Settings at the start of every getCustomView call, so a settings change shows up as rows are
     * rebound.
     */
    int textSize = 14;
    int chooseImage = 1;
    int collapse_expand = 0;
    /**
     * Thumbnail size, passed unchanged to ImageDownloader.download.
     */
    int mImageThumbSize;
    /**
     * Set in the constructor, but getCustomView inflates with its own
     * LayoutInflater.from(activity).
     */
    LayoutInflater inflater;
    DatabaseHelper databaseHelper;

    public FeedAdapter(Activity activity,int textViewResourceId,
                       ArrayList objects,DatabaseHelper _databaseHelper,
                       int _imageSize) {
        super(activity, textViewResourceId, objects);
        this.activity = activity;
        data=objects;
        databaseHelper=_databaseHelper;
        mImageThumbSize=_imageSize;
        settings=new Settings(activity);
        inflater= (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    @Override
    public FeedData getItem(int position) {
        return super.getItem(position);
    }

    public View getCustomView(final int position, View convertView,
                              ViewGroup parent) {

        // The item is captured as final so each listener below acts on the item bound now, not on
        // whatever item a recycled view shows later.
        final FeedData feedData=(FeedData) data.get(position);
        textSize=settings.getTextSize();
        chooseImage=settings.getChooseImage();
        collapse_expand=settings.getCollapseExpand();
        // This runs on every bind, so while the setting is 1, an item collapsed with the expand
        // button is marked expanded again the next time its row is bound. Setting 0 leaves the
        // item's own flag alone.
        if(collapse_expand==1){
            feedData.setIsExpand(1);
        }
        // Inflating the layout for a feed row
        View listItem = convertView;
        // A recycled row is reused as is, and only a missing one is inflated, with no parent, so
        // no list layout params are applied. Because views are reused, every widget below has to
        // be reset for the current item.
        if (listItem == null) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            listItem = inflater.inflate(R.layout.feed_list_rows, null);
        }
        ImageView iv = (ImageView) listItem.findViewById(R.id.imgFeedImage);
        TextView tvDate = (TextView) listItem.findViewById(R.id.pubDate);
        final TextView tvTitle = (TextView) listItem.findViewById(R.id.title);
        // setOnClickListener replaces any listener left on a recycled row, so clicks refer to this
        // position's item.
        tvTitle.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                // Marks the item read in the view, in memory and in the database before opening
                // the link, so the title switches from bold to normal at once.
                tvTitle.setTypeface(null,Typeface.NORMAL);
                feedData.setIsRead(1);
                databaseHelper.UpdateFeedData(feedData);

                if(settings.getIsExtralWebBrowser())
                {
                    Intent intent =
                            new Intent(android.content.Intent.ACTION_VIEW,
                                    Uri.parse(feedData.getLink()));
                    activity.startActivity(intent);
                }
                else
                {
                    new FinestWebView.Builder(activity).webViewUserAgentString(Constanst.USER_AGENT_WEBVIEW)
                            .titleDefault(feedData.getTitle())
                            .show(feedData.getLink());
                }

            }
        });
        // Any value other than 1 counts as unread and shows bold. This is set on every bind
        // because a recycled row may still carry the previous item's style.
        if(feedData.getIsRead()==1)
            tvTitle.setTypeface(null,Typeface.NORMAL);
        else
            tvTitle.setTypeface(null,Typeface.BOLD);
        tvTitle.setText(feedData.getTitle());
        // The title is drawn 2sp larger than the description; with the default of 14 it is 16sp.
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize+2);
        tvDate.setText(feedData.getPubDateString());

        byte[] imgArray=feedData.getImageArray();
        // An image is shown only when the item has an image link and chooseImage is not 0;
        // otherwise the image view is removed from the layout.
        if(feedData.getLinkImage()!=null && chooseImage!=0) {

            // Stored bytes take priority: they are decoded here and nothing is downloaded.
            if(imgArray!=null)
            {
                Bitmap bitmap = BitmapFactory.decodeByteArray(imgArray, 0, imgArray.length);
                iv.setImageBitmap(bitmap);
                iv.setVisibility(View.VISIBLE);
            }

            else if(imgArray==null && feedData.getLinkImage()!=null &&
                    settings.getChooseImage()!=2) {
                // With no stored bytes, a chooseImage setting other than 2 downloads with the
                // database helper. For example, chooseImage 1 takes this branch, while 2 falls
                // through to the else below, which passes null in place of the helper.
                new ImageDownloader().download(databaseHelper,feedData,iv,mImageThumbSize);
                iv.setVisibility(View.VISIBLE);
            }
            else{
                new ImageDownloader().download(null,feedData,iv,mImageThumbSize);
                iv.setVisibility(View.VISIBLE);
            }

        }
        else{
            // GONE rather than INVISIBLE, so the row takes no space for the image.
            iv.setVisibility(View.GONE);
        }

        final ImageView imgFavorite = (ImageView) listItem.findViewById(R.id.img_favorite);
        // 0 shows the outlined icon; any other value counts as favorite.
        if(feedData.getIsFavorite()==0)
            imgFavorite.setImageResource(R.mipmap.ic_action_not_important);
        else
            imgFavorite.setImageResource(R.mipmap.ic_action_important);

        imgFavorite.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                // Toggles favorite and persists it; the icon is updated here directly because the
                // row is not rebound.
                if(feedData.getIsFavorite()==0){
                    feedData.setIsFavorite(1);
                    imgFavorite.setImageResource(R.mipmap.ic_action_important);
                    databaseHelper.UpdateFeedData(feedData);
                }
                else{
                    feedData.setIsFavorite(0);
                    imgFavorite.setImageResource(R.mipmap.ic_action_not_important);
                    databaseHelper.UpdateFeedData(feedData);
                }
            }
        });

        ImageView imgShare=(ImageView)listItem.findViewById(R.id.img_share);
        imgShare.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                // Shares the item link as plain text through a chooser, with the app name as the
                // subject.
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_SUBJECT,activity.getString(R.string.app_name));
                i.putExtra(Intent.EXTRA_TEXT, feedData.getLink());
                activity.startActivity(Intent.createChooser(i, "choose one"));

            }
        });

        final ImageView imgExpand=(ImageView)listItem.findViewById(R.id.img_expand);
        final TextView textViewDescription = (TextView) listItem.findViewById(R.id.description);
        textViewDescription.setText(feedData.getDescription());
        textViewDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        // Tapping the description does the same as tapping the title: it marks the item read,
        // persists it and opens the link.
        textViewDescription.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                tvTitle.setTypeface(null,Typeface.NORMAL);
                feedData.setIsRead(1);
                databaseHelper.UpdateFeedData(feedData);
                if(settings.getIsExtralWebBrowser())
                {
                    Intent intent =
                            new Intent(android.content.Intent.ACTION_VIEW,
                                    Uri.parse(feedData.getLink()));
                    activity.startActivity(intent);
                }
                else
                {
                    new FinestWebView.Builder(activity).webViewUserAgentString(Constanst.USER_AGENT_WEBVIEW)
                            .titleDefault(feedData.getTitle())
                            .show(feedData.getLink());
                }

            }
        });
        // Expansion changes only in memory; unlike read and favorite, it is not written to the
        // database.
        imgExpand.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                if(feedData.getIsExpand()==0) {
                    feedData.setIsExpand(1);
                    textViewDescription.setVisibility(View.VISIBLE);
                    imgExpand.setImageResource(R.mipmap.ic_action_collapse);
                }
                else{
                    feedData.setIsExpand(0);
                    textViewDescription.setVisibility(View.GONE);
                    imgExpand.setImageResource(R.mipmap.ic_action_expand);
                }
            }
        });

        // Applies the item's stored expand state, because the recycled row may still show the
        // previous item's state.
        if(feedData.getIsExpand()==1){
            textViewDescription.setVisibility(View.VISIBLE);
            imgExpand.setImageResource(R.mipmap.ic_action_collapse);
        }
        else{
            textViewDescription.setVisibility(View.GONE);
            imgExpand.setImageResource(R.mipmap.ic_action_expand);
        }

        return listItem;
    }

}
