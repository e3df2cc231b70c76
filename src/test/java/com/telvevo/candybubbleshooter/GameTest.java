/*
 * Drives the game view of BubbleShooterActivity directly under Robolectric. Tests either set grid
 * cells, place a ball on a cell and call land, or send scaled touches and idle the main looper to
 * run the flight. Sounds are checked by reading the private SoundPool inside SoundManager by
 * reflection and asking its shadow which raw resources were played.
 */
package com.telvevo.candybubbleshooter;

import static com.telvevo.candybubbleshooter.BubbleShooterActivity.BALL;
import static com.telvevo.candybubbleshooter.BubbleShooterActivity.LAUNCHER_X;
import static com.telvevo.candybubbleshooter.BubbleShooterActivity.LAUNCHER_Y;
import static com.telvevo.candybubbleshooter.BubbleShooterActivity.LOSE_ROW;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.os.Looper;
import android.view.MotionEvent;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameTest
{
	BubbleShooterActivity activity;
	BubbleShooterActivity.GameView game;

	void open()
	{
		activity=Robolectric.setupActivity(BubbleShooterActivity.class);
		game=activity.gameView;
	}

	// Opens the game on an empty board.
	void openEmpty()
	{
		open();
		for(int[] row:game.grid)
		{
			Arrays.fill(row, -1);
		}
	}

	boolean played(int resId) throws Exception
	{
		// The name must match SoundManager's private field; if that field is renamed, every sound
		// check fails with NoSuchFieldException.
		Field field=SoundManager.class.getDeclaredField("soundPool");
		field.setAccessible(true);
		return shadowOf((SoundPool)field.get(activity.soundManager)).wasResourcePlayed(resId);
	}

	void touch(float x,float y)
	{
		// Coordinates are given in board units and multiplied by the view's scale, which
		// onTouchEvent divides back out.
		game.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x*game.scale, y*game.scale, 0));
	}

	// Lands a ball of the given colour on cell (r,c).
	void land(int r,int c,int color)
	{
		// Putting flyX and flyY on the cell's own centre makes land snap exactly there, at
		// distance 0; the cell must be empty, or land picks the nearest free one.
		game.current=color;
		game.flyX=game.cellX(r, c);
		game.flyY=game.cellY(r);
		game.land();
	}

	@Test
	public void aGameFromNewGameShootsOnTouchAndLands() throws Exception
	{
		Splash splash=Robolectric.setupActivity(Splash.class);
		splash.findViewById(R.id.newGameButton).performClick();
		activity=Robolectric.buildActivity(BubbleShooterActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
		game=activity.gameView;
		// Copies each row, because land changes the grid's row arrays in place.
		int[][] before=Arrays.stream(game.grid).map(int[]::clone).toArray(int[][]::new);
		// y 100 is above the launcher, so the shot goes straight up; the second touch while flying
		// only plays the refusal sound checked as noh.
		touch(LAUNCHER_X, 100);
		assertTrue(game.flying);
		touch(LAUNCHER_X, 100);
		// Three seconds is 150 ticks of 8 units, 1200 units in all, far more than the 440 to the
		// top, so the ball has landed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertFalse(game.flying);
		assertTrue(played(R.raw.launch));
		assertTrue(played(R.raw.noh));
		assertTrue(played(R.raw.stick) || played(R.raw.destroy_group));
		assertFalse(Arrays.deepEquals(before, game.grid));
	}

	@Test
	public void aGroupOfThreeBurstsAndWhatHungFromItFalls() throws Exception
	{
		openEmpty();
		// Cells 0,0 and 0,1 plus the ball landed at 0,2 make three of colour 0 and burst. The
		// balls at 1,0 and 2,0 hung only through 0,0 and fall, while 0,7 sits in the top row and
		// stays.
		game.grid[0][0]=0;
		game.grid[0][1]=0;
		game.grid[1][0]=1;
		game.grid[2][0]=2;
		game.grid[0][7]=3;
		land(0, 2, 0);
		assertTrue(played(R.raw.destroy_group));
		assertEquals(3, game.grid[0][7]);
		assertEquals(0, game.lowestRow());
		// Two colour 0 balls at 0,5 and 0,6 form a group of only two, so they stick.
		land(0, 5, 0);
		land(0, 6, 0);
		assertEquals(0, game.grid[0][5]);
		assertTrue(played(R.raw.stick));
	}

	@Test
	public void theBallReboundsOffTheSideWall() throws Exception
	{
		openEmpty();
		game.grid[0][0]=1;
		// Aiming from the launcher toward x 0, one ball height up, sends the ball almost flat to
		// the left, so it meets the left wall and turns right.
		touch(0, LAUNCHER_Y-BALL);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(played(R.raw.rebound));
		assertTrue(game.speedX>0);
		assertFalse(game.flying);
	}

	@Test
	public void everyEighthShotBringsANewRowAfterAWarning() throws Exception
	{
		openEmpty();
		game.grid[0][0]=1;
		// With shots at 6 this landing makes 7, one short of a multiple of 8, so it plays only the
		// warning.
		game.shots=6;
		land(0, 1, 4);
		assertTrue(played(R.raw.hurry));
		assertFalse(played(R.raw.newroot_solo));
		int[] top=game.grid[0].clone();
		// The eighth shot shifts every row down one, so the old top row, with the ball just landed
		// at 0,2, becomes row 1, and a new random row fills row 0.
		land(0, 2, 5);
		top[2]=5;
		assertTrue(played(R.raw.newroot_solo));
		assertArrayEquals(top, game.grid[1]);
		assertTrue(game.grid[0][7]>=0);
		// Parity flips with the shift, so row 1 is no longer set off and its first cell sits at x
		// BALL/2.
		assertEquals(BALL/2, game.cellX(1, 0), 0);
	}

	@Test
	public void anEmptyBoardWinsAndSavesTheNextLevel() throws Exception
	{
		openEmpty();
		// Three colour 0 balls burst and leave no ball at all, so the level is won: level and
		// unlock both become 1, and startLevel fills a new board.
		game.grid[0][0]=0;
		game.grid[0][1]=0;
		land(0, 2, 0);
		assertTrue(played(R.raw.applause));
		assertEquals(1, MenuTest.prefs("candybubbleshooter").getInt("level", 0));
		assertEquals(1, MenuTest.prefs("candybubbleshooter").getInt("Unlock_level", 0));
		assertEquals(1, game.level);
		assertTrue(game.lowestRow()>=0);
	}

	@Test
	public void aBallPastTheLoseLineRestartsTheLevel() throws Exception
	{
		open();
		// The board is filled from a Random seeded with the level before any colour is picked, so
		// a restart at level 0 rebuilds exactly this grid.
		int[][] start=Arrays.stream(game.grid).map(int[]::clone).toArray(int[][]::new);
		for(int[] row:game.grid)
		{
			Arrays.fill(row, -1);
		}
		game.grid[0][0]=1;
		// A ball in LOSE_ROW puts the lowest row on the losing line once the lone colour 3 ball
		// lands at 0,7 without bursting.
		game.grid[LOSE_ROW][0]=2;
		land(0, 7, 3);
		assertTrue(played(R.raw.lose));
		assertArrayEquals(start, game.grid);
		assertEquals(0, game.level);
	}

	@Test
	public void soundOffSilencesTheGame() throws Exception
	{
		// The flag is read once in onCreate, so it must be saved before the activity opens.
		MenuTest.prefs("com.telvevo.candybubbleshooter").edit().putBoolean("sound", false).commit();
		open();
		touch(LAUNCHER_X, 100);
		assertTrue(game.flying);
		assertFalse(played(R.raw.launch));
	}
}
