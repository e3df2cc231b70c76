/*
 * Loads nine sound clips into a SoundPool that plays up to four streams at once. playSound plays
 * one by its array index at the device's current music volume, only while the game's sound setting
 * is on; cleanUp releases the pool.
 */
package com.telvevo.candybubbleshooter;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

public class SoundManager
{ 
        private int[] sm;
        Context context;
        private SoundPool soundPool;

        public SoundManager(Context c) 
        {
        	context=c;
        	soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0); 
            sm = new int[9]; 
            // The array index is the value callers pass to playSound, so indices 0 to 8 are valid
            // and the order here must not change.
            sm[0] = soundPool.load(context, R.raw.applause, 1); 
            sm[1] = soundPool.load(context, R.raw.lose, 1); 
            sm[2] = soundPool.load(context, R.raw.launch, 1); 
            sm[3] = soundPool.load(context, R.raw.destroy_group, 1);
            sm[4] = soundPool.load(context, R.raw.rebound, 1);
            sm[5] = soundPool.load(context, R.raw.stick, 1);
            sm[6] = soundPool.load(context, R.raw.hurry, 1);
            sm[7] = soundPool.load(context, R.raw.newroot_solo, 1);
            sm[8] = soundPool.load(context, R.raw.noh, 1);
        }
        public final void playSound(final int index)
        {
        	if(BubbleShooterActivity.getSoundOn())
        	{
	            AudioManager mgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	            float streamVolumeCurrent = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
	            float streamVolumeMax = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	            // Scales playback to the music stream: current volume 6 of a maximum 15 gives 0.4
	            // on both channels.
	            float volume = streamVolumeCurrent/streamVolumeMax;
                // Priority 1, no loop, normal rate.
                soundPool.play(sm[index], volume, volume, 1, 0, 1f); 
                }
        } 
       /**
        * After this, playSound must not be called again, because the pool and the id array are
        * gone.
        */
       public final void cleanUp()
        {
            sm=null;
            context=null;
            soundPool.release();
            soundPool=null;
        }             
}
