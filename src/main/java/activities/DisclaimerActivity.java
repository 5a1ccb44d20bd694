/*
 * Shows a disclaimer once and remembers acceptance in the private disclaimer preferences as
 * accepted = 1. After acceptance, later launches go straight to SplashActivity; declining closes
 * the screen without saving, so the disclaimer appears again next time.
 */
package activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.View;

import com.wargeyska.news.R;

public class DisclaimerActivity extends ActionBarActivity 
{
	Context context;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		SharedPreferences prefs = getSharedPreferences("disclaimer", MODE_PRIVATE);
		int result = prefs.getInt("accepted", 0);
		
		// Only the value 1 skips the screen; the default 0 means it was never accepted.
		if(result == 1)
		{
			Intent splash = new Intent(DisclaimerActivity.this, SplashActivity.class);
			startActivity(splash);
			finish();
		}

		setContentView(R.layout.disclaimer);
		context = this;
		ActionBar ab = getSupportActionBar();
		ab.hide();
		
		findViewById(R.id.accept).setOnClickListener(new View.OnClickListener() 
		{	
			public void onClick(View view) 
			{
				final SharedPreferences prefs = getSharedPreferences("disclaimer", MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("accepted", 1);
				// commit() writes synchronously, so the flag is stored before SplashActivity
				// starts.
				editor.commit();
				
				Intent splash = new Intent(DisclaimerActivity.this, SplashActivity.class);
				startActivity(splash);
				finish();
			}		
		});
		
		findViewById(R.id.decline).setOnClickListener(new View.OnClickListener()
		{	
			public void onClick(View view) 
			{
				finish();
			}		
		});
	}
}
