/*
 * Downloads remote XML with Volley and reports each outcome through a local broadcast instead of a
 * return value. getConfig and getFeed both call isOnline first; when offline, isOnline shows a
 * dialog offering network settings and the request is skipped. Both methods cancel requests under
 * the shared tag before adding their own. Results go to the "splash" or "main" action with an int
 * "code" extra and, on success, the response body as "xml".
 */
package network;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

@SuppressLint("DefaultLocale")
public class NetworkCalls {
	// START OF EASY CONFIGURE (GLOBALS)
	private int TIMEOUT_MS 					= 24000;
	// END OF EASY CONFIGURE
	
	private static NetworkCalls mInstance 	= null;
	/**
	 * Shared by config and feed requests, so starting either one cancels any pending request of
	 * the other kind under this tag.
	 */
	public String XML_REQ_TAG 				= "xml_tag";
	/**
	 * Codes 0 to 4 are distinct so receivers can switch on the "code" extra; code 0 marks failure
	 * on both actions.
	 */
	public int FEED_DOWNLOAD_FAILED 		= 0;
	public int FEED_DOWNLOAD_COMPLETE 		= 1;
	public int FEED_RANDOMISE				= 4;
	public int CONFIG_DOWNLOAD_COMPLETE		= 2;
	public int NO_NET_CONN					= 3;
	public String CONFIG_URL				= "https://www.newsfeed.example/appconfig.xml";
	
	/**
	 * Created on first call; every later call returns that same instance.
	 */
	public static NetworkCalls getInstance() {
		if (mInstance == null) mInstance = new NetworkCalls();
		return mInstance;
	}

	public void getConfig(final Context context) {
		Log.d("TEST", "Getting Config");
		// When offline, no broadcast is sent at all, so a "splash" receiver waiting for a code
		// gets nothing; the user sees only the dialog.
		if(isOnline(context)) {
			StringRequest strReq = new StringRequest(Method.GET,CONFIG_URL, new Listener<String>() {
				@Override
				public void onResponse(String response) {
					LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
					Intent i = new Intent("splash");
					i.putExtra("code", CONFIG_DOWNLOAD_COMPLETE);
					i.putExtra("xml", response.toString());
					lbm.sendBroadcast(i);
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
					Intent i = new Intent("splash");
					// Config failure reuses the feed failure code (0), so "splash" receivers test
					// for 0 rather than a config-specific value.
					i.putExtra("code", FEED_DOWNLOAD_FAILED);
					lbm.sendBroadcast(i);
				}
			});
			// Each attempt may wait up to 24000 ms, with Volley's default retry count and backoff
			// multiplier.
			strReq.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			// Cancel old request
			AppController.getInstance().getRequestQueue().cancelAll(XML_REQ_TAG);
			// Add request to queue
			AppController.getInstance().addToRequestQueue(strReq, XML_REQ_TAG);
		}
	}
	// Main request function
	public void getFeed(final Context context, String url, final boolean randomising) {
		Log.d("TEST", "Getting Feed: " + url);
		if(isOnline(context)) {
			StringRequest strReq = new StringRequest(Method.GET,url, new Listener<String>() {
				@Override
				public void onResponse(String response) {
					LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
					Intent i = new Intent("main");
					// Only the code differs (4 instead of 1); the body is sent the same way, so
					// the receiver decides how to use it.
					if(randomising) {
						i.putExtra("code", FEED_RANDOMISE);
					} else {
						i.putExtra("code", FEED_DOWNLOAD_COMPLETE);
					}
					i.putExtra("xml", response.toString());
					lbm.sendBroadcast(i);
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
					Intent i = new Intent("main");
					i.putExtra("code", FEED_DOWNLOAD_FAILED);
					lbm.sendBroadcast(i);
				}
			});
			strReq.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			// Cancel old request
			AppController.getInstance().getRequestQueue().cancelAll(XML_REQ_TAG);
			// Add request to queue
			AppController.getInstance().addToRequestQueue(strReq, XML_REQ_TAG);
		}
	}
	// Checks connectivity; offers to open network settings when offline
	public boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// A connection still being set up counts as online, so the request may be sent before the
		// link is ready.
		if (netInfo != null && netInfo.isConnectedOrConnecting()) return true;
		else { showNoConnectionDialog(context); return false; }
	}
	public static void showNoConnectionDialog(Context context) {
		// Held in a final local so the anonymous click listener below can start the settings
		// activity with it.
		final Context ctx = context;
		final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setCancelable(true);
		builder.setMessage("Your device is not currently connected, would you like to open network settings?");
		builder.setTitle("No Connection");
		builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
			// Opens the system wireless settings screen from the context that showed the dialog.
			public void onClick(DialogInterface dialog, int which) { ctx.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS)); }
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Do nothing
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				// Do nothing
			}
		});
		builder.show();
	}
}
