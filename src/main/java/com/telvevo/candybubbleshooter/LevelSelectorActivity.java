/*
 * Builds a scrolling column of buttons, one per level from 0 through the saved unlock value. Each
 * button carries its 0-based level as its tag, and a click stores that tag as the level to play,
 * opens the game and closes this list.
 */
package com.telvevo.candybubbleshooter;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * Lists the levels from 1 to one past "Unlock_level" (0-based in prefs); a tap starts the game there.
 */
public class LevelSelectorActivity extends Activity implements View.OnClickListener
{
	private SharedPreferences sp;

	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		sp=getSharedPreferences("candybubbleshooter", MODE_PRIVATE);
		Typeface tf=Typeface.createFromAsset(getAssets(),"fonts/raleway.ttf");
		LinearLayout list=new LinearLayout(this);
		list.setOrientation(LinearLayout.VERTICAL);
		// The bound is inclusive, so an unlock value of 2 gives three buttons labelled 1, 2 and 3,
		// and with nothing saved there is just one.
		for(int level=0;level<=sp.getInt("Unlock_level", 0);level++)
		{
			Button b=new Button(this);
			b.setText(""+(level+1));
			b.setTypeface(tf);
			b.setTag(level);
			b.setOnClickListener(this);
			list.addView(b);
		}
		ScrollView scroll=new ScrollView(this);
		scroll.addView(list);
		setContentView(scroll);
	}

	@Override
	public void onClick(View v)
	{
		sp.edit().putInt("level", (Integer)v.getTag()).commit();
		startActivity(new Intent(this, BubbleShooterActivity.class));
		finish();
	}
}
