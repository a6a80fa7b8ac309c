/*
 * Shows one media item full screen. A non-empty video_url extra is played in an ExoPlayer;
 * otherwise image_url is loaded into a zoomable image view with a progress indicator. The player
 * exists only in the video case, which is why onPause and onDestroy check it for null.
 */
package com.evlevan.len;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.ui.StyledPlayerView;

public class FullScreenImageActivity extends AppCompatActivity {

    private ExoPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_screen_image);
        getWindow().setStatusBarColor(Color.BLACK);

        ZoomableImageView imgFullScreen = findViewById(R.id.imgFullScreen);
        StyledPlayerView playerView = findViewById(R.id.playerView);
        View progressFullScreen = findViewById(R.id.progressFullScreen);

        findViewById(R.id.btnClose).setOnClickListener(v -> finish());

        String videoUrl = getIntent().getStringExtra("video_url");
        if (videoUrl != null && !videoUrl.isEmpty()) {
            // Video: ExoPlayer ile oynat
            imgFullScreen.setVisibility(View.GONE);
            progressFullScreen.setVisibility(View.GONE);
            playerView.setVisibility(View.VISIBLE);

            // This activity builds and owns the player and releases it in onDestroy.
            player = new ExoPlayer.Builder(this).build();
            playerView.setPlayer(player);
            player.setMediaItem(MediaItem.fromUri(videoUrl));
            player.prepare();
            player.setPlayWhenReady(true);
        } else {
            // Görsel: yakınlaştırılabilir görünümde göster
            playerView.setVisibility(View.GONE);
            imgFullScreen.setVisibility(View.VISIBLE);
            ImageLoader.load(getIntent().getStringExtra("image_url"), imgFullScreen, progressFullScreen);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This only stops playback; nothing in this activity starts it again when the screen
        // returns.
        if (player != null) player.setPlayWhenReady(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (player != null) {
            player.release();
            // The field is nulled after release, so a later check finds no player and does not
            // touch a released one.
            player = null;
        }
    }
}
