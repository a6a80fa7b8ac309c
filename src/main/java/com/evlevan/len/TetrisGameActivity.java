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

/**
 * Hosts a single TetrisView. The drop clock follows the activity lifecycle, so it stops while the
 * screen is not in the foreground.
 */
public class TetrisGameActivity extends AppCompatActivity {

    private TetrisView tetrisView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.BLACK);
        tetrisView = new TetrisView(this);
        setContentView(tetrisView);
    }

    @Override
    protected void onPause() {
        super.onPause();
        tetrisView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        tetrisView.resume();
    }

    // ===== TETRIS GAME VIEW =====

    static class TetrisView extends View {

        /**
         * The board is 10 × 20 cells, and the piece falls one row every 500 ms.
         */
        private static final int COLS = 10;
        private static final int ROWS = 20;
        private static final int SPEED_MS = 500;

        /**
         * The seven pieces as {col, row} offsets from the piece position; the first cell is the
         * rotation centre. Order: I, O, T, L, J, S, Z; the index + 1 is the cell value on the board.
         */
        private static final int[][][] SHAPES = {
                {{0, 0}, {-1, 0}, {1, 0}, {2, 0}},
                {{0, 0}, {1, 0}, {0, 1}, {1, 1}},
                {{0, 1}, {-1, 1}, {1, 1}, {0, 0}},
                {{0, 1}, {-1, 1}, {1, 1}, {1, 0}},
                {{0, 1}, {-1, 1}, {1, 1}, {-1, 0}},
                {{0, 1}, {-1, 1}, {0, 0}, {1, 0}},
                {{0, 1}, {1, 1}, {0, 0}, {-1, 0}}
        };
        private static final int[] COLORS = {
                Color.parseColor("#00E5FF"), Color.parseColor("#FFD700"), Color.parseColor("#B266FF"),
                Color.parseColor("#FF9933"), Color.parseColor("#1e90ff"), Color.parseColor("#00FF88"),
                Color.parseColor("#FF4444")
        };
        /** Points for clearing 1, 2, 3 or 4 lines at once. */
        private static final int[] LINE_POINTS = {0, 100, 300, 500, 800};

        /**
         * 0 is an empty cell, otherwise the piece type + 1 that locked there. Row 0 is the top.
         */
        private int[][] board;
        private int[][] piece;
        private int pieceType, pieceX, pieceY;
        private int score;
        private int highScore;
        private boolean newRecord;
        private boolean gameOver;
        private boolean started;
        private boolean running;

        private int cellSize;
        private int boardLeft, boardTop;

        private final Paint paintCell = new Paint();
        private final Paint paintBg = new Paint();
        private final Paint paintGrid = new Paint();
        private final Paint paintText = new Paint();

        private final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * The loop reschedules itself only while the game is running and not over.
         */
        private final Runnable ticker = new Runnable() {
            @Override
            public void run() {
                if (!running || gameOver) return;
                tick();
                invalidate();
                handler.postDelayed(this, SPEED_MS);
            }
        };

        private SharedPreferences prefs;
        private float touchStartX, touchStartY;

        TetrisView(Context ctx) {
            super(ctx);
            prefs = ctx.getSharedPreferences("tetris_prefs", Context.MODE_PRIVATE);
            highScore = prefs.getInt("high_score", 0);

            paintCell.setAntiAlias(true);
            paintBg.setColor(Color.parseColor("#0A0A1A"));
            paintGrid.setColor(Color.parseColor("#1A1A2E"));
            paintGrid.setStrokeWidth(1f);

            paintText.setColor(Color.WHITE);
            paintText.setAntiAlias(true);
            paintText.setTextAlign(Paint.Align.CENTER);
            paintText.setTypeface(FontHelper.get(ctx));

            resetGame();
        }

        private void resetGame() {
            board = new int[ROWS][COLS];
            score = 0;
            gameOver = false;
            started = false;
            running = false;
            handler.removeCallbacks(ticker);
            spawnPiece();
            invalidate();
        }

        private void startGame() {
            started = true;
            running = true;
            // Removing any pending tick before posting keeps a second loop from running.
            handler.removeCallbacks(ticker);
            handler.postDelayed(ticker, SPEED_MS);
        }

        /** A new random piece enters at the top centre; if it does not fit, the game ends. */
        private void spawnPiece() {
            pieceType = (int) (Math.random() * SHAPES.length);
            piece = new int[4][];
            for (int i = 0; i < 4; i++) piece[i] = SHAPES[pieceType][i].clone();
            pieceX = COLS / 2 - 1;
            pieceY = 0;
            if (!fits(piece, pieceX, pieceY)) endGame();
        }

        private boolean fits(int[][] cells, int x, int y) {
            for (int[] c : cells) {
                int col = x + c[0], row = y + c[1];
                if (col < 0 || col >= COLS || row < 0 || row >= ROWS || board[row][col] != 0) return false;
            }
            return true;
        }

        private void move(int dx) {
            if (fits(piece, pieceX + dx, pieceY)) pieceX += dx;
        }

        /**
         * Turns the piece clockwise about its first cell. If the turned piece hits a wall or a
         * block, one step left, then right, is tried before the turn is dropped. O never turns.
         */
        private void rotate() {
            if (pieceType == 1) return;
            int[][] turned = new int[4][];
            int cx = piece[0][0], cy = piece[0][1];
            for (int i = 0; i < 4; i++) turned[i] = new int[]{cx - (piece[i][1] - cy), cy + (piece[i][0] - cx)};
            for (int kick : new int[]{0, -1, 1}) {
                if (fits(turned, pieceX + kick, pieceY)) {
                    piece = turned;
                    pieceX += kick;
                    return;
                }
            }
        }

        private void drop() {
            while (fits(piece, pieceX, pieceY + 1)) pieceY++;
            lockPiece();
        }

        private void tick() {
            if (fits(piece, pieceX, pieceY + 1)) pieceY++;
            else lockPiece();
        }

        /** Writes the piece into the board, clears full rows, scores them and spawns the next. */
        private void lockPiece() {
            for (int[] c : piece) board[pieceY + c[1]][pieceX + c[0]] = pieceType + 1;
            int cleared = 0;
            for (int row = ROWS - 1; row >= 0; row--) {
                boolean full = true;
                for (int col = 0; col < COLS; col++) if (board[row][col] == 0) { full = false; break; }
                if (!full) continue;
                // Every row above moves down one, and the same row index is checked again.
                for (int r = row; r > 0; r--) board[r] = board[r - 1];
                board[0] = new int[COLS];
                cleared++;
                row++;
            }
            score += LINE_POINTS[cleared];
            spawnPiece();
        }

        private void endGame() {
            gameOver = true;
            running = false;
            newRecord = score > highScore;
            if (score > highScore) {
                highScore = score;
                // commit() writes synchronously. The stored best only changes when it is beaten.
                prefs.edit().putInt("high_score", highScore).commit();
            }
            invalidate();
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldW, int oldH) {
            // The top 100 px hold the score lines, as in the snake game.
            cellSize = Math.min(w / COLS, (h - 100) / ROWS);
            boardLeft = (w - cellSize * COLS) / 2;
            boardTop = 100;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int w = getWidth(), h = getHeight();
            canvas.drawRect(0, 0, w, h, paintBg);

            for (int c = 0; c <= COLS; c++) {
                canvas.drawLine(boardLeft + c * cellSize, boardTop,
                        boardLeft + c * cellSize, boardTop + cellSize * ROWS, paintGrid);
            }
            for (int r = 0; r <= ROWS; r++) {
                canvas.drawLine(boardLeft, boardTop + r * cellSize,
                        boardLeft + cellSize * COLS, boardTop + r * cellSize, paintGrid);
            }

            paintText.setTextSize(32f);
            paintText.setColor(Color.WHITE);
            canvas.drawText("Score: " + score, w / 2f, 45f, paintText);
            paintText.setTextSize(22f);
            paintText.setColor(Color.parseColor("#FFD700"));
            canvas.drawText("Best: " + highScore, w / 2f, 80f, paintText);

            for (int r = 0; r < ROWS; r++) {
                for (int c = 0; c < COLS; c++) {
                    if (board[r][c] != 0) drawCell(canvas, c, r, board[r][c] - 1);
                }
            }
            if (!gameOver) {
                for (int[] c : piece) drawCell(canvas, pieceX + c[0], pieceY + c[1], pieceType);
            }

            paintText.setColor(Color.WHITE);
            if (!started && !gameOver) {
                drawMessage(canvas, "Tap to start\n\nTap: rotate\nSwipe: move / drop", w, h);
            }
            if (gameOver) {
                String msg = "GAME OVER\nScore: " + score;
                if (newRecord) {
                    msg += "\n🏆 New Record!";
                }
                msg += "\n\nTap to play again";
                drawMessage(canvas, msg, w, h);
            }
        }

        private void drawCell(Canvas canvas, int col, int row, int type) {
            paintCell.setColor(COLORS[type]);
            float l = boardLeft + col * cellSize + 2;
            float t = boardTop + row * cellSize + 2;
            canvas.drawRoundRect(new RectF(l, t, l + cellSize - 4, t + cellSize - 4), 5, 5, paintCell);
        }

        private void drawMessage(Canvas canvas, String text, int w, int h) {
            Paint bg = new Paint();
            bg.setColor(Color.parseColor("#CC000000"));
            canvas.drawRect(0, 0, w, h, bg);
            paintText.setTextSize(36f);
            String[] lines = text.split("\n");
            float startY = h / 2f - (lines.length - 1) * 50f / 2f;
            for (int i = 0; i < lines.length; i++)
                canvas.drawText(lines[i], w / 2f, startY + i * 52f, paintText);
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

                    // Before the start and after game over any touch (re)starts the game.
                    if (gameOver) resetGame();
                    if (!started) { startGame(); return true; }

                    // Movement under 20 px on both axes is a tap, which rotates.
                    if (Math.abs(dx) < 20 && Math.abs(dy) < 20) {
                        rotate();
                    } else if (Math.abs(dx) > Math.abs(dy)) {
                        // One column per cell of swipe length, at least one.
                        int steps = Math.max(1, (int) (Math.abs(dx) / Math.max(1, cellSize)));
                        for (int i = 0; i < steps; i++) move(dx > 0 ? 1 : -1);
                    } else if (dy > 0) {
                        drop();
                    }
                    invalidate();
                    return true;
            }
            return true;
        }

        void pause() {
            running = false;
            handler.removeCallbacks(ticker);
        }

        void resume() {
            // Only a started, unfinished game resumes. The running check stops a second loop from
            // being posted.
            if (started && !gameOver && !running) {
                running = true;
                handler.removeCallbacks(ticker);
                handler.post(ticker);
            }
        }
    }
}
