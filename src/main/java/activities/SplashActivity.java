/*
 * Shows the splash layout with its action bar hidden until a local "splash" broadcast brings the
 * config XML, then replaces itself with RSSActivity. Each resume registers a fresh receiver and
 * calls NetworkCalls.getConfig, and each pause unregisters that receiver. The receiver branches on
 * the broadcast's code: no connection shows a dialog, a completed config is parsed into
 * NavController's sections before RSSActivity starts, and a failed feed shows a toast.
 */
package activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.widget.Toast;

import com.wargeyska.news.R;

import controllers.NavController;

import java.io.IOException;

import network.NetworkCalls;

import org.xmlpull.v1.XmlPullParserException;

public class SplashActivity extends ActionBarActivity {

    BroadcastReceiver br;
    Context context;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        context = this;
        getSupportActionBar().hide();
    }

    @Override
    public void onPause(){
        // While paused, no receiver is registered, so a result that arrives then is not handled
        // and cannot start RSSActivity from the background; onResume requests the config again.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(br);
        super.onPause();
    }

    @Override
    public void onResume(){
        super.onResume();
        br = new MyReceiver();
        // The receiver is registered before the request so that a reply posted straight away still
        // finds a listener.
        LocalBroadcastManager.getInstance(this).registerReceiver(br, new IntentFilter("splash"));
        NetworkCalls.getInstance().getConfig(this);
    }

    private class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context , Intent intent){
            int code = intent.getIntExtra("code", -1);
            if(code == NetworkCalls.getInstance().NO_NET_CONN)
                NetworkCalls.showNoConnectionDialog(context);
            else if(code == NetworkCalls.getInstance().CONFIG_DOWNLOAD_COMPLETE){
                // A config that fails to parse counts as a failed download, and RSSActivity does
                // not start.
                try {
                    NavController.parseConfig(intent.getStringExtra("xml"));
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                    Toast.makeText(context, "Download failed.", Toast.LENGTH_SHORT).show();
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Intent startIntent = new Intent(context, RSSActivity.class);
                // Finishing the splash before starting RSSActivity keeps it off the back stack, so
                // Back from the article screen does not return here.
                finish();
                startActivity(startIntent);
            }
            else if(code == NetworkCalls.getInstance().FEED_DOWNLOAD_FAILED)
                Toast.makeText(context, "Download failed.", Toast.LENGTH_SHORT).show();
        }
    }
}
