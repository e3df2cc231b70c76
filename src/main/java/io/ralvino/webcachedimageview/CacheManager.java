/*
 * Keeps one process-wide cache of bitmaps keyed by url and requested size, in an in-memory LRU map
 * and as PNG files in the app cache folder. The cacheMode bits set at first creation decide which
 * store each get and put touches. A disabled store returns null and ignores puts. The two stores
 * are independent, so putting to one never fills the other.
 */
package io.ralvino.webcachedimageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * One shared cache of bitmaps by url and size. cacheMode flags: 1 memory, 2 disk (PNG files in the
 * app's cache folder).
 */
public class CacheManager
{
	private static CacheManager instance;
	private int cacheMode;
	private File cacheDir;
	private LruCache<String, Bitmap> memoryCache;

	private CacheManager(Context context,int cacheMode,float memoryPercentToUse)
	{
		this.cacheMode=cacheMode;
		cacheDir=context.getCacheDir();
		// Sizes are in kilobytes.
		memoryCache=new LruCache<String, Bitmap>((int)(Runtime.getRuntime().maxMemory()/1024*memoryPercentToUse/100))
		{
			@Override
			protected int sizeOf(String key,Bitmap bmp)
			{
				// Counts each entry in kilobytes to match the limit, so a 20x10 ARGB_8888 bitmap
				// of 800 bytes counts as 0.
				return bmp.getByteCount()/1024;
			}
		};
	}
	/**
	 * Only the first call's arguments take effect; later calls return that instance whatever mode
	 * or percentage they pass.
	 */
	public static synchronized CacheManager getInstance(Context context,int cacheMode,float memoryPercentToUse)
	{
		if(instance==null)
			instance=new CacheManager(context.getApplicationContext(),cacheMode,memoryPercentToUse);
		return instance;
	}
	private static String key(String url,int width,int height)
	{
		return url+"_"+width+"x"+height;
	}
	private File file(String url,int width,int height)
	{
		// Uri.encode escapes the url's slashes and colons, so the whole key becomes one flat file
		// name inside the cache folder.
		return new File(cacheDir,Uri.encode(key(url,width,height))+".png");
	}
	public Bitmap getCachedOnMemory(String url,int width,int height)
	{
		return (cacheMode&1)==0?null:memoryCache.get(key(url,width,height));
	}
	public Bitmap getCachedOnDisk(String url,int width,int height)
	{
		File file=file(url,width,height);
		return (cacheMode&2)==0 || !file.exists()?null:BitmapFactory.decodeFile(file.getPath());
	}
	public void cacheOnMemory(String url,Bitmap bmp,int width,int height)
	{
		if((cacheMode&1)!=0)
			memoryCache.put(key(url,width,height),bmp);
	}
	public void cacheOnDisk(String url,Bitmap bmp,int width,int height)
	{
		if((cacheMode&2)==0)
			return;
		try(FileOutputStream out=new FileOutputStream(file(url,width,height)))
		{
			bmp.compress(Bitmap.CompressFormat.PNG,100,out);
		}
		catch(IOException e)
		{
			Log.e("CacheManager","Can't cache "+url,e);
		}
	}
}
