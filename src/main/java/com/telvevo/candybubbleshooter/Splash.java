/*
 * Shows the full-screen main menu and routes its buttons to a new game, level selection, a sound
 * toggle and the store rating page. On creation it raises the stored highest unlocked level,
 * applies a font to the menu texts, restores the sound setting and starts an AdViewer. That viewer
 * uses the more-games button as its initial view and rotates ads in the flip image view until the
 * activity is destroyed.
 */
package com.telvevo.candybubbleshooter;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

public class Splash extends Activity implements View.OnClickListener 
{
	static final int[] TEXTVIEWS = {R.id.app_name_text,R.id.newGameButton,R.id.selectLevelButton,R.id.button_sound,R.id.button_more_games,R.id.button_rate_app};
	static final int[] BALLS = {R.drawable.ball_orange,R.drawable.ball_pink,R.drawable.ball_red,R.drawable.ball_yellow2,R.drawable.ball_darkblue,R.drawable.ball_darkerblue,R.drawable.ball_green,R.drawable.ball_lightblue};
	static final int[] CLICKABLES = {R.id.newGameButton,R.id.selectLevelButton,R.id.button_sound,R.id.button_more_games,R.id.button_rate_app};
	private SharedPreferences sp,spRoot;
	public boolean isDownloadZipFile=false;
	boolean soundOn=true;
	private int unLockLevel;
	private AdViewer adViewer;
	
	@Override
	public void onCreate(Bundle icicle) 
	{
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,  
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.splash);
		for (int id : CLICKABLES) 
		{
			TextView b = (TextView)findViewById(id);
			b.setOnClickListener(this);
		}
		// "Unlock_level" keeps the highest level reached: with Unlock_level 3 and level 5,
		// Unlock_level becomes 5; with level 2 it stays 3.
		sp = getSharedPreferences("candybubbleshooter", MODE_PRIVATE);
		unLockLevel=sp.getInt("Unlock_level", 0);
		int currentUnlock=sp.getInt("level", 0);
		if(currentUnlock>unLockLevel)
		{
			unLockLevel=currentUnlock;
			sp.edit().putInt("Unlock_level", unLockLevel).commit();
		}
			
		for (int id : TEXTVIEWS) 
		{
			TextView b = (TextView)findViewById(id);
			b.setTypeface(GetFont());
		}
		// The sound setting lives in a separate preferences file from the level data, under the
		// key "sound", defaulting to on.
		spRoot=getSharedPreferences("com.telvevo.candybubbleshooter", MODE_PRIVATE);
		initSoundSettings();
		
		// Runs after the clickable loop, so AdViewer.Start replaces this activity's listener on
		// the more-games button with its own; onClick has no case for that button.
		InitAdViewer();
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void onClick(View v)
	{
		Intent intent = null;
		switch (v.getId()) 
		{
			case R.id.newGameButton:
				intent = new Intent(Splash.this, BubbleShooterActivity.class);
				{
					// A new game starts at the highest unlocked level, by copying it into "level"
					// before the game activity opens.
					int currentUnlock=sp.getInt("Unlock_level", 0);
					sp.edit().putInt("level", currentUnlock).commit();
				}
				break;
			case R.id.selectLevelButton:
				intent = new Intent(Splash.this, LevelSelectorActivity.class);
				break;
			case R.id.button_sound:
				// The label update keeps the button text in step with the saved value.
				soundOn=!soundOn;
				spRoot.edit().putBoolean("sound", soundOn).commit();
				if(!soundOn)
				{
					((TextView)findViewById(R.id.button_sound)).setText(R.string.sound_off);
				}
				else
				{
					((TextView)findViewById(R.id.button_sound)).setText(R.string.sound_on);
				}
				break;
			case R.id.button_rate_app:
				ShowRateApp();
				break;
		}
	    if (intent != null) 
	    {
	        startActivity(intent);
	    }
	}
	@Override
	public void finish() {
		super.finish();
	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Stops the ad rotation so no further posts reach views of this destroyed activity.
		adViewer.Stop();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Loads the font from assets on each call; onCreate calls it once per entry in TEXTVIEWS.
	 */
	public Typeface GetFont()
	{
		Typeface tf = Typeface.createFromAsset(getAssets(),"fonts/raleway.ttf");
		return tf;
	}
	private void InitAdViewer()
	{
		// Stops any earlier viewer before replacing it, so two rotations never run on the same
		// views.
		if(adViewer!=null)
			adViewer.Stop();
		adViewer=new AdViewer(this,findViewById(R.id.button_more_games),(FlipImageView)findViewById(R.id.adImageView),"http://www.ads-host.example/animads/"+getPackageName()+"/ads.txt");
		adViewer.Start();
	}
	private void initSoundSettings()
	{
		soundOn=spRoot.getBoolean("sound", true);
		if(!soundOn)
		{
			((TextView)findViewById(R.id.button_sound)).setText(R.string.sound_off);
		}
		else
		{
			((TextView)findViewById(R.id.button_sound)).setText(R.string.sound_on);
		}
	}


	/**
	 * Opens this package's store page through a market URI; without a connection it shows only a
	 * toast.
	 */
	private void ShowRateApp() 
	{
		if(Utils.haveNetworkConnection(this)==true)
		{
			startActivity(new Intent(Intent.ACTION_VIEW, 
					Uri.parse("market://details?id=" + getPackageName())));
		}
		else
		{
			Toast.makeText(this,R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
		}
	}
}
