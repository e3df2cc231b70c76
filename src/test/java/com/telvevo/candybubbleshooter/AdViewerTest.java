/*
 * Tests the menu's ad panel and the bitmap cache under Robolectric, against a local HTTP server
 * started once for the class. Each test starts Splash, lets the main looper run, and then checks
 * what was saved to preferences, which of the ad panel and the more-games button is visible, and
 * which link a click opens. Background tasks run inline, so fetches finish before the looper is
 * idled. Tests that pre-save a list dated today exercise the saved-list path instead of the served
 * one.
 */
package com.telvevo.candybubbleshooter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.format.Time;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import io.ralvino.webcachedimageview.CacheManager;

import java.time.Duration;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdViewerTest
{
	/**
	 * The first test expects this image to be cached at 200x200, so the served list must name it.
	 */
	static final String AD1="http://www.ads-host.example/ad1.png";
	static HttpServer server;

	@BeforeClass
	public static void startAdServer() throws Exception
	{
		// The server binds a fixed local port, so one server is shared by every test in the class
		// and stopped once after them.
		server=AdServer.start();
	}

	@AfterClass
	public static void stopAdServer()
	{
		server.stop(0);
	}

	@Before
	public void runTasksInline()
	{
		// Runs each AsyncTask body on the calling thread, so a download has finished before the
		// test idles the looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	static SharedPreferences prefs()
	{
		// The ad list and the sound flag live in this preferences file, apart from the file that
		// holds the levels.
		return MenuTest.prefs("com.telvevo.candybubbleshooter");
	}

	static int today()
	{
		// Returns only the day of the month, 1 to 31, which is the same value saveList stores
		// under day.
		Time time=new Time();
		time.setToNow();
		return time.monthDay;
	}

	// Saves an ad list as fetched today, so a start reads it instead of the server's.
	static void saveList(String... lines)
	{
		// Each line is stored under its index as a string key, 0 to n-1, with the count in numAd;
		// a call with no lines saves an empty list.
		SharedPreferences.Editor editor=prefs().edit().putInt("day", today()).putInt("numAd", lines.length);
		for(int i=0;i<lines.length;i++)
		{
			editor.putString(""+i, lines[i]);
		}
		editor.commit();
	}

	static Splash start()
	{
		Splash splash=Robolectric.setupActivity(Splash.class);
		// Runs every main-looper message already due without advancing the clock, so timed ad
		// changes stay pending.
		shadowOf(Looper.getMainLooper()).idle();
		return splash;
	}

	@Test
	public void firstStartFetchesTheListCachesImagesAndRotatesAds()
	{
		Splash splash=start();
		// The served list has two lines, each a link and an image address joined by one comma.
		assertEquals(2, prefs().getInt("numAd", 0));
		assertEquals(today(), prefs().getInt("day", 0));
		assertEquals("market://details?id=com.example.racing,http://www.ads-host.example/ad2.png", prefs().getString("1", ""));
		// getInstance returns the existing shared instance whatever mode is passed, so this reads
		// what the activity cached.
		CacheManager cache=CacheManager.getInstance(splash, 3, 12.5f);
		assertNotNull(cache.getCachedOnMemory(AD1, 200, 200));
		assertNotNull(cache.getCachedOnDisk(AD1, 200, 200));
		View button=splash.findViewById(R.id.button_more_games);
		FlipImageView ad=(FlipImageView)splash.findViewById(R.id.adImageView);
		assertEquals(View.VISIBLE, ad.getVisibility());
		// While an ad shows, the more-games button is hidden in its place.
		assertEquals(View.GONE, button.getVisibility());
		assertNotNull(ad.getDrawable());
		// The first click opens the first line's link; after 5000 ms the panel shows the next ad,
		// whose link the second click opens.
		ad.performClick();
		assertEquals("market://details?id=com.example.puzzle", shadowOf(splash).getNextStartedActivity().getDataString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		ad.performClick();
		assertEquals("market://details?id=com.example.racing", shadowOf(splash).getNextStartedActivity().getDataString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		// After the last ad, another 5000 ms swaps the panel back to the button, and 5000 ms more
		// brings an ad back, so the cycle runs through each ad and then the button.
		assertEquals(View.VISIBLE, button.getVisibility());
		assertEquals(View.GONE, ad.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		assertEquals(View.VISIBLE, ad.getVisibility());
	}

	@Test
	public void closingTheMenuStopsTheRotation()
	{
		ActivityController<Splash> menu=Robolectric.buildActivity(Splash.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		// Destroying the activity must cancel its pending ad changes: with two ads, a running
		// rotation would have swapped in the button at 10000 ms.
		menu.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
		assertEquals(View.VISIBLE, menu.get().findViewById(R.id.adImageView).getVisibility());
	}

	@Test
	public void aStartOnTheSameDayReadsTheSavedListAndOtherLinksOpenNothing()
	{
		// A saved link with a scheme other than the store's opens nothing on click, and numAd
		// staying 1 shows the saved list was not replaced.
		saveList("intent://details?id=com.example.saved,"+AD1);
		Splash splash=start();
		assertEquals(1, prefs().getInt("numAd", 0));
		assertEquals(View.VISIBLE, splash.findViewById(R.id.adImageView).getVisibility());
		splash.findViewById(R.id.adImageView).performClick();
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void aLineWithoutExactlyOneCommaLeavesTheButton()
	{
		// The second line has no comma, so when the rotation reaches it after 5000 ms the button
		// shows instead of an ad.
		saveList("market://details?id=com.example.saved,"+AD1, "market://details?id=com.example.nocomma");
		Splash splash=start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		assertEquals(View.VISIBLE, splash.findViewById(R.id.button_more_games).getVisibility());
		assertEquals(View.GONE, splash.findViewById(R.id.adImageView).getVisibility());
	}

	@Test
	public void moreGamesOpensTheDeveloperPageOnlineAndToastsOffline()
	{
		saveList();
		Splash splash=start();
		splash.findViewById(R.id.button_more_games).performClick();
		assertEquals("https://play.google.com/store/apps/developer?id=SampleDeveloper", shadowOf(splash).getNextStartedActivity().getDataString());
		// With no active network, the click starts nothing and shows a toast instead.
		shadowOf((ConnectivityManager)splash.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		splash.findViewById(R.id.button_more_games).performClick();
		assertNull(shadowOf(splash).getNextStartedActivity());
		assertEquals("no internet connection", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cacheGivesBitmapsBackByUrlAndSizeFromMemoryAndDisk()
	{
		CacheManager cache=CacheManager.getInstance(RuntimeEnvironment.getApplication(), 3, 12.5f);
		// A second call returns the very same object.
		assertSame(cache, CacheManager.getInstance(RuntimeEnvironment.getApplication(), 3, 12.5f));
		Bitmap bmp=Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
		cache.cacheOnMemory("http://x/memory.png", bmp, 20, 10);
		assertSame(bmp, cache.getCachedOnMemory("http://x/memory.png", 20, 10));
		// The size is part of the key, so the same url at 10x10 misses.
		assertNull(cache.getCachedOnMemory("http://x/memory.png", 10, 10));
		cache.cacheOnDisk("http://x/disk.png", bmp, 20, 10);
		// A disk put leaves memory untouched, and the file decodes back to the 20-pixel width.
		assertNull(cache.getCachedOnMemory("http://x/disk.png", 20, 10));
		assertEquals(20, cache.getCachedOnDisk("http://x/disk.png", 20, 10).getWidth());
		assertNull(cache.getCachedOnDisk("http://x/disk.png", 10, 10));
	}
}
