/*
 * Plays stories full screen one at a time, starting at the index passed in the intent. loadStory
 * shows the item at counter and restarts a runnable on the main-thread handler that raises the
 * progress bar by 1 every 50 ms. At 100 the runnable calls onNext, which advances or finishes
 * after the last story. Tapping the reverse or skip area steps back or forward, and holding either
 * area pauses the timer until release.
 */
package com.evlevan.len;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public class StoryViewActivity extends AppCompatActivity {

    private ImageView imgStory, imgUser, btnClose;
    private TextView tvUsername, tvTime;
    private ProgressBar progressBar;
    private View reverse, skip;

    private ArrayList<StoryModel> stories;
    /**
     * Index into stories; onNext and onPrev change it, and loadStory displays it.
     */
    private int counter = 0;
    private long pressTime = 0L;
    /**
     * A press longer than this many milliseconds counts as a hold and swallows the click.
     */
    private long limit = 500L;
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_story_view);

        imgStory = findViewById(R.id.imgStory);
        imgUser = findViewById(R.id.imgUser);
        tvUsername = findViewById(R.id.tvUsername);
        tvTime = findViewById(R.id.tvTime);
        progressBar = findViewById(R.id.storyProgressBar);
        btnClose = findViewById(R.id.btnClose);
        reverse = findViewById(R.id.reverse);
        skip = findViewById(R.id.skip);

        // Reads back the list and index written by StoryAdapter's click handler; the index
        // defaults to 0 when absent.
        stories = (ArrayList<StoryModel>) getIntent().getSerializableExtra("stories");
        counter = getIntent().getIntExtra("index", 0);

        // ZORLA YAZI TİPİ UYGULA (Tüm ekranda font güncellensin)
        FontHelper.applyFont(findViewById(android.R.id.content));

        // 200ms sonra bir daha çağır (Ekran geçişi sırasında kaçırmasın)
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            FontHelper.applyFont(findViewById(android.R.id.content));
        }, 200);

        loadStory();

        btnClose.setOnClickListener(v -> finish());
        reverse.setOnClickListener(v -> onPrev());
        skip.setOnClickListener(v -> onNext());

        reverse.setOnTouchListener(onTouchListener);
        skip.setOnTouchListener(onTouchListener);
    }

    private void loadStory() {
        if (counter >= stories.size()) {
            finish();
            return;
        }

        StoryModel currentStory = stories.get(counter);

        // Resimleri yükle
        ImageLoader.load(currentStory.getImageUrl(), imgStory);
        ImageLoader.load(currentStory.getUserProfileImage(), imgUser);

        tvUsername.setText(currentStory.getUsername());
        tvTime.setText(getFormattedTime(currentStory.getTimestamp()));

        progressBar.setProgress(0);
        // Removing first keeps a single chain of ticks. Otherwise each load would add another
        // chain and the bar would fill faster.
        handler.removeCallbacks(progressRunnable);
        handler.post(progressRunnable);
    }

    private void onNext() {
        counter++;
        if (counter < stories.size()) {
            loadStory();
        } else {
            finish();
        }
    }

    private void onPrev() {
        // On the first story nothing changes and the timer keeps running.
        if (counter > 0) {
            counter--;
            loadStory();
        }
    }

    // ---------------- TIMER LOGIC ----------------

    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (progressBar.getProgress() < 100) {
                progressBar.setProgress(progressBar.getProgress() + 1);
                handler.postDelayed(this, 50); // 100 * 50ms = 5000ms (5 saniye)
            } else {
                // onNext reaches loadStory, which resets the bar to 0 and starts a new chain, or
                // finishes after the last story.
                onNext();
            }
        }
    };

    // Basılı tutunca ilerlemeyi durdurur, bırakınca devam ettirir; uzun basış tıklamayı tüketir
    private final View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    pressTime = System.currentTimeMillis();
                    handler.removeCallbacks(progressRunnable);
                    // Returning false lets the click still arrive if the press turns out to be
                    // short.
                    return false;

                case MotionEvent.ACTION_UP:
                    long now = System.currentTimeMillis();
                    // Resumes from the current progress, since the bar is not reset here. On a
                    // short tap the click then calls onNext, and its loadStory removes this extra
                    // post.
                    handler.post(progressRunnable);
                    // A 800 ms hold gives true and consumes the event, so there is no skip; a 200
                    // ms tap gives false and the click listener runs.
                    return limit < now - pressTime;
            }
            return false;
        }
    };

    private String getFormattedTime(long timestamp) {
        long now = System.currentTimeMillis();
        long diff = now - timestamp;
        long hours = diff / (60 * 60 * 1000);
        // Integer division: 45 minutes gives 45m and 3 h 50 min gives 3h. The timestamp is
        // compared as epoch milliseconds.
        if (hours < 1) return (diff / (60 * 1000)) + "m";
        return hours + "h";
    }

    @Override
    protected void onDestroy() {
        // Stops pending ticks so onNext and finish are not reached after destruction.
        handler.removeCallbacks(progressRunnable);
        super.onDestroy();
    }
}
