/*
 * Runs a rotating ad banner. On start it shows the initial view and, unless ads were fetched
 * earlier the same day, downloads a config list of "<market path>,<image url>" lines. Otherwise it
 * reloads the list from SharedPreferences. Each line spawns an image task that reads the image
 * from the cache manager or downloads it, then appends an AdInfo. Once every line has an image, a
 * Handler on the UI thread cycles through the ads and then the initial view, reposting
 * UpdateTimeTask each step. Stop sets a shared flag and removes the pending post.
 */
package com.telvevo.candybubbleshooter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import io.ralvino.webcachedimageview.CacheManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class AdViewer
{
	private String packageName;
	private String configUrl;
	private Activity activity;
	private ArrayList<String> adConfigs;
	/**
	 * Both durations are in milliseconds, as postDelayed expects.
	 */
	private int initialViewDuration=5000;
	private int adDuration=5000;
	private View initialView;
	private FlipImageView flipImageView;
	public CacheManager mCacheMgr;
	private Vector<AdInfo> adInfos;
	/**
	 * Ranges from 0 to adInfos.size(); the value equal to the size marks the turn of the initial
	 * view.
	 */
	private int currentAdIndex=0;
	private Handler mHandler;
	private boolean stopped;
	/**
	 * With two ads the cycle is: ad 0 (index becomes 1), ad 1 (index 2), then index equals the
	 * size, so the initial view shows for initialViewDuration and the index resets to 0.
	 */
	private Runnable UpdateTimeTask = new Runnable(){
		@Override
	    public void run() {
			if(currentAdIndex==adInfos.size())
			{
				ShowInitialView();
				currentAdIndex=0;
				mHandler.postDelayed(UpdateTimeTask, initialViewDuration);
			}
			else
			{
				// ShowFlippedImageView reads currentAdIndex before the increment below. This holds
				// because the Handler runs on the UI thread, where runOnUiThread executes its
				// Runnable at once rather than queueing it.
				ShowFlippedImageView();
				currentAdIndex++;
				mHandler.postDelayed(UpdateTimeTask, adDuration);
			}
	    }
    };

	public AdViewer(Activity activity,View initialView,FlipImageView flipImageView,String configUrl)
	{
		this.activity=activity;
		this.initialView=initialView;
		this.flipImageView=flipImageView;
		this.packageName=activity.getPackageName();
		this.configUrl=configUrl;
		adInfos=new Vector<AdInfo>();
	}
	public void Start()
	{
		try
		{
			initialView.setVisibility(View.VISIBLE);
			flipImageView.setVisibility(View.GONE);
			initialView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					ShowApp("https://play.google.com/store/apps/developer?id=SampleDeveloper");
				}
			});
			// Must be set before ApplyConfigs, because every image task receives mCacheMgr as its
			// first parameter.
			mCacheMgr = CacheManager.getInstance(activity, 3, 12.5f);
			
			// With no network and no same-day stamp, nothing is loaded and only the initial view
			// stays visible.
			if(!isUpdatedRecently())
			{
				if(Utils.haveNetworkConnection(activity))
				{
					new DownloadConfigTask().execute(configUrl);
				}
			}
			else 
			{			
				Log.d("REKLAM","Resimler guncel....");
				loadConfigs();
				if(adConfigs!=null)
					ApplyConfigs();
			}
			
		}
		catch(Exception ex)
		{
			
		}
	}
	private void ShowInitialView()
	{
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				flipImageView.setVisibility(View.GONE);
				flipImageView.setDrawable(null);
				flipImageView.setFlippedDrawable(null);
				initialView.setVisibility(View.VISIBLE);
			}
		});
	}
	private void ShowFlippedImageView()
	{
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				final AdInfo adInfo=adInfos.get(currentAdIndex);
				// Which slot receives the image depends on isFlipped(), so consecutive ads
				// alternate between the drawable and the flipped drawable before toggleFlip() is
				// called.
				if(flipImageView.isFlipped())
				{
					flipImageView.setDrawable(adInfo.GetDrawable());
				}
				else
				{
					flipImageView.setFlippedDrawable(adInfo.GetDrawable());
				}
				flipImageView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						ShowApp(adInfo.GetMarketPath());
					}
				});
				flipImageView.toggleFlip();
				initialView.setVisibility(View.GONE);
				flipImageView.setVisibility(View.VISIBLE);
			}
		});
		
	}
	public void Stop()
	{
		// Image tasks that finish later start no rotation. mHandler exists only once rotation has
		// started.
		stopped=true;
		if(mHandler!=null)
		{
			mHandler.removeCallbacks(UpdateTimeTask);
		}
	}
	private void ShowApp(String marketPath)
	{
		Uri uri=Uri.parse(marketPath);
		// Only market, http and https URIs open an activity; any other scheme, or a missing one,
		// returns silently.
		if(!isStoreOrWebUri(uri))
		{
			return;
		}
		if(Utils.haveNetworkConnection(activity)==true)
		{
			Intent intent=new Intent(Intent.ACTION_VIEW, uri);
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			activity.startActivity(intent);
		}
		else
		{
			Toast.makeText(activity,R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
		}
		
	}
	private static boolean isStoreOrWebUri(Uri uri)
	{
		String scheme=uri.getScheme();
		return "market".equalsIgnoreCase(scheme)
				|| "https".equalsIgnoreCase(scheme)
				|| "http".equalsIgnoreCase(scheme);
	}
	private boolean isUpdatedRecently()
	{
		SharedPreferences prefs=activity.getSharedPreferences(packageName, Context.MODE_PRIVATE); 
		
		Time mTime=new Time(); 
		mTime.setToNow();

		int updateDay=prefs.getInt("day", 0);
		int day=mTime.monthDay;
		
		// Only the day of the month is compared: a stored 14 counts as current on the 14th of any
		// month. A missing stamp reads as 0, which matches no real day.
		if(updateDay==day)
			return true;
		else
			return false;
	}
	/**
	 * Stores the count under "numAd" and each line under its index as a string key, "0", "1" and
	 * so on. Keys above the new count are left in place but are never read, because loadConfigs
	 * stops at numAd.
	 */
	private void saveConfigs()
	{
		SharedPreferences prefs=activity.getSharedPreferences(packageName, Context.MODE_PRIVATE); 
		prefs.edit().putInt("numAd", adConfigs.size()).commit();
		
		for(int i=0;i<adConfigs.size();i++)
		{
			prefs.edit().putString(""+i, adConfigs.get(i)).commit();
		}
	}
	private void loadConfigs()
	{
		SharedPreferences prefs=activity.getSharedPreferences(packageName, Context.MODE_PRIVATE); 
		int numAd=prefs.getInt("numAd", 0);
		// Appends to any existing list rather than replacing it, so a repeated call would
		// duplicate entries.
		if(adConfigs==null)
			adConfigs=new ArrayList<String>();
		for(int i=0;i<numAd;i++)
		{
			adConfigs.add(prefs.getString(""+i, ""));
		}
	}
	private void setUpdateTime()
	{
		SharedPreferences prefs=activity.getSharedPreferences(packageName, Context.MODE_PRIVATE); 
		
		Time mTime=new Time(); 
		mTime.setToNow();
		
		int day=mTime.monthDay;
		
		prefs.edit().putInt("day", day).commit();

	}
	private class BitmapWorkerTask extends AsyncTask<Object, Void, Bitmap> 
	{
		public String url;
		public String appUrl;
		
		public BitmapWorkerTask(String imageUrl,String appUrl)
		{
			url = imageUrl;
			this.appUrl=appUrl;
		}

		@Override
		protected Bitmap doInBackground(Object... params) 
		{
			// Parameters must arrive in the order cache manager, width, height, matching the
			// execute call in ApplyConfigs.
			CacheManager cacheMgr = (CacheManager) params[0];
			int width = (Integer) params[1];
			int height = (Integer) params[2];
			
			// Check on memory cache
			Bitmap bmp = cacheMgr.getCachedOnMemory(url, width, height);
			if (bmp != null)
				return bmp;
			
			// Check on disk cache
			bmp = cacheMgr.getCachedOnDisk(url, width, height);
			if (bmp != null)
				return bmp;
			
			// Not found on cache, download it.
			try 
			{
				bmp = decodeSampledBitmapFromUrl(url, width, height);
			} 
			catch (IOException e) 
			{
				Log.e("AdViewer", "Can't download image at " + url, e);
			}
			
			// Save retrieved bitmap on caches
			if (bmp != null) 
			{
				cacheMgr.cacheOnMemory(url, bmp, width, height);
				cacheMgr.cacheOnDisk(url, bmp, width, height);
			}
			return bmp;
		}

		@Override
		protected void onPostExecute(Bitmap bmp) 
		{
			// A cancelled task's result, or one that ends after Stop, is dropped.
			if (isCancelled() || stopped) 
			{
				bmp = null;
			}

			if (bmp != null)
			{
				Drawable drawable = new BitmapDrawable(activity.getResources(), bmp);
				adInfos.add(new AdInfo(appUrl,drawable));
				// Rotation starts only once the number of loaded ads equals the number of config
				// lines. Ads sit in adInfos in the order their tasks finish, not in config order.
				if(adInfos.size()==adConfigs.size() && adInfos.size()>0)
				{
					currentAdIndex=0;
					// Created here, on the UI thread, so UpdateTimeTask runs on the main looper.
					// This is also why mHandler stays null until the first full set of images
					// loads.
					mHandler = new Handler();
					mHandler.removeCallbacks(UpdateTimeTask);
					mHandler.postDelayed(UpdateTimeTask, 0);
				}
				
			}
		}

		private Bitmap decodeSampledBitmapFromUrl(String url, int reqWidth,
				int reqHeight) throws IOException 
		{
			// First decode with inJustDecodeBounds=true to check dimensions
			final BitmapFactory.Options options = new BitmapFactory.Options();
			// The image is fetched twice: the first stream is consumed to read only the
			// dimensions, and the second is decoded at the computed sample size.
			options.inJustDecodeBounds = true;
			Bitmap bmp = null;
			try 
			{
				InputStream stream = fetchStream(url);
				BitmapFactory.decodeStream(stream, null, options);
				stream.close();

				// Calculate a inSampleSize
				options.inSampleSize = calculateInSampleSize(options, reqWidth,
						reqHeight);

				// Decode bitmap with inSampleSize set
				options.inJustDecodeBounds = false;
				stream = fetchStream(url);
				bmp = BitmapFactory.decodeStream(stream, null, options);
				stream.close();
			}
			catch (RuntimeException ex)
			{
				// An IOException goes on to the caller, which logs it.
				bmp = null;
			}
			return bmp;
		}

		/**
		 * Returns the response body stream open; the caller closes it.
		 */
		private InputStream fetchStream(String urlString)
				throws IllegalStateException, IOException 
		{
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpGet request = new HttpGet(urlString);
			HttpResponse response = httpclient.execute(request);
			return response.getEntity().getContent();
		}

		/**
		 * For an 800x600 image and a 200x200 target, the ratios are round(600/200)=3 and
		 * round(800/200)=4. The smaller one, 3, is returned. An image no larger than the target in
		 * either dimension gives 1.
		 */
		private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
				int reqHeight) 
		{
			// Raw height and width of image
			final int height = options.outHeight;
			final int width = options.outWidth;
			int inSampleSize = 1;

			if (height > reqHeight || width > reqWidth) 
			{
				final int heightRatio = Math.round((float) height / (float) reqHeight);
				final int widthRatio = Math.round((float) width / (float) reqWidth);
				inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
			}
			return inSampleSize;
		}

	}
	private class DownloadConfigTask extends AsyncTask<String, Void, ArrayList<String>> 
	{
	    @Override
	    protected ArrayList<String> doInBackground(String... urls)
	    {
	        // Each line of the response becomes one list entry, blank lines included.
	        ArrayList<String> list=new ArrayList<String>();
	        // On an error, returns null, so nothing is saved or stamped and the next start fetches again.
	        try (BufferedReader in = new BufferedReader(new InputStreamReader(new URL(urls[0]).openStream())))
	        {
	            String str;
	            while ((str = in.readLine()) != null) 
	            {
	                // str is one line of text; readLine() strips the newline character(s)
	            	list.add(str);
	            }
	        } 
	        catch (MalformedURLException e) 
	        {
	        	return null;
	        } 
	        catch (IOException e)
	        {
	        	return null;
	        }
	        return list;
	    }

	    // Stores the downloaded configuration and starts loading the ad images.
	    @Override
	    protected void onPostExecute(ArrayList<String> result) 
	    {
	    	Log.d("REKLAM","Resimler download edildi.");
	    	adConfigs=result;
	    	if(adConfigs!=null)
	    	{
		    	saveConfigs();
		    	setUpdateTime();
		    	ApplyConfigs();
	    	}
	    }
	}
	private class AdInfo
	{
		private String marketPath;
		private Drawable drawable;
		
		public AdInfo(String marketPath,Drawable drawable)
		{
			this.marketPath=marketPath;
			this.drawable=drawable;
		}
		public String GetMarketPath()
		{
			return marketPath;
		}
		public Drawable GetDrawable()
		{
			return drawable;
		}
	}
	private void ApplyConfigs()
	{
		if(adConfigs.size()!=0)
		{
			// The images load only while a connection is present, even if they are already cached.
			if(!Utils.haveNetworkConnection(activity))
			{
				return;
			}
			for(String config:adConfigs)
			{
				// Each line: "<market path>,<image url>"
				String[] arr=config.split(",");
				if(arr.length==2)
				{
					String marketPath=arr[0];
					String imgPath=arr[1];
					BitmapWorkerTask task=new BitmapWorkerTask(imgPath,marketPath);
					// Fixed 200x200 target, used both for sampling and as part of the cache
					// lookup.
					int width = 200;
					int height = 200;
					task.execute(mCacheMgr, width, height);
				}
			}

		}
	}
}
