/*
 * Tests the menu, the level list and the menu's store links under Robolectric. Each test presets
 * the two preferences files, starts activities, and reads back views, saved values and the next
 * started intent. The prefs helper is shared with the other test classes to reach the same files.
 */
package com.telvevo.candybubbleshooter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuTest
{
	static SharedPreferences prefs(String name)
	{
		// Opens a preferences file of the test application by name, the same file the activities
		// open under that name.
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	@Test
	public void menuOpensFullScreenInItsFontWithSavedSoundAndRaisedUnlock()
	{
		// A saved level of 4 above an unlock of 2 should raise the unlock to 4 when the menu
		// opens, as checked at the end.
		prefs("candybubbleshooter").edit().putInt("level", 4).putInt("Unlock_level", 2).commit();
		prefs("com.telvevo.candybubbleshooter").edit().putBoolean("sound", false).commit();
		Splash splash=Robolectric.setupActivity(Splash.class);
		assertTrue((splash.getWindow().getAttributes().flags&WindowManager.LayoutParams.FLAG_FULLSCREEN)!=0);
		assertEquals("Candy Bubble Shooter", ((TextView)splash.findViewById(R.id.app_name_text)).getText().toString());
		assertEquals("New game", ((TextView)splash.findViewById(R.id.newGameButton)).getText().toString());
		assertEquals("sound off", ((TextView)splash.findViewById(R.id.button_sound)).getText().toString());
		// Every id in Splash.TEXTVIEWS must carry the bundled font, checked by the family name
		// Robolectric records for a font loaded from assets.
		for(int id:Splash.TEXTVIEWS)
		{
			assertEquals("fonts/raleway.ttf", shadowOf(((TextView)splash.findViewById(id)).getTypeface()).getFontDescription().getFamilyName());
		}
		assertEquals(4, prefs("candybubbleshooter").getInt("Unlock_level", 0));
	}

	@Test
	public void newGameStartsAtTheUnlockedLevel()
	{
		// New game should replace the saved level 1 with the unlock value 3 before it starts the
		// game.
		prefs("candybubbleshooter").edit().putInt("level", 1).putInt("Unlock_level", 3).commit();
		Splash splash=Robolectric.setupActivity(Splash.class);
		splash.findViewById(R.id.newGameButton).performClick();
		assertEquals(3, prefs("candybubbleshooter").getInt("level", 0));
		assertEquals(BubbleShooterActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void selectLevelListsUnlockedLevelsAndOpensTheGameThere()
	{
		prefs("candybubbleshooter").edit().putInt("Unlock_level", 2).commit();
		Splash splash=Robolectric.setupActivity(Splash.class);
		splash.findViewById(R.id.selectLevelButton).performClick();
		LevelSelectorActivity selector=Robolectric.buildActivity(LevelSelectorActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
		// The content view's first child is the ScrollView, and its only child is the LinearLayout
		// of buttons.
		ViewGroup list=(ViewGroup)((ViewGroup)selector.findViewById(android.R.id.content)).getChildAt(0);
		list=(ViewGroup)list.getChildAt(0);
		// An unlock of 2 gives levels 0 to 2: three buttons, with labels starting at 1.
		assertEquals(3, list.getChildCount());
		assertEquals("3", ((TextView)list.getChildAt(2)).getText().toString());
		// The second button carries tag 1, which becomes the saved level.
		list.getChildAt(1).performClick();
		assertEquals(1, prefs("candybubbleshooter").getInt("level", 0));
		assertEquals(BubbleShooterActivity.class.getName(), shadowOf(selector).getNextStartedActivity().getComponent().getClassName());
		assertTrue(selector.isFinishing());
	}

	@Test
	public void soundButtonFlipsSavesAndRelabels()
	{
		Splash splash=Robolectric.setupActivity(Splash.class);
		TextView sound=(TextView)splash.findViewById(R.id.button_sound);
		// With no saved flag, sound starts on; each click flips the label and saves the new flag
		// to the file the game reads.
		assertEquals("sound on", sound.getText().toString());
		sound.performClick();
		assertEquals("sound off", sound.getText().toString());
		assertFalse(prefs("com.telvevo.candybubbleshooter").getBoolean("sound", true));
		sound.performClick();
		assertEquals("sound on", sound.getText().toString());
		assertTrue(prefs("com.telvevo.candybubbleshooter").getBoolean("sound", false));
	}

	@Test
	public void rateOpensTheMarketOnlineAndToastsOffline()
	{
		Splash splash=Robolectric.setupActivity(Splash.class);
		splash.findViewById(R.id.button_rate_app).performClick();
		Intent intent=shadowOf(splash).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=com.telvevo.candybubbleshooter", intent.getDataString());
		// Clearing the active network makes the connection check report offline, so the second
		// click starts nothing and leaves a toast.
		shadowOf((ConnectivityManager)splash.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		splash.findViewById(R.id.button_rate_app).performClick();
		assertEquals(null, shadowOf(splash).getNextStartedActivity());
		assertEquals("no internet connection", ShadowToast.getTextOfLatestToast());
	}
}
