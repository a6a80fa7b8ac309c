/*
 * A snake game on a 20 by 30 grid, drawn entirely in a custom View. A main-thread Runnable
 * advances the snake every 130 ms while running. Swipes set the next direction, which tick applies
 * at its start. The activity forwards pause and resume so the ticker stops while the screen is
 * hidden. The best score persists in a private SharedPreferences file and is raised when a game
 * ends above it.
 */
package com.evlevan.len;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import java.util.LinkedList;

public class SnakeGameActivity extends AppCompatActivity {

    private SnakeView snakeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.BLACK);
        snakeView = new SnakeView(this);
        setContentView(snakeView);
    }

    @Override
    protected void onPause() {
        super.onPause();
        snakeView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        snakeView.resume();
    }

    // ===== SNAKE GAME VIEW =====

    static class SnakeView extends View {

        /**
         * Board size in cells and the tick interval in milliseconds; positions are column,row
         * pairs in 0..COLS-1 and 0..ROWS-1.
         */
        private static final int COLS = 20;
        private static final int ROWS = 30;
        private static final int SPEED_MS = 130;

        /**
         * Segments as {col,row}, head first; tick adds at the front and drops the last one unless
         * food was eaten.
         */
        private LinkedList<int[]> snake;
        /**
         * nextDir holds the latest swipe and becomes dir only at the start of a tick, so a swipe
         * never moves the snake mid-step.
         */
        private int dirX, dirY, nextDirX, nextDirY;
        private int[] food;
        private int score;
        private int highScore;
        private boolean newRecord;
        private boolean gameOver;
        /**
         * started is set by the first tap or swipe; running says whether the ticker should keep
         * posting itself.
         */
        private boolean started;
        private boolean running;

        private int cellSize;
        private int boardLeft, boardTop;

        private final Paint paintSnake = new Paint();
        private final Paint paintHead = new Paint();
        private final Paint paintFood = new Paint();
        private final Paint paintBg = new Paint();
        private final Paint paintGrid = new Paint();
        private final Paint paintText = new Paint();

        private final Handler handler = new Handler(Looper.getMainLooper());
        private final Runnable ticker = new Runnable() {
            @Override
            public void run() {
                // The loop ends by not re-posting, so clearing running or setting gameOver stops
                // it after the current step.
                if (!running || gameOver) return;
                tick();
                invalidate();
                handler.postDelayed(this, SPEED_MS);
            }
        };

        private SharedPreferences prefs;
        private float touchStartX, touchStartY;

        SnakeView(Context ctx) {
            super(ctx);
            prefs = ctx.getSharedPreferences("snake_prefs", Context.MODE_PRIVATE);
            highScore = prefs.getInt("high_score", 0);

            paintSnake.setColor(Color.parseColor("#00FF88"));
            paintSnake.setAntiAlias(true);

            paintHead.setColor(Color.WHITE);
            paintHead.setAntiAlias(true);

            paintFood.setColor(Color.parseColor("#FF4444"));
            paintFood.setAntiAlias(true);

            paintBg.setColor(Color.parseColor("#0A0A1A"));

            paintGrid.setColor(Color.parseColor("#1e90ff"));
            paintGrid.setStrokeWidth(1f);

            paintText.setColor(Color.WHITE);
            paintText.setAntiAlias(true);
            paintText.setTextAlign(Paint.Align.CENTER);
            paintText.setTypeface(FontHelper.get(ctx));

            resetGame();
        }

        private void resetGame() {
            snake = new LinkedList<>();
            // Starts as three vertical segments at column 10, rows 15, 14 and 13, with the head at
            // row 13 listed first and heading up.
            snake.addFirst(new int[]{COLS/2, ROWS/2});
            snake.addFirst(new int[]{COLS/2, ROWS/2 - 1});
            snake.addFirst(new int[]{COLS/2, ROWS/2 - 2});
            dirX = 0; dirY = -1;
            nextDirX = 0; nextDirY = -1;
            score = 0;
            gameOver = false;
            started = false;
            running = false;
            // Drops any pending tick so an old loop cannot keep running into the new game.
            handler.removeCallbacks(ticker);
            spawnFood();
            invalidate();
        }

        private void startGame() {
            started = true;
            running = true;
            // Removing before posting keeps at most one ticker loop pending.
            handler.removeCallbacks(ticker);
            handler.post(ticker);
        }

        /**
         * Picks random cells until one is off the snake, so food never lands on a segment.
         */
        private void spawnFood() {
            boolean ok = false;
            while (!ok) {
                int fc = (int)(Math.random() * COLS);
                int fr = (int)(Math.random() * ROWS);
                ok = true;
                for (int[] seg : snake) {
                    if (seg[0] == fc && seg[1] == fr) { ok = false; break; }
                }
                if (ok) food = new int[]{fc, fr};
            }
        }

        private void tick() {
            // Applying nextDir only here means several swipes between ticks count once, with the
            // last one winning.
            dirX = nextDirX; dirY = nextDirY;
            int[] head = snake.peekFirst();
            int newCol = head[0] + dirX;
            int newRow = head[1] + dirY;

            if (newCol < 0 || newCol >= COLS || newRow < 0 || newRow >= ROWS) {
                endGame();
                return;
            }
            // The new head is tested against every segment, including the tail that would move
            // away on this step, so entering the tail's current cell ends the game.
            for (int[] seg : snake) {
                if (seg[0] == newCol && seg[1] == newRow) { endGame(); return; }
            }

            snake.addFirst(new int[]{newCol, newRow});
            if (newCol == food[0] && newRow == food[1]) {
                score++;
                spawnFood();
            } else {
                snake.removeLast();
            }
        }

        private void endGame() {
            gameOver = true;
            running = false;
            // Set before highScore is raised, since afterward score > highScore would be false.
            newRecord = score > highScore;
            if (score > highScore) {
                highScore = score;
                // commit writes synchronously, so the record is stored before the game-over screen
                // is drawn.
                prefs.edit().putInt("high_score", highScore).commit();
            }
            invalidate();
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldW, int oldH) {
            // A 100 px strip on top holds the score text, and the cell is the largest square that
            // fits both ways. For 1080 by 2000, width gives 54 and height gives 1900/30 = 63, so
            // cells are 54 px and boardLeft is 0.
            int cellByWidth = w / COLS;
            int cellByHeight = (h - 100) / ROWS;
            cellSize = Math.min(cellByWidth, cellByHeight);
            boardLeft = (w - cellSize * COLS) / 2;
            boardTop = 100;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int w = getWidth(), h = getHeight();
            canvas.drawRect(0, 0, w, h, paintBg);

            // COLS+1 vertical and ROWS+1 horizontal lines are needed so both outer borders are
            // drawn.
            for (int c = 0; c <= COLS; c++) {
                canvas.drawLine(boardLeft + c*cellSize, boardTop,
                        boardLeft + c*cellSize, boardTop + cellSize*ROWS, paintGrid);
            }
            for (int r = 0; r <= ROWS; r++) {
                canvas.drawLine(boardLeft, boardTop + r*cellSize,
                        boardLeft + cellSize*COLS, boardTop + r*cellSize, paintGrid);
            }

            paintText.setTextSize(32f);
            paintText.setColor(Color.WHITE);
            canvas.drawText("Score: " + score, w / 2f, 45f, paintText);
            paintText.setTextSize(22f);
            paintText.setColor(Color.parseColor("#FFD700"));
            canvas.drawText("Best: " + highScore, w / 2f, 80f, paintText);

            // Only the first segment drawn, the head, gets the head paint.
            boolean isHead = true;
            for (int[] seg : snake) {
                float l = boardLeft + seg[0]*cellSize + 2;
                float t = boardTop + seg[1]*cellSize + 2;
                float r2 = l + cellSize - 4;
                float b = t + cellSize - 4;
                canvas.drawRoundRect(new RectF(l, t, r2, b), 5, 5, isHead ? paintHead : paintSnake);
                isHead = false;
            }

            float fl = boardLeft + food[0]*cellSize + 3;
            float ft = boardTop + food[1]*cellSize + 3;
            canvas.drawOval(new RectF(fl, ft, fl+cellSize-6, ft+cellSize-6), paintFood);

            paintText.setColor(Color.WHITE);
            if (!started && !gameOver) {
                drawMessage(canvas, "Swipe to start", w, h);
            }
            if (gameOver) {
                String msg = "GAME OVER\nScore: " + score;
                // endGame has set newRecord only when the best was beaten; a tie is no record.
                if (newRecord){
                    msg += "\n🏆 New Record!";
                }
                msg += "\n\nTap to play again";
                drawMessage(canvas, msg, w, h);
            }
        }

        private void drawMessage(Canvas canvas, String text, int w, int h) {
            Paint bg = new Paint();
            bg.setColor(Color.parseColor("#CC000000"));
            canvas.drawRect(0, 0, w, h, bg);
            paintText.setTextSize(36f);
            String[] lines = text.split("\n");
            float startY = h/2f - (lines.length - 1) * 50f / 2f;
            for (int i = 0; i < lines.length; i++)
                canvas.drawText(lines[i], w/2f, startY + i*52f, paintText);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchStartX = event.getX();
                    touchStartY = event.getY();
                    return true;

                case MotionEvent.ACTION_UP:
                    float dx = event.getX() - touchStartX;
                    float dy = event.getY() - touchStartY;

                    // Movement under 20 px on both axes counts as a tap: it starts a waiting game
                    // or restarts after game over, and does nothing during play.
                    if (Math.abs(dx) < 20 && Math.abs(dy) < 20) {
                        if (!started) { startGame(); }
                        else if (gameOver) { resetGame(); }
                        return true;
                    }

                    // The dominant axis picks the swipe direction. A turn is accepted only onto
                    // the axis the snake is not moving on, checked against the applied direction,
                    // so no series of swipes within one tick can reverse the snake onto itself.
                    if (Math.abs(dx) > Math.abs(dy)) {
                        if (dx > 0 && dirX == 0) { nextDirX = 1; nextDirY = 0; }
                        else if (dx < 0 && dirX == 0) { nextDirX = -1; nextDirY = 0; }
                    } else {
                        if (dy > 0 && dirY == 0) { nextDirX = 0; nextDirY = 1; }
                        else if (dy < 0 && dirY == 0) { nextDirX = 0; nextDirY = -1; }
                    }

                    // A swipe also starts a waiting game, already heading the swiped way. After
                    // game over started stays true, so only a tap, through resetGame, brings the
                    // next game.
                    if (!started) startGame();
                    return true;
            }
            return true;
        }

        void pause() {
            running = false;
            handler.removeCallbacks(ticker);
        }

        void resume() {
            // Restarts the ticker only for a game in progress; a game not yet started or already
            // over stays idle until touched.
            if (started && !gameOver && !running) {
                running = true;
                handler.removeCallbacks(ticker);
                handler.post(ticker);
            }
        }
    }
}
