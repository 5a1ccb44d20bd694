// Stand-in for the OpenYouTubePlayerActivity library (not served here): takes the video ID from the
// ytv://VIDEO_ID data URI, hands the video's watch page on to whatever app views it, and finishes.
package com.keyes.youtube;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class OpenYouTubePlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String videoId = getIntent().getData().getAuthority();
        // The library plays the video inside this activity instead.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + videoId)));
        finish();
    }
}
