/*
 * Runs a one-screen Flappy Bird style game drawn entirely by the nested FlappyView, which the
 * activity creates, pauses and resumes along with its own lifecycle. While running is true, a
 * Handler on the main looper reposts the ticker every frame, and each tick calls update for
 * physics, scrolling, scoring and collisions, then invalidate so onDraw repaints. Taps drive a
 * small state machine: the start screen starts the loop, play makes the bird jump, and the
 * game-over screen resets and repositions everything. Positions depend on the view size, so
 * onSizeChanged must run initPositions before anything real is drawn. The best score is kept in
 * SharedPreferences.
 */
package com.evlevan.len;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public class FlappyGameActivity extends AppCompatActivity {

    private FlappyView flappyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(android.graphics.Color.BLACK);
        flappyView = new FlappyView(this);
        setContentView(flappyView);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the foreground stops the loop; onResume restarts it only for a round that was in
        // progress.
        flappyView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        flappyView.resume();
    }

    // ─────────────────────────────────────────────────────────────
    //  Tüm oyun mantığı bu içte
    // ─────────────────────────────────────────────────────────────
    static class FlappyView extends View {

        // ── Sabitler ─────────────────────────────────────────────
        private static final float GRAVITY   = 1f;      // düşüş hızı
        /**
         * Velocities are in pixels per tick; a jump sets the speed instead of adding to it, so
         * with GRAVITY 1 the bird rises 17+16+…+1 = 153 px before it starts falling.
         */
        private static final float JUMP_VEL  = -18f;    // zıplama gücü
        private static final int   PIPE_W    = 90;     // boru genişliği
        /**
         * PIPE_GAP is the vertical opening between a top and bottom pipe, in raw pixels whatever
         * the screen density.
         */
        private static final int   PIPE_GAP  = 360;    // boruların boşluğu
        /**
         * PIPE_SPAWN is the horizontal distance between the left edges of neighbouring pipes.
         */
        private static final int   PIPE_SPAWN= 600;    // borular arası mesafe
        private static final float PIPE_SPEED= 5f;     // boru hızı
        private static final int   FPS       = 60;
        /**
         * Integer division makes the delay 16 ms rather than 16.67, and the time that update and
         * drawing take comes on top of it.
         */
        private static final long  FRAME_MS  = 1000L / FPS;

        // ── Durum ────────────────────────────────────────────────
        private float   birdY, birdVel;
        /**
         * The bird never moves sideways; only birdY changes, while the pipes scroll toward it.
         */
        private float   birdX;
        /**
         * started means a round has begun since the last reset, running means the ticker keeps
         * reposting, and newRecord is set by endGame for the overlay.
         */
        private boolean gameOver, started, running, newRecord;
        private int     score, highScore;

        // borular: her borunun x ve gapTop'u
        private float[][] pipes;  // [i] = {x, gapTop}
        /**
         * Marks each pipe once it has been scored, and is cleared when the pipe is recycled, so
         * each pass counts once.
         */
        private boolean[] pipePassed;
        /**
         * Four pipes are reused in a ring instead of creating new ones.
         */
        private int       pipeCount = 4;

        /**
         * W and H stay 0 until onSizeChanged, and onDraw skips drawing until then.
         */
        private int W, H;   // ekran boyutları
        private int birdSize;

        // ── Boyalar ──────────────────────────────────────────────
        private final Paint paintBg        = new Paint();
        private final Paint paintBird      = new Paint();
        private final Paint paintPipe      = new Paint();
        private final Paint paintPipe2     = new Paint();
        private final Paint paintGround    = new Paint();
        private final Paint paintText      = new Paint();
        private final Paint paintDark      = new Paint();
        private final Paint paintEye       = new Paint();
        private final Paint paintBeak      = new Paint();
        private final Paint paintLine      = new Paint();

        private SharedPreferences prefs;
        // ── Handler (oyun döngüsü) ───────────────────────────────
        private final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * The ticker reposts itself only while running is true, so clearing the flag or removing
         * callbacks ends the loop after at most the current tick.
         */
        private final Runnable ticker = new Runnable() {
            @Override public void run() {
                if (running) {
                    update();
                    invalidate();
                    handler.postDelayed(this, FRAME_MS);
                }
            }
        };

        FlappyView(Context ctx) {
            super(ctx);
            // The best score survives restarts in the private "flappy_prefs" file under
            // "high_score", and a missing entry starts at 0.
            prefs = ctx.getSharedPreferences("flappy_prefs", Context.MODE_PRIVATE);
            highScore = prefs.getInt("high_score", 0);
            // Boyaları ayarla
            paintBg.setColor(Color.parseColor("#4f4f4f"));
            paintBird.setColor(Color.parseColor("#FFD700"));
            paintBird.setAntiAlias(true);
            paintPipe.setColor(Color.parseColor("#000000"));
            paintPipe.setAntiAlias(true);
            paintPipe2.setColor(Color.parseColor("#1f1f1f"));
            paintPipe2.setAntiAlias(true);
            paintGround.setColor(Color.parseColor("#000000"));
            paintText.setColor(Color.WHITE);
            paintText.setAntiAlias(true);
            paintText.setTextAlign(Paint.Align.CENTER);
            paintText.setTypeface(FontHelper.get(ctx));
            paintDark.setColor(Color.parseColor("#CC000000"));
            paintEye.setColor(Color.BLACK);
            paintEye.setAntiAlias(true);
            paintBeak.setColor(Color.parseColor("#000000"));
            paintBeak.setAntiAlias(true);
            paintLine.setColor(Color.parseColor("#4f4f4f"));
            paintLine.setStrokeWidth(2);

            // Only the arrays are set up here, because W and H are still 0; onSizeChanged places
            // everything later.
            resetGame();
        }

        // ── Oyunu sıfırla ────────────────────────────────────────
        private void resetGame() {
            score = 0; gameOver = false; started = false; running = false;
            birdVel = 0;
            // Removing any pending tick keeps an old loop from running into the new round.
            handler.removeCallbacks(ticker);
            // New arrays start zero-filled, so initPositions must run before the next draw, as
            // onTouchEvent does after a reset.
            pipes = new float[pipeCount][2];
            pipePassed = new boolean[pipeCount];
        }

        // ── Ekran boyutu belli olunca ────────────────────────────
        private void initPositions() {
            // The bird sits a quarter of the way across and slightly above the middle; its size is
            // one twelfth of the width, e.g. 90 px for W = 1080.
            birdX  = W * 0.25f;
            birdY  = H * 0.45f;
            birdSize = W / 12;

            for (int i = 0; i < pipeCount; i++) {
                // Pipes start just off the right edge, PIPE_SPAWN apart: at W, W+600, W+1200 and
                // W+1800.
                pipes[i][0] = W + i * PIPE_SPAWN;
                pipes[i][1] = randomGapTop();
                pipePassed[i] = false;
            }
        }

        private float randomGapTop() {
            // The gap leaves H/8 above it, and H/8 plus the 60 px ground band below it; e.g. H =
            // 1920 gives min 240 and max 1920-240-360-60 = 1260, so the gap top falls in [240,
            // 1260).
            int min = H / 8;
            int max = H - H / 8 - PIPE_GAP - 60; // zemin payı
            return min + (float)(Math.random() * (max - min));
        }

        // ── Oyunu başlat ─────────────────────────────────────────
        private void startGame() {
            // The first tap also counts as a jump, because the velocity starts at JUMP_VEL.
            started = true;
            running = true;
            birdVel = JUMP_VEL;
            handler.removeCallbacks(ticker);
            // Removing callbacks before posting ensures only one ticker chain is active.
            handler.post(ticker);
        }

        // ── Zıplat ───────────────────────────────────────────────
        private void jump() {
            if (gameOver) return;
            birdVel = JUMP_VEL;
        }

        // ── Fizik güncelleme ─────────────────────────────────────
        private void update() {
            if (gameOver) return;

            // Kuş
            birdVel += GRAVITY;
            // Each tick adds gravity to the velocity first, then adds the velocity to the
            // position.
            birdY   += birdVel;

            // Zemin / Tavan
            float groundY = H - 60;
            // Touching the ground ends the round, with the bird clamped so it rests on the ground
            // line.
            if (birdY + birdSize / 2f >= groundY) {
                birdY = groundY - birdSize / 2f;
                endGame();
                return;
            }
            // Hitting the top edge does not end the game; the bird is held at the edge and loses
            // its upward speed.
            if (birdY - birdSize / 2f <= 0) {
                birdY = birdSize / 2f;
                birdVel = 0;
            }

            // Borular
            for (int i = 0; i < pipeCount; i++) {
                // Every pipe scrolls left by PIPE_SPEED each tick.
                pipes[i][0] -= PIPE_SPEED;

                // Ekrandan çıktı → başa al
                if (pipes[i][0] + PIPE_W < 0) {
                    // En uzak boruyu bul
                    float maxX = pipes[i][0];
                    for (int j = 0; j < pipeCount; j++) {
                        if (pipes[j][0] > maxX) maxX = pipes[j][0];
                    }
                    pipes[i][0] = maxX + PIPE_SPAWN;
                    pipes[i][1] = randomGapTop();
                    pipePassed[i] = false;
                }

                // Skor
                if (!pipePassed[i] && birdX > pipes[i][0] + PIPE_W) {
                    pipePassed[i] = true;
                    score++;
                }

                // Çarpışma
                float hitMargin = 6f; // yatay tolerans
                float hitMarginY = 4f; // dikey tolerans
                boolean inPipeX = (birdX + birdSize/2f - hitMargin > pipes[i][0]) &&
                                  (birdX - birdSize/2f + hitMargin < pipes[i][0] + PIPE_W);
                if (inPipeX) {
                    float gapTop    = pipes[i][1];
                    float gapBottom = gapTop + PIPE_GAP;
                    // Inside a pipe's column, the bird's top above gapTop or its bottom below
                    // gapBottom ends the round.
                    if ((birdY - birdSize/2f + hitMarginY) < gapTop ||
                        (birdY + birdSize/2f - hitMarginY) > gapBottom) {
                        endGame();
                        return;
                    }
                }
            }
        }
        private void endGame() {
            // Stopping running halts the ticker, and a higher score is written with commit, which
            // saves it synchronously before returning.
            gameOver = true;
            running  = false;
            newRecord = score > highScore;
            if (score > highScore) {
                highScore = score;
                prefs.edit()
                        .putInt("high_score", highScore)
                        .commit();
            }
            // The ticker no longer invalidates, so this redraw is what shows the game-over
            // overlay.
            invalidate();
        }

        // ── Ekran boyutu değişince ────────────────────────────────
        @Override
        protected void onSizeChanged(int w, int h, int ow, int oh) {
            W = w; H = h;
            // Any size change places the bird and all pipes again from scratch.
            initPositions();
        }

        // ── Çizim ────────────────────────────────────────────────
        @Override
        protected void onDraw(Canvas canvas) {
            if (W == 0) return;

            // Arka plan
            Drawable bgDrawable = getResources().getDrawable(R.drawable.bg);
            // The background drawable is stretched to fill the whole view.
            bgDrawable.setBounds(0, 0, W, H);
            bgDrawable.draw(canvas);

            float groundY = H - 60;

            // Borular
            for (int i = 0; i < pipeCount; i++) {
                float px = pipes[i][0];
                float gt = pipes[i][1];
                float gb = gt + PIPE_GAP;

                // Üst boru
                canvas.drawRect(px, 0, px + PIPE_W, gt, paintPipe);
                // The caps are 6 px wider than the pipe on each side and 28 px tall at the gap
                // edges.
                canvas.drawRect(px - 6, gt - 28, px + PIPE_W + 6, gt, paintPipe2);
                // Alt boru
                canvas.drawRect(px, gb, px + PIPE_W, groundY, paintPipe);
                canvas.drawRect(px - 6, gb, px + PIPE_W + 6, gb + 28, paintPipe2);
            }

            // Zemin
            canvas.drawRect(0, groundY, W, H, paintGround);
            // Zemin çizgisi
            for (int x = 0; x < W; x += 40) {
                // Diagonal stripes every 40 px decorate the ground band.
                canvas.drawLine(x, groundY, x + 20, H, paintLine);
            }

            Drawable birdDrawable = getResources().getDrawable(R.drawable.ornithorenk);
            // s is the half-width of the drawn box, so the bird image spans 2×birdSize while the
            // hit tests use a half-extent of birdSize/2.
            int s = birdSize / 1; // boyut biraz daha büyük olsun
            // The tilt is the velocity ×5, clamped to -30..90 degrees; a jump's -18 gives -90,
            // clamped to -30 nose up, and falling at 18 px per tick points straight down.
            float angle = Math.max(-30, Math.min(90, birdVel * 5));
            // save and restore keep the rotation limited to the bird.
            canvas.save();
            canvas.rotate(angle, birdX, birdY);
            birdDrawable.setBounds((int)(birdX - s), (int)(birdY - s), (int)(birdX + s), (int)(birdY + s));
            birdDrawable.draw(canvas);
            canvas.restore();

            // Skor
            paintText.setTextSize(52f);
            paintText.setColor(Color.WHITE);
            canvas.drawText(String.valueOf(score), W / 2f, 100, paintText);
            paintText.setTextSize(22f);
            paintText.setColor(Color.parseColor("#FFD700"));
            canvas.drawText("Best: " + highScore, W / 2f, 135, paintText);
            // Başlangıç ekranı
            if (!started && !gameOver) {
                // A translucent dark layer covers the scene behind the start and game-over texts.
                canvas.drawRect(0, 0, W, H, paintDark);
                paintText.setTextSize(42f);
                paintText.setColor(Color.WHITE);
                canvas.drawText("Flappy Bird",  W / 2f, H / 2f - 60, paintText);
                paintText.setTextSize(26f);
                paintText.setColor(Color.parseColor("#AAAAAA"));
                canvas.drawText("Tap to start", W / 2f, H / 2f, paintText);
            }

            // Game Over ekranı
            if (gameOver) {
                canvas.drawRect(0, 0, W, H, paintDark);
                paintText.setTextSize(48f);
                paintText.setColor(Color.WHITE);
                canvas.drawText("GAME OVER", W / 2f, H / 2f - 80, paintText);
                paintText.setTextSize(32f);
                canvas.drawText("Score: " + score,         W / 2f, H / 2f - 20, paintText);
                // endGame sets newRecord only when the best was beaten, not on a tie.
                if (newRecord) {
                    paintText.setColor(Color.parseColor("#FFD700"));
                    canvas.drawText("🏆 New Record!",      W / 2f, H / 2f + 30, paintText);
                }
                paintText.setTextSize(24f);
                paintText.setColor(Color.parseColor("#AAAAAA"));
                canvas.drawText("Tap to play again",       W / 2f, H / 2f + 90, paintText);
            }
        }

        // ── Dokunma ──────────────────────────────────────────────
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Only the first finger down acts, and every other event is still consumed.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Before the first tap the game starts, after game over it resets and is placed
                // again but waits for the next tap to start, and otherwise the bird jumps.
                if (!started)   { startGame(); }
                else if (gameOver) { resetGame(); initPositions(); }
                else            { jump(); }
                return true;
            }
            return true;
        }

        void pause()  { running = false; handler.removeCallbacks(ticker); }
        /**
         * Restarts the loop only for a round that was in progress when paused, and removes
         * callbacks first so there is only one ticker.
         */
        void resume() { if (started && !gameOver && !running) { running = true; handler.removeCallbacks(ticker); handler.post(ticker); } }
    }
}
