/*
 * Shows the parsed articles as a list and opens ArticleActivity for the one tapped. onCreateView
 * inflates the layout, binds a FeedListAdapter over RSSController's static articles list, and
 * loads a banner ad when RSSActivity allows ads. The adapter builds each row from an article's
 * title and image. Tapping the title, the image or the row itself starts ArticleActivity with the
 * same set of extras.
 */
package fragments;

import activities.ArticleActivity;
import activities.RSSActivity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.wargeyska.news.R;

import controllers.RSSController;

import java.util.List;

import model.Article;

import network.AppController;

/**
 * A simple {@link Fragment} subclass.
 *
 */
public class ListViewFragment extends Fragment{

    String feedUrl, feedName;
    BroadcastReceiver br;
    ProgressDialog dialog;
    ListView listView;
    FeedListAdapter adapter;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View contentView = inflater.inflate(R.layout.feed_list, container, false);

        listView = (ListView) contentView.findViewById(R.id.listView);
        // The adapter is built over the list that the last parseRSSFeed call assigned, so the feed
        // must be parsed before this view is created; a later parse assigns a new list that this
        // adapter keeps no link to.
        adapter = new FeedListAdapter(getActivity(), RSSController.articles);
        listView.setAdapter(adapter);
        // When ads are off, the AdView stays in the layout but no request is made.
        if(RSSActivity.loadAds){
            AdView mAdView = (AdView) contentView.findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }
        return contentView;
    }

    private class FeedListAdapter extends ArrayAdapter<Article> {
        /**
         * The adapter's own reference to the list, read by getView and by the click handlers when
         * a tap happens.
         */
        List<Article> theArticles;
        Context context;

        public FeedListAdapter(Context context, List<Article> objects) {
            super(context, R.layout.feed_list_item, objects);
            theArticles = objects;
            this.context = context;
        }

        @Override
        @SuppressLint("ViewHolder")
        public View getView(final int position, View convertView, ViewGroup parent){
            // A new row is inflated on every call and convertView is never reused, which the
            // ViewHolder lint suppression above covers.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.feed_list_item, parent, false);
            TextView textView = (TextView) rowView.findViewById(R.id.description);
            NetworkImageView image = (NetworkImageView) rowView.findViewById(R.id.image);
            textView.setText(theArticles.get(position).getTitle());
            // The picture is fetched through the shared Volley ImageLoader from AppController,
            // keyed by the article's image url.
            image.setImageUrl(theArticles.get(position).getImage(), AppController.getInstance().getImageLoader());
            // position is final, so each handler reads the article of its own row at the moment of
            // the click.
            textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            Intent intent = new Intent(getActivity(), ArticleActivity.class);
                            intent.putExtra("image", theArticles.get(position).getImage());
                            // title carries the value of RSSActivity.getTheTitle(), while arttitle
                            // carries the article's own title.
                            intent.putExtra("title", RSSActivity.getTheTitle());
                            intent.putExtra("arttitle", theArticles.get(position).getTitle());
                            intent.putExtra("content", theArticles.get(position).getContent());
                            intent.putExtra("url", theArticles.get(position).getUrl());
                            // mp3 and yt fall back to an empty string, so ArticleActivity always
                            // receives a non-null String for them; image, content and url are
                            // passed unchanged.
                            String mp3String = "";
                            if(theArticles.get(position).getMp3() != null)
                                mp3String = theArticles.get(position).getMp3();
                            intent.putExtra("mp3", mp3String);
                            String youtubeIdString = "";
                            if(theArticles.get(position).getYoutubeId() != null)
                                youtubeIdString = theArticles.get(position).getYoutubeId();
                            intent.putExtra("yt", youtubeIdString);
                            getActivity().startActivity(intent);
                        }
                    }
            );
            // The image handler puts the same extras as the title handler, so a tap on the picture
            // opens the same article.
            image.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            Intent intent = new Intent(getActivity(), ArticleActivity.class);
                            intent.putExtra("image", theArticles.get(position).getImage());
                            intent.putExtra("title", RSSActivity.getTheTitle());
                            intent.putExtra("arttitle", theArticles.get(position).getTitle());
                            intent.putExtra("content", theArticles.get(position).getContent());
                            intent.putExtra("url", theArticles.get(position).getUrl());
                            String mp3String = "";
                            if(theArticles.get(position).getMp3() != null)
                                mp3String = theArticles.get(position).getMp3();
                            intent.putExtra("mp3", mp3String);
                            String youtubeIdString = "";
                            if(theArticles.get(position).getYoutubeId() != null)
                                youtubeIdString = theArticles.get(position).getYoutubeId();
                            intent.putExtra("yt", youtubeIdString);
                            getActivity().startActivity(intent);
                        }
                    }
            );
            // The row handler covers taps that miss the title and the image; all three handlers
            // must be kept in step when an extra is added or renamed.
            rowView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            Intent intent = new Intent(getActivity(), ArticleActivity.class);
                            intent.putExtra("image", theArticles.get(position).getImage());
                            intent.putExtra("title", RSSActivity.getTheTitle());
                            intent.putExtra("arttitle", theArticles.get(position).getTitle());
                            intent.putExtra("content", theArticles.get(position).getContent());
                            intent.putExtra("url", theArticles.get(position).getUrl());
                            String mp3String = "";
                            if(theArticles.get(position).getMp3() != null)
                                    mp3String = theArticles.get(position).getMp3();
                                intent.putExtra("mp3", mp3String);
                            String youtubeIdString = "";
                            if(theArticles.get(position).getYoutubeId() != null)
                                youtubeIdString = theArticles.get(position).getYoutubeId();
                            intent.putExtra("yt", youtubeIdString);
                            getActivity().startActivity(intent);
                        }
                    }
            );
            return rowView;
        }

    }

}
