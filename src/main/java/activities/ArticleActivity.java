/*
 * Displays one article whose title, image, HTML body, link, MP3 URL and YouTube id all arrive as
 * extras of the starting intent, and hides the MP3 and YouTube buttons unless their extras hold a
 * value they accept. The MP3 button flips isPlaying at once, while the Player task prepares the
 * stream off the main thread and starts it afterwards only if isPlaying is still set. onPause
 * releases the player and clears both flags, so the next tap builds and prepares a fresh one.
 * Links tapped in the article body are handed to other apps through intents instead of loading in
 * the WebView.
 */
package activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.keyes.youtube.OpenYouTubePlayerActivity;
import com.wargeyska.news.R;

import java.io.IOException;

import network.AppController;

@SuppressLint({ "DefaultLocale"})
public class ArticleActivity extends ActionBarActivity 
{

	// Created only when a usable MP3 extra exists and stays null otherwise, which is why the
	// YouTube button and onPause check it before use.
	private MediaPlayer mediaPlayer;
	// What the user last asked for, not what the player is doing: it is set on the tap that starts
	// buffering, before any sound plays.
	private boolean isPlaying = false;
	// True once a Player task has prepared the stream. The completion listener and onPause clear
	// it, so the next tap prepares the stream again.
	private boolean hasStarted = false;
	
	// The article link from the url extra, sent as plain text by shareArticle.
	String url;
	Context context;
	
	Button youtube;
	Button play;
	
	ActionBar actionBar;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.article);

		actionBar = getSupportActionBar();
		context = this;
		
		url = getIntent().getStringExtra("url");
		
		actionBar.setTitle(getIntent().getStringExtra("title"));
		actionBar.setIcon(R.drawable.ic_action_news);
		
		// Set image
		NetworkImageView image = (NetworkImageView) findViewById(R.id.image);
		image.setImageUrl(getIntent().getStringExtra("image"), AppController.getInstance().getImageLoader());
				
		// Load article title
		TextView articleTitle = (TextView) findViewById(R.id.article_title);
		articleTitle.setText(getIntent().getStringExtra("arttitle")); // TITLE	
		
		// Load article content		
		WebView content = (WebView) findViewById(R.id.webView);
		// With a null base URL the WebView uses about:blank as the page's base.
		content.loadDataWithBaseURL(null, getIntent().getStringExtra("content"), "text/html", "UTF-8", null);
		content.getSettings().setLoadsImagesAutomatically(false);
		content.setWebViewClient(new MyWebViewClient(this, null));
		
		play = (Button) findViewById(R.id.play_pause);
		youtube = (Button) findViewById(R.id.play_yt);
		play.setVisibility(View.GONE);
		youtube.setVisibility(View.GONE);
		
		final String youtubeId = getIntent().getStringExtra("yt");
		final String mp3Url = getIntent().getStringExtra("mp3");
		
		// Shown only for a non-empty extra containing mp3 in any letter case; a link ending in
		// .MP3 lowers to .mp3 and qualifies, while a null or empty extra keeps the button hidden.
		if(mp3Url != null && mp3Url.length() > 0 && getIntent().getStringExtra("mp3").toLowerCase().contains("mp3"))
		{
			play.setVisibility(View.VISIBLE);
			mediaPlayer = new MediaPlayer();
	        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
	 
	        play.setOnClickListener(new View.OnClickListener() 
	        {
				@Override
				public void onClick(View v) 
				{			
					// The button text changes first, so it shows the request even while the stream
					// is still buffering.
					if(!isPlaying)
					{
						play.setText("Pause MP3");
						// Not prepared yet, on the first tap or after completion or onPause
						// cleared hasStarted, so a Player task must prepare it; later taps only
						// resume.
						if(!hasStarted)
						{
							if(mediaPlayer == null) // released when the screen was left
							{
								mediaPlayer = new MediaPlayer();
								mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
							}
							new Player().execute(mp3Url);
						}
						else
						{
							if(!mediaPlayer.isPlaying())
							{
								mediaPlayer.start();
							}
						}
						// Example: tap Play, then Pause before buffering ends; isPlaying ends
						// false, so onPostExecute marks the player prepared without starting it,
						// and the next tap starts it through the else branch.
						isPlaying = true;
					}
					else
					{
						play.setText("Play MP3");
						// Checked because a pause tapped during buffering finds a player that is
						// not yet playing.
						if(mediaPlayer.isPlaying())
						{
							mediaPlayer.pause();
						}
						isPlaying = false;
					}
				}
	        });
		}
		
		if(youtubeId != null && youtubeId.length() > 0)
		{
			youtube.setVisibility(View.VISIBLE);
			youtube.setOnClickListener(new View.OnClickListener() 
			{				
				@Override
				public void onClick(View arg0) 
				{
					// Any MP3 is paused and its button reset before the video opens, so the audio
					// stops while the video plays.
					if(mediaPlayer != null)
			        {
				        if(mediaPlayer.isPlaying())
						{
							mediaPlayer.pause();
						}
						isPlaying = false;
						play.setText("Play MP3");
			        }
					// This constructor names OpenYouTubePlayerActivity directly, with no action,
					// and carries the id as a ytv URI in the intent data.
					Intent openYtv = new Intent(null, Uri.parse("ytv://" + youtubeId), context, OpenYouTubePlayerActivity.class);
					startActivity(openYtv);
				}
			});
		}
		
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		// Configure AdMob
        int playServiceCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        // Without Play services the error dialog is shown and no ad is requested.
        if(playServiceCode != ConnectionResult.SUCCESS)  //  check if GooglePlayServices is available
        { 
        	GooglePlayServicesUtil.getErrorDialog(playServiceCode, this, 0).show();
        }
        else 
        {
        	AdView mAdView = (AdView) findViewById(R.id.adView);
        	AdRequest adRequest = new AdRequest.Builder().build();
        	mAdView.loadAd(adRequest);
        }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getMenuInflater().inflate(R.menu.article, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean handled;
			
		switch (item.getItemId()) 
		{
			// The up arrow enabled in onCreate only finishes, returning to the screen that started
			// this one.
			case android.R.id.home:
				finish();
				handled = true;
				break;
			
			case R.id.share:
				shareArticle();
				handled = true;
				break;
			
			default:
				handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}
	
	private void shareArticle()
	{
		// Shares the article link alone; the system offers the apps that accept plain text.
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, url);
		startActivity(shareIntent);
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
		// Playback never continues once the activity leaves the foreground. reset() runs before
		// release(), and the next tap prepares a new player.
		if (mediaPlayer != null) 
		{
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
			hasStarted = false;
			isPlaying = false;
			play.setText("Play MP3");
	    }
	}
	
	
	// MP3 Player
	class Player extends AsyncTask<String, Void, Boolean> 
	{
	
		/**
		 * Created where the task is constructed, on the main thread in the click listener, and
		 * shown in onPreExecute.
		 */
		private ProgressDialog progress = new ProgressDialog(context);
		// The player this task prepares. onPause may release it and null mediaPlayer meanwhile.
		private MediaPlayer player = mediaPlayer;
		
		public Player() {}
		
	    @Override
	    protected Boolean doInBackground(String... params) 
	    {
			// Stays false if any of the four caught exceptions is thrown, which onPostExecute
			// turns into a reset.
			Boolean prepared = false;
	
			try 
			{
				player.setDataSource(params[0]);
				// At the end of the track the flags and button return to their initial state and
				// the player is reset, so the next tap prepares the stream from the beginning.
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() 
	    		{
					@Override
					public void onCompletion(MediaPlayer mp) 
					{
						hasStarted = false;
						isPlaying = false;
						play.setText("Play MP3");
						mediaPlayer.stop();
						mediaPlayer.reset();
					}
				});
				
                // prepare() blocks until the stream is ready to play, which is why it runs in
                // doInBackground rather than on the main thread.
                player.prepare();
                prepared = true;
			} 
			catch (IllegalArgumentException e) 
			{
				e.printStackTrace();
			} 
			catch (SecurityException e) 
			{
				e.printStackTrace();
			} 
			catch (IllegalStateException e) 
			{
				e.printStackTrace();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
			
			return prepared;
	    }
	
	    @Override
	    protected void onPostExecute(Boolean result) 
	    {
	        super.onPostExecute(result);
	        // The buffering dialog closes on every outcome, including when the screen was left.
	        if(progress.isShowing()) 
	        {
	            progress.cancel();
	        }
	        
	        if(player != mediaPlayer) // the screen was left while it buffered
	        {
	        	return;
	        }
	        // hasStarted is set even when playback was paused meanwhile, so the next tap resumes
	        // instead of preparing again.
	        if(result)
	        {
	        	hasStarted = true;
	        	if(isPlaying) // not paused while it buffered
	        	{
	        		mediaPlayer.start();
	        	}
	        }
	        else
	        {
	        	// Back to idle, so the next tap can prepare it again
	        	mediaPlayer.reset();
	        	isPlaying = false;
	        	play.setText("Play MP3");
	        }
	    }
	
	    @Override
	    protected void onPreExecute() 
	    {
	        super.onPreExecute();
	        progress.setMessage("Buffering...");
	        progress.show();
	    }
	}
	
	// Routes each link tapped in the article body to another app: mailto addresses to a mail
	// chooser, .mp4 files to a video player, and anything else to an ACTION_VIEW handler.
	@SuppressLint("DefaultLocale")
	public class MyWebViewClient extends WebViewClient 
	{
		Context ctx = null;
		String intent = null;
		MyWebViewClient mInstance = null;

		public MyWebViewClient(Context context, String intnt) 
		{
			ctx = context;
			intent = intnt;
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) 
		{
			if(url.contains("mailto:"))
			{
				// For mailto:x@y the split gives an empty first part and the address at index 1.
				String[] email = url.split("mailto:");
				
				Intent mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email[1], null));
				try 
				{
					ctx.startActivity(Intent.createChooser(mailIntent, "Send mail..."));
				}
				catch (ActivityNotFoundException e) 
				{
					Toast.makeText(ctx, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
				}
			}
			else if(url.endsWith(".mp4"))
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// The explicit video/mp4 type lets video players answer the intent rather than
				// only URL handlers.
				intent.setDataAndType(Uri.parse(url), "video/mp4");
				view.getContext().startActivity(intent);
			}
			else
			{
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				ctx.startActivity(intent);
			}
			
			// Returning true stops the WebView from loading any URL itself, so the article page
			// stays in place.
			return true;
       }
	}
}
