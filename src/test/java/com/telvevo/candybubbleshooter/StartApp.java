package com.telvevo.candybubbleshooter;

import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The app's start on this machine, where Robolectric hosts it; its name keeps it out of the test
 * run. Serves the ad stand-in, starts the manifest's launcher activity, runs the main looper until
 * the first ad shows and writes the screen to target/splash.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		HttpServer server=AdServer.start();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Intent launch=RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.telvevo.candybubbleshooter");
		Activity activity=Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		for(int i=0;i<100 && activity.findViewById(R.id.adImageView).getVisibility()!=View.VISIBLE;i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		View decor=activity.getWindow().getDecorView();
		Bitmap bitmap=Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try(FileOutputStream out=new FileOutputStream("target/splash.png"))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		server.stop(0);
	}
}
