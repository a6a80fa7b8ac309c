/*
 * Shows three game tiles in a grid and opens the game activity for the tapped tile. The tiles come
 * from two parallel arrays indexed by grid position, and the click handler maps positions 0, 1 and
 * 2 to the Snake, Tetris and Flappy activities, so the arrays and the click branches must stay in
 * the same order.
 */
package com.evlevan.len;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class GamesActivity extends AppCompatActivity {

    /**
     * Tile labels; the adapter's count is this array's length, so GAME_EMOJIS needs at least as
     * many entries or getView throws for the extra positions.
     */
    private static final String[] GAME_NAMES = {
        "🐍 Snake",
        "🟦 Tetris",
        "🐦 Flappy Bird"
    };

    private static final String[] GAME_EMOJIS = {"🐍", "🟦", "🐦"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(android.graphics.Color.BLACK);
        setContentView(R.layout.activity_games);
        FontHelper.applyFont(findViewById(android.R.id.content));

        // Runs the font pass again 200 ms later on the main thread, so views that exist by then
        // but were not there at the first pass are covered too.
        new android.os.Handler().postDelayed(() -> FontHelper.applyFont(findViewById(android.R.id.content)), 200);

        GridView grid = findViewById(R.id.gridGames);

        BaseAdapter adapter = new BaseAdapter() {
            @Override public int getCount() { return GAME_NAMES.length; }
            @Override public Object getItem(int position) { return GAME_NAMES[position]; }
            @Override public long getItemId(int position) { return position; }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView tv;
                // A recycled TextView already carries its styling, so only its text is reset
                // below; anything else passed as convertView is replaced by a new styled view.
                if (convertView instanceof TextView) {
                    tv = (TextView) convertView;
                } else {
                    tv = new TextView(GamesActivity.this);
                    tv.setGravity(Gravity.CENTER);
                    tv.setTextSize(18f);
                    tv.setTextColor(android.graphics.Color.WHITE);
                    tv.setBackgroundColor(android.graphics.Color.parseColor("#1A1A2E"));
                    // 16 dp converted to pixels: at density 2.0 this is 32, giving 32 px side
                    // padding and 96 px top and bottom.
                    int pad = (int)(16 * getResources().getDisplayMetrics().density);
                    tv.setPadding(pad, pad * 3, pad, pad * 3);
                    FontHelper.applyFont(tv);
                }
                // Set on every call because a recycled view still holds the label of the position
                // it showed before.
                tv.setText(GAME_EMOJIS[position] + "\n" + GAME_NAMES[position]);
                return tv;
            }
        };

        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Any position beyond 2 matches no branch and starts nothing.
                if (position == 0) {
                    startActivity(new Intent(GamesActivity.this, SnakeGameActivity.class));
                } else if (position == 1) {
                    startActivity(new Intent(GamesActivity.this, TetrisGameActivity.class));
                } else if (position == 2) {
                    startActivity(new Intent(GamesActivity.this, FlappyGameActivity.class));
                }
            }
        });
    }
}
