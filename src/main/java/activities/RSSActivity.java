package activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.wargeyska.news.R;

import controllers.ExpandableNavAdapter;
import controllers.NavController;
import controllers.RSSController;

import fragments.ListViewFragment;

import java.io.IOException;
import java.util.Random;

import model.Article;
import model.Feed;
import model.FeedSection;

import network.NetworkCalls;

import org.xmlpull.v1.XmlPullParserException;

//RSSActivity: The main class for parsing feeds, initialising the navigation drawer etc.
public class RSSActivity extends ActionBarActivity 
{	
	/**
	 * The static fields outlive this instance and are shared with any later instance, for example
	 * after rotation.
	 */
	private static CharSequence mTitle; // title of the currently displayed feed
	private static CharSequence newTitle; // name of the most recently selected feed, applied once that feed has downloaded
	
	private static String feedUrl; // url of current feed
	
	private static Context context;
	private static ActionBar actionBar;
	private static Menu currentMenu = null;

	public static boolean loadAds = false; // whether to load ads, true if Google Play services are available

	private static DrawerLayout mDrawerLayout;
	private static ExpandableListView mDrawerList; // list but expandable
	private static ActionBarDrawerToggle mDrawerToggle;
	private CharSequence mDrawerTitle;
	private ExpandableNavAdapter adapter;
	private ProgressDialog pDialog;
	private BroadcastReceiver br;
	
	/**
	 * Lets the title and menu switch happen once per open or close gesture. It is cleared when the
	 * drawer settles.
	 */
	private boolean hasSlid = false; // used to watch whether the user is sliding or has not slided

	private FragmentManager fragmentManager;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{			
		super.onCreate(savedInstanceState);
		setContentView(R.layout.drawer_layout);
		context = this;

		mTitle = mDrawerTitle = getTitle(); // get the application title and make it both the drawer title and the current title

		actionBar = getSupportActionBar(); // get the action bar
		actionBar.setIcon(R.drawable.ic_action_news);

		// Configure AdMob
		int playServiceCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);

		if(playServiceCode != ConnectionResult.SUCCESS)  //  Check if GooglePlayServices is available
		{ 
			GooglePlayServicesUtil.getErrorDialog(playServiceCode, this, 0).show();
		} 
		else 
		{
			loadAds = true;
		}

		fragmentManager = getSupportFragmentManager();
		adapter = new ExpandableNavAdapter(LayoutInflater.from(context), NavController.getNavSections());
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ExpandableListView) findViewById(R.id.drawer_list); // initialise/populate the drawer

		mDrawerList.setAdapter(adapter); // set drawer contents

		// Listeners : on click parent and child
		// On click listener for the parent nav items
		mDrawerList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() 
		{
			public boolean onGroupClick(ExpandableListView parent, final View v, int groupPosition,long id) 
			{
				// The Randomise entry is recognised only by its exact name.
				if(NavController.getNavSections().get(groupPosition).getName().equals("Randomise")) // selected navigation item is randomise - close drawer and fetch a random article
				{
					// pDialog is created in onResume, so it exists before any drawer click can
					// arrive.
					pDialog.show(); // show the "downloading" dialog
					mDrawerLayout.closeDrawer(mDrawerList);
					openRandomArticle();
				} 
				else 
				{
					// A group with more than one feed only expands or collapses. A group with one
					// feed loads that feed directly.
					if(NavController.getNavSections().get(groupPosition).getFeeds().size() > 1) // if category has more than one feed then expand it
					{						
						if(parent.isGroupExpanded(groupPosition)) // toggle the nav group
						{
							parent.collapseGroup(groupPosition);
						} 
						else 
						{
							parent.expandGroup(groupPosition);
						} 
					} 
					else // a category with only one feed, so load that feed on click
					{
						mDrawerLayout.closeDrawer(mDrawerList); // close drawer after selecting item on navigation bar
						feedUrl = NavController.getNavSections().get(groupPosition).getFeeds().get(0).getUrl();

						pDialog.show();
						NetworkCalls.getInstance().getFeed(context, feedUrl, false); // download the feed

						// Applied to mTitle only when the FEED_DOWNLOAD_COMPLETE broadcast is
						// handled.
						newTitle = NavController.getNavSections().get(groupPosition).getFeeds().get(0).getName();
					}
				} 
				return true;
			}
		});
		
		// on click listener for the child nav items
		mDrawerList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() 
		{
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) 
			{
				mDrawerLayout.closeDrawer(mDrawerList); //close drawer after selecting item on nav bar
				
				feedUrl = NavController.getNavSections().get(groupPosition).getFeeds().get(childPosition).getUrl();		
								
				newTitle = NavController.getNavSections().get(groupPosition).getFeeds().get(childPosition).getName();
				
				pDialog.show();
				NetworkCalls.getInstance().getFeed(context, feedUrl, false);// download the feed	
								
				return true;
			}
		});

		// switch title and menu items while the drawer opens and closes
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_navigation_drawer, R.string.app_name, R.string.app_name) 
		{
			// The drawer's direction comes from comparing each offset with the previous one. A
			// rising offset means it is opening.
			float mPreviousOffset = 0;
			
			/** Called when a drawer has settled in a completely closed state */
			public void onDrawerClosed(View view) 
			{
				super.onDrawerClosed(view);
				hasSlid = false; // release the slide listener lock
			}

			/** Called when a drawer has settled in a completely open state. */
			public void onDrawerOpened(View view) 
			{
				super.onDrawerOpened(view);
				hasSlid = false; // same as above but with the 'open' state
			}
			
			// slide actions - perform actions dependant on whether the user pushes the drawer in or pulls it out
			public void onDrawerSlide(View drawerView, float slideOffset) 
			{
				super.onDrawerSlide(drawerView, slideOffset);
				
				if(slideOffset > mPreviousOffset) 
				{
					if(!hasSlid) 
					{
						hasSlid = true; // ensure we lock on the slide listener so that it doesn't keep firing
						getSupportActionBar().setTitle(mDrawerTitle); // show the drawer title
						hideMenuItems(); // hide the menu items while the drawer opens
					}
				} 
				else if (slideOffset < mPreviousOffset) 
				{
					if(!hasSlid) 
					{
						hasSlid = true; // lock the slide listener
						getSupportActionBar().setTitle(mTitle); // show the feed name again
						showMenuItems(); // show the menu items again
					}
				}
				mPreviousOffset = slideOffset;
			}
		};	
		mDrawerLayout.setDrawerListener(mDrawerToggle); // set the listener

		actionBar.setDisplayHomeAsUpEnabled(true); // put an arrow next to the icon
		actionBar.setHomeButtonEnabled(true);

		if(NavController.getNavSections() == null) // check if the config has been loaded
		{
			// Only requested when no config has been parsed yet. The result arrives as a
			// CONFIG_DOWNLOAD_COMPLETE broadcast, which loads the first feed.
			NetworkCalls.getInstance().getConfig(this); // get config file
			return;
		}

		if(savedInstanceState == null) 
		{
			// Create feed url
			feedUrl = (NavController.getNavSections().get(0).getFeeds().get(0).getUrl());		
			mTitle = (NavController.getNavSections().get(0).getFeeds().get(0).getName());	
		} 
		else 
		{
			// Create feed url if it already exists
			if(savedInstanceState.containsKey("feedUrl")) 
			{
				// The URL and title are restored. The static newTitle, if set, replaces the title
				// when the feed arrives.
				feedUrl = savedInstanceState.getString("feedUrl");
				mTitle = savedInstanceState.getCharSequence("title");
			} 
			else 
			{
				feedUrl = (NavController.getNavSections().get(0).getFeeds().get(0).getUrl());		
				mTitle = (NavController.getNavSections().get(0).getFeeds().get(0).getName());
			}
		}		
		
		// The current feed is downloaded again on every onCreate, including after rotation.
		NetworkCalls.getInstance().getFeed(context, feedUrl, false);//download the loaded feed
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		mDrawerToggle.syncState(); // sync the drawer indicator state
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig); // pass event to the drawer toggle if there is a configuration change when changing between orientations
	}

	@Override
	public void onPause() 
	{
		// Broadcasts sent while the activity is paused are not received.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(br); // stop listening for network broadcasts
		super.onPause();
	}

	@Override
	public void onResume() 
	{				
		super.onResume();
		// A new dialog is built on each resume. The drawer listeners and the receiver always use
		// the latest one.
		pDialog = new ProgressDialog(context); // load progress dialogue
		pDialog.setMessage("Downloading"); // display message on the progress diaglogue
		pDialog.setCancelable(true); // make the loading dialogue closable
		
		br = new MyReceiver();	// register the receiver
		IntentFilter filter = new IntentFilter("main");
		filter.addAction("splash"); // the config download's result
		LocalBroadcastManager.getInstance(this).registerReceiver(br, filter);
	}

	@Override
	public void onSaveInstanceState(Bundle instance) 
	{
		super.onSaveInstanceState(instance);
		instance.putString("feedUrl", feedUrl); // save the feed url whenever a screen rotation occurs
		instance.putCharSequence("title", mTitle);
	}

	@SuppressLint("InflateParams")
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
			
		switch (item.getItemId()) 
		{
		case android.R.id.home: // home button or actionbar button pressed
			// True when the toggle handled the icon tap. The event counts as handled either way.
			if(mDrawerToggle.onOptionsItemSelected(item)) // if we clicked on the app icon to open/close the drawer
			{
				if(getCurrentFocus() != null) // if we are trying to open/close the drawer and the keyboard is open then close it
				{
					InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); // get the InputMethodManager, which controls the keyboard
					inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); // hide the keyboard
				}
			}	
			handled = true;
			break;
			
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	// Keeps a reference to the menu
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// No menu is inflated here. hideMenuItems and showMenuItems loop over whatever this menu
		// holds.
		currentMenu = menu;
		return true;		
	}

	@Override
	public void onBackPressed() 
	{		
		if(mDrawerLayout.isDrawerOpen(mDrawerList)) 
		{
			mDrawerLayout.closeDrawer(mDrawerList);
		} 
		else 
		{
			AlertDialog.Builder adb = new AlertDialog.Builder(context);
			adb.setTitle("Are you sure?");
			adb.setMessage("Are you sure you want to exit the app?");
			adb.setCancelable(true);
			
			adb.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
			{public void onClick(DialogInterface dialog, int which) 
			{dialog.dismiss();
			}
			});
			
			adb.setPositiveButton("Exit", new DialogInterface.OnClickListener() 
			{public void onClick(DialogInterface dialog, int which) 
			{dialog.dismiss();
			finish();
			}
			});
			adb.show();
		}
	}
	
	// hide all menu items while the drawer is opening
	private void hideMenuItems()
	{		
		// The loop runs only when at least one item is visible.
		if(currentMenu.hasVisibleItems()) 
		{
			for (int i = 0; i < currentMenu.size(); i++) 
			{
				currentMenu.getItem(i).setVisible(false);
			}			
		}
	}
	
	// restore the contents
	private void showMenuItems() 
	{		
		if(currentMenu != null) 
		{
			if(currentMenu.size() > 0) 
			{
				for (int i = 0; i < currentMenu.size(); i++) 
				{
					currentMenu.getItem(i).setVisible(true);
				}
			}
		} 
	}
	
	// sets the title and shows the parsed feed in a new list fragment
	private void updateDisplay() 
	{
		actionBar.setTitle(mTitle); // sets the navigation bar title
		// Swaps in a new ListViewFragment each time. commit() schedules the swap and does not run
		// it immediately.
		fragmentManager.beginTransaction().replace(R.id.frag_container, new ListViewFragment()).commit(); // replaces activities transient view contents
	}

	private void openRandomArticle() // downloads a random feed for the randomise option
	{
		Random random = new Random();
		// nextInt(size - 1) yields 0..size-2, so the last section is never picked. For example, 5
		// sections give indices 0 to 3. At least two sections are needed, because nextInt(0)
		// throws. The chosen section needs at least one feed.
		int sectionIndex = random.nextInt(NavController.getNavSections().size() - 1); // pick a random navigation section, excluding the last one
		
		FeedSection theNav = NavController.getNavSections().get(sectionIndex); // the chosen section (category)
		int feedIndex = random.nextInt(theNav.getFeeds().size()); // pick a random feed in that section
		
		NetworkCalls.getInstance().getFeed(context, theNav.getFeeds().get(feedIndex).getUrl(), true); // download the feed in randomise mode
		newTitle = theNav.getFeeds().get(feedIndex).getName();
	}
	
	public static String getTheTitle() // retrieves the current title of the activity
	{
		// Static. It uses the action bar of the most recent onCreate, and its title must be
		// non-null.
		return actionBar.getTitle().toString();
	}
	
	// responds to network broadcast results
	private class MyReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			int code = intent.getIntExtra("code", -1); // default returned code is -1
			
			if(code == NetworkCalls.getInstance().NO_NET_CONN) // there is no network connection
			{				
				pDialog.dismiss(); // hide the "downloading" dialogue
				NetworkCalls.showNoConnectionDialog(context); // display a message that no internet connection is present
			} 
			else if(code == NetworkCalls.getInstance().CONFIG_DOWNLOAD_COMPLETE) // there is a connection and the data has downloaded, now parse the data
			{				
				try 
				{
					NavController.parseConfig(intent.getStringExtra("xml")); // try to parse the config (retrieve the xml from the intent)
					// Fill the drawer and download the first feed, as onCreate does with a config
					adapter = new ExpandableNavAdapter(LayoutInflater.from(RSSActivity.this), NavController.getNavSections());
					mDrawerList.setAdapter(adapter);
					feedUrl = (NavController.getNavSections().get(0).getFeeds().get(0).getUrl());
					mTitle = (NavController.getNavSections().get(0).getFeeds().get(0).getName());
					NetworkCalls.getInstance().getFeed(RSSActivity.this, feedUrl, false);
				} catch (XmlPullParserException e) 
				{					
					e.printStackTrace();
					Toast.makeText(context, "Download failed.", Toast.LENGTH_SHORT).show();
				} catch (IOException e) 
				{					
					e.printStackTrace();
				}
			} 
			else if(code == NetworkCalls.getInstance().FEED_DOWNLOAD_COMPLETE) // the feed was downloaded, parse it
			{						
				try 
				{
					RSSController.parseRSSFeed(intent.getStringExtra("xml"));
				} catch (IOException e) 
				{					
					e.printStackTrace();
				}
				
				pDialog.dismiss();
				
				// newTitle is not cleared, so the last selected name is reused for later feed
				// downloads.
				if(newTitle != null) // use the selected feed's name if one was chosen
				{
					mTitle = newTitle;
				}
				
				updateDisplay(); // display the feed list
			} 
			else if(code == NetworkCalls.getInstance().FEED_DOWNLOAD_FAILED) // something went wrong with the download
			{
				pDialog.dismiss();
				Toast.makeText(context, "Download failed.", Toast.LENGTH_SHORT).show();
			}
			else if(code == NetworkCalls.getInstance().FEED_RANDOMISE) // user selected randomise, continue
			{
				try 
				{
					RSSController.parseRSSFeed(intent.getStringExtra("xml"));
				} catch (IOException e) {					
					e.printStackTrace();
				}
				pDialog.dismiss();		
				mTitle = newTitle; // the random feed's name, set by openRandomArticle
				// The list is shown first, and then the random article opens on top of it.
				updateDisplay();
				
				if(RSSController.articles.isEmpty()) // a feed with no articles has none to open
				{
					return;
				}
				Random rand = new Random();
				int articleIndex = rand.nextInt(RSSController.articles.size()); // pick a random article from the feed
				
				Article theArticle = RSSController.articles.get(articleIndex); // the chosen article
				
				// open the random article
				Intent intent2 = new Intent(context, ArticleActivity.class); // call on the article layout
				intent2.putExtra("image", theArticle.getImage());
				// The action bar title, which updateDisplay has just set to mTitle.
				intent2.putExtra("title", getTheTitle());
				intent2.putExtra("arttitle", theArticle.getTitle()); // TITLE
				intent2.putExtra("content", theArticle.getContent());
				intent2.putExtra("url", theArticle.getUrl()); // LINK
				
				// Null is replaced by an empty string. ArticleActivity's length checks then keep
				// the MP3 and video buttons hidden.
				String mp3String = "";
				if(theArticle.getMp3() != null) 
				{
					mp3String = theArticle.getMp3();
				}	
				intent2.putExtra("mp3", mp3String); // MP3
				
				String youtubeIdString = "";
				if(theArticle.getYoutubeId() != null) 
				{
					youtubeIdString = theArticle.getYoutubeId();
				}				
				intent2.putExtra("yt", youtubeIdString); // YOUTUBE ID
				
				startActivity(intent2);
								
			}
		}
	}
}
