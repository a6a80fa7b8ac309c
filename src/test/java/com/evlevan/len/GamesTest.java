package com.evlevan.len;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The games, opened from their own launcher icon, played through touches and the game clock. */
public class GamesTest extends AppTest {
    private Activity game;

    @Test
    public void snakeEatsGrowsHitsItselfAndTheWall() {
        View v = openGame(0, "Snake");
        assertTrue(texts(v).contains("Swipe to start"));
        swipe(v, 0, -1);
        for (int i = 0; i < 200 && !texts(v).contains("Score: 1\n"); i++) {
            ShadowCanvas c = draw(v);
            RectF head = c.getDrawnRoundRect(0).rect, neck = c.getDrawnRoundRect(1).rect, food = c.getDrawnOval(0).oval;
            int dx = sign(head.left - neck.left), dy = sign(head.top - neck.top);
            int fx = sign(food.left - 1 - head.left), fy = sign(food.top - 1 - head.top);
            if (dx != 0 && fx != dx) swipe(v, 0, fy != 0 ? fy : towardCentre(head.top, v.getHeight()));
            else if (dy != 0 && fy != dy) swipe(v, fx != 0 ? fx : towardCentre(head.left, v.getWidth()), 0);
            play(130);
        }
        ShadowCanvas c = draw(v);
        assertEquals(4, c.getRoundRectPaintHistoryCount());
        // A turn, a turn back and a third turn lead the four-cell snake into its own tail; no wall is near.
        RectF head = c.getDrawnRoundRect(0).rect, neck = c.getDrawnRoundRect(1).rect;
        int dx = sign(head.left - neck.left), dy = sign(head.top - neck.top);
        int px = dy != 0 ? towardCentre(head.left, v.getWidth()) : 0, py = dx != 0 ? towardCentre(head.top, v.getHeight()) : 0;
        swipe(v, px, py);
        play(130);
        swipe(v, -dx, -dy);
        play(130);
        // Where the tail bends toward that side, the snake meets it one turn sooner.
        if (!texts(v).contains("GAME OVER")) {
            swipe(v, -px, -py);
            play(130);
        }
        int best = best("snake_prefs");
        assertTrue(best > 0 && texts(v).contains("GAME OVER\nScore: " + best + "\n"));

        swipe(v, 0, 0);
        assertTrue(texts(v).contains("Score: 0\nBest: " + best + "\n"));
        assertTrue(texts(v).contains("Swipe to start"));
        // Straight up from row 13: the 14th step leaves the board.
        swipe(v, 0, -1);
        play(130 * 12);
        assertFalse(texts(v).contains("GAME OVER"));
        play(130);
        String shown = texts(v);
        assertTrue(shown.contains("GAME OVER"));
        assertEquals(Math.max(best, Integer.parseInt(shown.substring(7, shown.indexOf('\n')))), best("snake_prefs"));
    }

    @Test
    public void flappyPassesAPipeThenFallsAndResets() {
        View v = openGame(2, "Flappy");
        ShadowCanvas c = draw(v);
        assertTrue(c.getDescription().contains("drawable/bg\n") && c.getDescription().contains("drawable/ornithorenk"));
        assertTrue(texts(v).contains("Tap to start"));
        float pipeX = c.getDrawnRect(0).rect.left;
        swipe(v, 0, 0);
        play(16 * 40);
        assertEquals(pipeX - 5 * 41, draw(v).getDrawnRect(0).rect.left, 0.01);
        // A jump every 35 frames keeps the bird at one height, here inside the gap of the first pipe.
        for (int i = 0; i < 3; i++) {
            swipe(v, 0, 0);
            play(16 * 35);
        }
        assertTrue(texts(v).startsWith("1\n"));
        play(16 * 20);
        assertTrue(texts(v).contains("GAME OVER\nScore: 1\n"));
        assertEquals(1, best("flappy_prefs"));
        swipe(v, 0, 0);
        assertTrue(texts(v).contains("0\nBest: 1\n"));
        assertTrue(texts(v).contains("Tap to start"));
        assertEquals(pipeX, draw(v).getDrawnRect(0).rect.left, 0.01);
    }

    @Test
    public void tetrisClearsALineThenPlaysToGameOverAndRestarts() {
        View v = openGame(1, "Tetris");
        // The clock moves only when the test plays it: no frame advances it, so no tick comes between the moves.
        ShadowChoreographer.setPaused(true);
        assertTrue(texts(v).contains("Tap to start"));
        swipe(v, 0, 0);
        int row = cells(v).get(0)[1];
        play(500);
        List<int[]> piece = cells(v);
        assertEquals(row + 1, piece.get(0)[1]);
        // A tap turns every piece but the square.
        swipe(v, 0, 0);
        boolean square = piece.stream().map(c -> c[0]).distinct().count() == 2 && piece.stream().map(c -> c[1]).distinct().count() == 2;
        assertEquals(square, java.util.Arrays.deepEquals(piece.toArray(), cells(v).toArray()));

        int score = 0;
        for (int n = 0; n < 200 && score == 0; n++) {
            // Each turn of the piece is tried in every column; the drop leaving the fewest holes, low, wins.
            int bestScore = Integer.MIN_VALUE, bestTurns = 0;
            for (int t = 0; t < 4; t++, swipe(v, 0, 0)) {
                Drop d = bestDrop(cells(v));
                if (d.value > bestScore) { bestScore = d.value; bestTurns = t; }
            }
            for (int t = 0; t < bestTurns; t++) swipe(v, 0, 0);
            Drop d = bestDrop(cells(v));
            if (d.shift != 0) swipe(v, d.shift * cellSize + sign(d.shift) * cellSize / 2f, 0);
            swipe(v, 0, 60);
            List<int[]> shown = cells(v);
            // After game over no falling piece is drawn; a game lost before any line is played again.
            boolean over = texts(v).contains("GAME OVER");
            boolean[][] board = new boolean[20][10];
            for (int[] cell : shown.subList(0, shown.size() - (over ? 0 : 4))) board[cell[1]][cell[0]] = true;
            assertTrue(java.util.Arrays.deepEquals(d.board, board));
            score += new int[]{0, 100, 300, 500, 800}[d.lines];
            if (over && score == 0) swipe(v, 0, 0);
        }
        assertTrue(score > 0);
        assertTrue(texts(v).startsWith("Score: " + score + "\n"));
        for (int n = 0; n < 100 && !texts(v).contains("GAME OVER"); n++) swipe(v, 0, 60);
        // Straight drops may clear lines too; the score at game over is the one kept as the best.
        int last = Integer.parseInt(texts(v).split("\n")[0].substring(7));
        assertTrue(last >= score && texts(v).contains("GAME OVER\nScore: " + last + "\n"));
        assertEquals(last, best("tetris_prefs"));
        swipe(v, 0, 0);
        assertTrue(texts(v).startsWith("Score: 0\nBest: " + last + "\n"));
        assertEquals(4, cells(v).size());
        row = cells(v).get(0)[1];
        play(500);
        assertEquals(row + 1, cells(v).get(0)[1]);
    }

    @Test
    public void snakeTurnsOnlyAcrossItsLastMove() {
        View v = openGame(0, "Snake");
        swipe(v, 0, -1);
        RectF before = draw(v).getDrawnRoundRect(0).rect;
        // Right then down before the next step: down would reverse the upward move, so it is not taken.
        swipe(v, 1, 0);
        swipe(v, 0, 1);
        play(130);
        RectF after = draw(v).getDrawnRoundRect(0).rect;
        assertTrue(after.left > before.left && after.top == before.top);
        // A tap mid-game changes nothing; the clock stops while the screen is paused and goes on after.
        swipe(v, 0, 0);
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(game);
        play(1000);
        assertEquals(after, draw(v).getDrawnRoundRect(0).rect);
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(game);
        idle();
        play(130);
        assertEquals(after.left + 2 * (after.left - before.left), draw(v).getDrawnRoundRect(0).rect.left, 0.01);
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    public void flappyCeilingStopsTheBirdAndThePipeEndsTheGame() {
        View v = openGame(2, "Flappy");
        // A jump every 5 frames holds the bird at the ceiling, above any gap (gaps start at an eighth
        // of the height); the first pipe reaches it after 60 frames.
        swipe(v, 0, 0);
        for (int frame = 2; frame <= 70; frame++) {
            play(16);
            assertEquals(frame >= 60, texts(v).contains("GAME OVER\nScore: 0\n"));
            if (frame % 5 == 0 && frame < 60) swipe(v, 0, 0);
        }
    }

    // ----- helpers -----

    /** Opens the games' launcher icon and the grid cell at {@code position}; returns the game's view. */
    private View openGame(int position, String name) {
        System.setProperty("launch", "GamesActivity");
        Activity games;
        try { games = Start.launch(); } finally { System.clearProperty("launch"); }
        GridView grid = games.findViewById(R.id.gridGames);
        assertTrue(((TextView) grid.getChildAt(position)).getText().toString().contains(name));
        grid.performItemClick(grid.getChildAt(position), position, position);
        game = follow(games);
        return ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** A touch from the view's centre: down, move, and up {@code dx, dy} cells of 60 px away (0, 0 is a tap). */
    private static void swipe(View v, float dx, float dy) {
        if (Math.abs(dx) <= 1 && Math.abs(dy) <= 1) { dx *= 60; dy *= 60; }
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        idle();
    }

    private static void play(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    private static ShadowCanvas draw(View v) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888));
        v.draw(canvas);
        return shadowOf(canvas);
    }

    /** The lines of text the view draws, each followed by a newline. */
    private static String texts(View v) {
        ShadowCanvas c = draw(v);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < c.getTextHistoryCount(); i++) s.append(c.getDrawnTextEvent(i).text).append('\n');
        return s.toString();
    }

    private static int best(String prefs) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(prefs, Context.MODE_PRIVATE).getInt("high_score", 0);
    }

    private static int sign(float f) { return Math.abs(f) < 0.5f ? 0 : f > 0 ? 1 : -1; }

    private static int towardCentre(float at, int size) { return at < size / 2f ? 1 : -1; }

    private int cellSize;

    /** Tetris cells as drawn, {col, row}: the board's, then the falling piece's four. */
    private List<int[]> cells(View v) {
        ShadowCanvas c = draw(v);
        float left = c.getDrawnLine(0).startX, top = c.getDrawnLine(11).startY;
        cellSize = Math.round(c.getDrawnLine(1).startX - left);
        List<int[]> cells = new ArrayList<>();
        for (int i = 0; i < c.getRoundRectPaintHistoryCount(); i++) {
            RectF r = c.getDrawnRoundRect(i).rect;
            cells.add(new int[]{Math.round((r.left - 2 - left) / cellSize), Math.round((r.top - 2 - top) / cellSize)});
        }
        return cells;
    }

    private static class Drop { int value = Integer.MIN_VALUE, shift, lines; boolean[][] board; }

    /** Where the piece, moved sideways and dropped, leaves the best board: lines cleared, few holes, low. */
    private static Drop bestDrop(List<int[]> cells) {
        Drop best = new Drop();
        List<int[]> piece = cells.subList(cells.size() - 4, cells.size());
        for (int shift = -9; shift <= 9; shift++) {
            boolean[][] b = new boolean[20][10];
            for (int[] cell : cells.subList(0, cells.size() - 4)) b[cell[1]][cell[0]] = true;
            // The piece moves a column at a time, so every column on the way must be free.
            boolean open = true;
            for (int s = Math.min(0, shift); s <= Math.max(0, shift); s++) open &= fits(b, piece, s, 0);
            if (!open) continue;
            int fall = 0;
            while (fits(b, piece, shift, fall + 1)) fall++;
            int value = 0, lines = 0;
            for (int[] p : piece) { b[p[1] + fall][p[0] + shift] = true; value -= 20 - p[1] - fall; }
            for (int row = 19; row >= 0; row--) {
                boolean full = true;
                for (boolean filled : b[row]) full &= filled;
                if (!full) continue;
                for (int r = row; r > 0; r--) b[r] = b[r - 1];
                b[0] = new boolean[10];
                lines++;
                row++;
            }
            for (int col = 0; col < 10; col++) {
                boolean roof = false;
                for (int row = 0; row < 20; row++) { if (roof && !b[row][col]) value -= 20; roof |= b[row][col]; }
            }
            value += 100 * lines;
            if (value > best.value) { best.value = value; best.shift = shift; best.lines = lines; best.board = b; }
        }
        return best;
    }

    private static boolean fits(boolean[][] b, List<int[]> piece, int shift, int fall) {
        for (int[] p : piece) {
            int col = p[0] + shift, row = p[1] + fall;
            if (col < 0 || col > 9 || row > 19 || b[row][col]) return false;
        }
        return true;
    }
}
