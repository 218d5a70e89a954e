/*
 * Robolectric tests that play DebugerActivity through its own input paths: touches given in the
 * virtual 480x800 space and mapped to screen pixels, Back key events, and 10 ms main-looper ticks,
 * each followed by a drawn frame. Every test shares controller, game, view and frame, which
 * restart() rebuilds. The helpers stack up from tap and tapCard, through pick (two card taps, then
 * waiting for the judgement), to matchNext (a whole pair gone and its score settled). Assertions
 * read the game's public fields, the MediaPlayer shadow and the saved preferences.
 */
package com.telmelia.angry_farmer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Plays DebugerActivity as a player does: touches in the virtual 480x800 space, Back, ticks and frames. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameTest {
	/**
	 * Every sound the tests expect the game to play; each one is registered with the media shadow
	 * before launch.
	 */
	static final int[] SOUNDS = {R.raw.menuclick, R.raw.cardclick, R.raw.pairclick, R.raw.scoresound};
	ActivityController<DebugerActivity> controller;
	DebugerActivity game;
	View view;
	Bitmap frame;

	@Before
	public void launch() {
		// ShadowMediaPlayer can only prepare data sources it knows, so each sound is given info
		// first: 100 ms long, no preparation delay.
		for (int sound : SOUNDS)
			ShadowMediaPlayer.addMediaInfo(source(sound), new ShadowMediaPlayer.MediaInfo(100, 0));
		restart();
	}

	void restart() {
		// setup() runs the activity through create, start and resume, so it is ready for input at
		// once.
		controller = Robolectric.buildActivity(DebugerActivity.class).setup();
		game = controller.get();
		// The first child of the content frame is the game's view, which takes the touches and
		// draws the frames.
		view = ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
		// The frame has the game's real screen size, so pixel() can read it at mapped coordinates.
		frame = Bitmap.createBitmap(game.WIDTH, game.HEIGHT, Bitmap.Config.ARGB_8888);
	}

	static DataSource source(int sound) {
		// assertPlayed compares with this, so it has to equal the data source the shadow records
		// for the game's player.
		return DataSource.toDataSource("android.resource://com.telmelia.angry_farmer/" + sound);
	}

	void assertPlayed(int sound) {
		// Only the game's single current SoundPlayer is checked, so this shows the sound played
		// last, not every sound played.
		assertEquals(source(sound), shadowOf(game.SoundPlayer).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(game.SoundPlayer).getState());
	}

	/** Touches the screen point that the game maps back to virtual (x, y). */
	void tap(int x, int y) {
		// Rounding in the scaling can map sx back to x - 1, so sx and sy step up one pixel at a
		// time to the first screen pixel that maps to at least x and y.
		int sx = game.toScreenX(x), sy = game.toScreenY(y);
		while (game.toInsideX(sx) < x) sx++;
		while (game.toInsideY(sy) < y) sy++;
		// Only a down event is sent, with no up.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, sx, sy, 0));
	}

	void tapCard(int card) {
		// The board has 4 columns of 120-pixel cells, and a tap lands in the centre of a cell:
		// card 14 is column 2, row 3, so (300, 420).
		tap(card % 4 * 120 + 60, card / 4 * 120 + 60);
	}

	void back() {
		// The event goes to the activity rather than the view, so the activity's own key handling
		// sees Back.
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	int pixel(int x, int y) {
		return frame.getPixel(game.toScreenX(x), game.toScreenY(y));
	}

	void draw() {
		view.draw(new Canvas(frame));
	}

	/** Runs 10 ms ticks, drawing a frame after each as a device does, until the condition holds. */
	void until(BooleanSupplier condition) {
		// A limit of 10 s, or 1000 ticks, turns a condition that never holds into a failure
		// instead of a hang.
		for (int ms = 0; !condition.getAsBoolean(); ms += 10) {
			assertTrue("timed out", ms < 10000);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			// No frame is drawn once the condition holds, so the state stays as it was when the
			// wait ended.
			if (!condition.getAsBoolean())
				draw();
		}
	}

	/** Play, then the tap on the speech box. */
	void startRound() {
		tap(240, 240);
		tap(240, 700);
	}

	/**
	 * Both cards of a pair share one card_state value. Callers pass cards still on the board,
	 * since removed cards all hold -1.
	 */
	int partner(int card) {
		for (int other = 0; other < 20; other++)
			if (other != card && game.card_state[other] == game.card_state[card])
				return other;
		throw new AssertionError("no partner for " + card);
	}

	int firstLeft() {
		for (int card = 0; card < 20; card++)
			if (game.card_state[card] != -1)
				return card;
		throw new AssertionError("no card left");
	}

	/** Picks two cards and waits until the front pair is judged. */
	void pick(int first, int second) {
		tapCard(first);
		tapCard(second);
		// TOP falling back to 0 shows that the queued pair has been judged.
		until(() -> game.TOP == 0);
	}

	/** Matches the first pair left and waits, as a player watching, until both are gone and the
	 * battery and the banners are drained, or until the round is over. */
	void matchNext() {
		int card = firstLeft(), other = partner(card);
		pick(card, other);
		// && binds tighter than ||, so game over alone also ends the wait.
		until(() -> game.GAMEOVER || game.card_state[card] == -1 && game.card_state[other] == -1
				&& game.BATTERY == 0 && game.BANNERtop == 0);
	}

	@Test
	public void playDealsARoundWithFarmerSpeechBoxAndClick() {
		tap(240, 180);
		assertEquals(1, game.TAB);
		assertTrue(game.Speechbox);
		assertEquals(240, game.angryfarmercoord.x);
		assertPlayed(R.raw.menuclick);
		// Values 0 to 9 must each appear exactly twice across the 20 cards.
		int[] count = new int[10];
		for (int value : game.card_state)
			count[value]++;
		for (int n : count)
			assertEquals(2, n);
		Set<Integer> pictures = new HashSet<>();
		// The 10 pictures must be distinct and lie in 0..45.
		for (int i = 0; i < 10; i++)
			assertTrue(game.card_textures[i] >= 0 && game.card_textures[i] < 46 && pictures.add(game.card_textures[i]));
	}

	@Test
	public void soundSettingFlipsIsSavedAndSurvivesARestart() {
		SharedPreferences prefs = game.getSharedPreferences(DebugerActivity.PREFS_NAME, Context.MODE_PRIVATE);
		// y 360 lies on the sound bar. The player is released when sound is switched off.
		tap(240, 360);
		assertFalse(game.SOUNDON);
		assertEquals(0, game.TAB);
		assertFalse(prefs.getBoolean("Sound", true));
		assertNull(game.SoundPlayer);

		restart();
		assertFalse(game.SOUNDON);
		draw();
		assertEquals(game.menuoff.getPixel(240, 360), pixel(240, 360));
		// y 400 lies on the same sound bar and switches sound back on.
		tap(240, 400);
		assertTrue(prefs.getBoolean("Sound", false));
		assertPlayed(R.raw.menuclick);
		draw();
		assertEquals(game.menuon.getPixel(240, 360), pixel(240, 360));
	}

	@Test
	public void backReturnsToTheMenuAndClosesTheGameThere() {
		tap(240, 480);
		assertEquals(3, game.TAB);
		back();
		assertEquals(0, game.TAB);
		// y 299 is the last row of the Play bar (180..299), so this tests its edge.
		tap(240, 299);
		assertEquals(1, game.TAB);
		back();
		assertEquals(0, game.TAB);
		assertFalse(game.Speechbox);
		assertEquals(100500, game.angryfarmercoord.x);
		assertFalse(game.isFinishing());
		// A Back press on the menu itself finishes the activity.
		back();
		assertTrue(game.isFinishing());
	}

	@Test
	public void speechBoxTapStartsPlayAndTheFarmerRetracts() {
		tap(240, 240);
		// Card taps are ignored while the speech box shows.
		tapCard(0);
		assertEquals(-1, game.card_last);
		tap(240, 700);
		assertFalse(game.Speechbox);
		until(() -> game.angryfarmercoord.x == 100500);
		tapCard(0);
		assertEquals(0, game.card_last);
		assertPlayed(R.raw.cardclick);
	}

	@Test
	public void matchesScoreByStreakWithBannersAndLuckyBonus() {
		startRound();
		MediaPlayer menuClick = game.SoundPlayer;
		// Expected top banner after each of streaks 1 to 5.
		int[] banners = {3, 0, 1, 2, 2};
		for (int streak = 1; streak <= 5; streak++) {
			// A first pick other than a lying x2 card cancels it, so no doubling blurs the sums.
			int card = firstLeft() == game.bonusx2 ? partner(firstLeft()) : firstLeft(), other = partner(card);
			int score = game.SCORE + game.BATTERY;
			pick(card, other);
			assertEquals(banners[streak - 1], game.BANNER[game.BANNERtop - 1]);
			// A pair adds 30 plus 10 per streak step, capped at 4: 40, 50, 60, 70, 70. SCORE and
			// BATTERY are summed because the points can still sit in the battery.
			assertEquals(score + 30 + 10 * Math.min(streak, 4), game.SCORE + game.BATTERY);
			assertPlayed(R.raw.pairclick);
			until(() -> game.card_state[card] == -1 && game.card_state[other] == -1);
		}
		assertEquals(5, game.TURNS);
		// END means the earlier menu-click player was released when later sounds replaced it.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(menuClick).getState());

		// The last five pairs, queued at once, are judged on running ticks; their banners wait
		// behind those still showing.
		for (int card = 0; card < 20; card++)
			if (game.card_state[card] != -1 && !game.IsIn(card)) {
				tapCard(card);
				tapCard(partner(card));
			}
		until(() -> game.GAMEOVER);
		assertEquals(2, game.BANNER[game.BANNERtop - 1]);
		until(() -> game.BANNERtop == 0);
	}

	@Test
	public void mismatchClosesBothResetsStreakAndBreaksLuck() {
		startRound();
		matchNext();
		int card = firstLeft(), wrong = card + 1;
		// Scans up for a card of another value that is still on the board.
		while (game.card_state[wrong] == game.card_state[card] || game.card_state[wrong] == -1)
			wrong++;
		pick(card, wrong);
		assertEquals(0, game.MULTIKILL);
		// A copy is needed because the lambda needs an effectively final variable, and wrong
		// changes in the loop.
		int opened = wrong;
		until(() -> !game.card_now[card] && !game.card_now[opened]);
		assertTrue(game.card_state[card] != -1 && game.card_state[wrong] != -1);

		int score = game.SCORE;
		pick(card, partner(card));
		assertEquals(1, game.MULTIKILL);
		assertEquals(0, game.BANNERtop);
		// After a mismatch only 10 × 1 is added, against 40 for a first match in an unbroken run.
		// matchNext drained the battery, so SCORE alone held the full total before.
		assertEquals(score + 10, game.SCORE + game.BATTERY);
	}

	@Test
	public void tapsOnRemovedQueuedOrChosenCardsAndOffTheBoardDoNothing() {
		startRound();
		matchNext();
		int removed = 0;
		while (game.card_state[removed] != -1)
			removed++;
		tapCard(removed);
		tap(240, 700);
		// A tap on a removed card, one on the speech box area and one off the board all leave no
		// card chosen.
		tap(-10, 60);
		assertEquals(-1, game.card_last);

		int card = firstLeft(), other = partner(card);
		tapCard(card);
		tapCard(card);
		// A second tap on the same card makes no pair.
		assertEquals(0, game.TOP);
		tapCard(other);
		tapCard(card);
		assertEquals(-1, game.card_last);
		int third = 0;
		while (third == card || third == other || game.card_state[third] == -1)
			third++;
		tapCard(third);
		tapCard(other);
		// Tapping the queued card does not disturb the new choice or the queue of one.
		assertEquals(third, game.card_last);
		assertEquals(1, game.TOP);
		until(() -> game.card_die[card]);
		tapCard(card);
		// A dying card cannot be chosen again.
		assertEquals(0, game.TOP);
	}

	/** Matches pairs, in new rounds where one ends, until an x2 card lies on the board. */
	void untilX2() {
		for (int matches = 0; game.bonusx2 == -1; matches++) {
			assertTrue("no x2 card", matches < 100);
			if (game.GAMEOVER) {
				// On the score table, the first tap finishes the count and the second starts a new
				// round.
				tap(240, 400);
				tap(240, 400);
			}
			matchNext();
			// Gives the game ticks to place an x2 card after the match.
			until(() -> game.bonusx2ed || game.GAMEOVER);
		}
	}

	@Test
	public void x2CardDoublesTheScoreAndAnotherPickCancelsIt() {
		startRound();
		untilX2();
		int x2 = game.bonusx2;
		int card = x2 == firstLeft() ? partner(x2) : firstLeft();
		tapCard(card);
		assertEquals(-1, game.bonusx2);

		tapCard(partner(card));
		until(() -> game.TOP == 0);
		untilX2();
		x2 = game.bonusx2;
		int score = game.SCORE;
		pick(x2, partner(x2));
		// The held score doubles before the pair's points are added: score 200 with MULTIKILL 2
		// gives 400 + 30 + 20 = 450.
		assertEquals(2 * score + 30 + 10 * game.MULTIKILL, game.SCORE + game.BATTERY);
	}

	@Test
	public void gameOverSavesABeatenBestShowsTheTableAndStartsANewRound() {
		SharedPreferences prefs = game.getSharedPreferences(DebugerActivity.PREFS_NAME, Context.MODE_PRIVATE);
		startRound();
		matchNext();
		// The game clock stands while the game is left, and runs on when it is back.
		controller.pause();
		double time = game.TIME;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// While the game is paused the clock stands still through 5 s of looper time.
		assertEquals(time, game.TIME, 0);
		controller.resume();
		while (game.TURNS < 9)
			matchNext();
		int last = firstLeft();
		pick(last, partner(last));
		int score = game.SCORE + game.BATTERY;
		until(() -> game.GAMEOVER);
		// By game over the battery has drained fully into SCORE.
		assertEquals(score, game.SCORE);
		// A time bonus plus a turns bonus plus the score, truncated: TIME 40.5, TURNS 10, SCORE
		// 500 gives 79.5 + 40 + 500 = 619.
		int total = (int) (Math.max(0, 120 - game.TIME) + Math.max(0, 50 - game.TURNS) + game.SCORE);
		assertEquals(10, game.TURNS);
		assertEquals(total, prefs.getInt("Score2", 0));
		assertEquals(total, game.BESTSCORE);

		// Frames advance the count on the table, which plays the score sound before TIMER reaches
		// 125.
		for (int i = 0; i <= 25; i++)
			draw();
		assertPlayed(R.raw.scoresound);
		assertTrue(game.TIMER < 125);
		tap(240, 400);
		assertEquals(125, game.TIMER);
		tap(240, 400);
		assertFalse(game.GAMEOVER);
		assertEquals(1, game.TAB);
		for (int value : game.card_state)
			assertNotEquals(-1, value);

		// A stored best that is higher must not be overwritten.
		prefs.edit().putInt("Score2", 100000).commit();
		while (!game.GAMEOVER)
			matchNext();
		assertEquals(100000, prefs.getInt("Score2", 0));
		assertEquals(100000, game.BESTSCORE);
	}

	@Test
	public void soundOffPlaysNothing() {
		tap(240, 360);
		startRound();
		while (!game.GAMEOVER)
			matchNext();
		// Enough frames to finish the count on the score table.
		for (int i = 0; i <= 125; i++)
			draw();
		assertNull(game.SoundPlayer);
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void tabletPlaysLandscapeWithTouchesMappedToTheBoard() {
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, game.getRequestedOrientation());
		assertTrue(game.WIDTH > game.HEIGHT);
		startRound();
		assertEquals(1, game.TAB);
		tapCard(14);
		assertEquals(14, game.card_last);
		// (470, 590) lies in column 3, row 4, the last cell, which is card 19.
		tap(470, 590);
		assertEquals(19, game.TO[0]);
	}
}
