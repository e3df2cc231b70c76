package com.telvevo.candybubbleshooter;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Random;

/**
 * The game at the saved level: a hexagonal board of BmpWrap balls, shot from a launcher at the
 * bottom centre. Sizes are in board units, which the view scales to its own size.
 */
public class BubbleShooterActivity extends Activity
{
	static final int BALL=32,ROW_HEIGHT=28,COLUMNS=8,ROWS=13,LOSE_ROW=11,WIDTH=272,HEIGHT=480;
	static final int LAUNCHER_X=136,LAUNCHER_Y=440,SPEED=8,TICK=20,SHOTS_PER_ROW=8;
	private static boolean soundOn=true;
	private SharedPreferences sp;
	private Handler mHandler=new Handler();
	SoundManager soundManager;
	GameView gameView;

	public static boolean getSoundOn()
	{
		return soundOn;
	}

	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		soundOn=getSharedPreferences("com.telvevo.candybubbleshooter", MODE_PRIVATE).getBoolean("sound", true);
		sp=getSharedPreferences("candybubbleshooter", MODE_PRIVATE);
		soundManager=new SoundManager(this);
		gameView=new GameView();
		setContentView(gameView);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		mHandler.removeCallbacks(gameView);
		soundManager.cleanUp();
	}

	/**
	 * The board, -1 for an empty cell, else an index into Splash.BALLS. A row is set off by half a
	 * ball when its index plus parity is odd; parity flips each time the board comes down a row.
	 */
	class GameView extends View implements Runnable
	{
		BmpWrap[] balls=new BmpWrap[Splash.BALLS.length];
		int[][] grid=new int[ROWS][COLUMNS];
		int level,colors,parity,shots,current,next;
		float scale=1,flyX,flyY,speedX,speedY;
		boolean flying;
		Random random;
		private Paint paint=new Paint();

		GameView()
		{
			super(BubbleShooterActivity.this);
			for(int i=0;i<balls.length;i++)
			{
				balls[i]=new BmpWrap(Splash.BALLS[i]);
				balls[i].bmp=BitmapFactory.decodeResource(getResources(),Splash.BALLS[i]);
			}
			startLevel();
		}

		void startLevel()
		{
			level=sp.getInt("level", 0);
			random=new Random(level);
			colors=Math.min(3+level/2, balls.length);
			int rows=Math.min(4+level/4, LOSE_ROW-3);
			parity=0;
			shots=0;
			for(int r=0;r<ROWS;r++)
			{
				for(int c=0;c<COLUMNS;c++)
				{
					grid[r][c]=r<rows?random.nextInt(colors):-1;
				}
			}
			current=pickColor(-1);
			next=pickColor(-1);
			invalidate();
		}

		// A colour still on the board: the given one while it is, else one at random.
		int pickColor(int color)
		{
			ArrayList<Integer> left=new ArrayList<Integer>();
			for(int[] row:grid)
			{
				for(int ball:row)
				{
					if(ball>=0 && !left.contains(ball))
						left.add(ball);
				}
			}
			return left.contains(color)?color:left.get(random.nextInt(left.size()));
		}

		float cellX(int r,int c)
		{
			return c*BALL+BALL/2+(r+parity)%2*BALL/2;
		}

		float cellY(int r)
		{
			return r*ROW_HEIGHT+BALL/2;
		}

		@Override
		protected void onSizeChanged(int w,int h,int oldw,int oldh)
		{
			scale=Math.min(w/(float)WIDTH, h/(float)HEIGHT);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			if(event.getAction()!=MotionEvent.ACTION_DOWN)
				return true;
			float x=event.getX()/scale-LAUNCHER_X,y=event.getY()/scale-LAUNCHER_Y;
			if(flying)
			{
				soundManager.playSound(8);
			}
			else if(y<0)
			{
				float length=(float)Math.hypot(x, y);
				speedX=SPEED*x/length;
				speedY=SPEED*y/length;
				flyX=LAUNCHER_X;
				flyY=LAUNCHER_Y;
				flying=true;
				soundManager.playSound(2);
				mHandler.postDelayed(this, TICK);
			}
			return true;
		}

		// One step of the flying ball.
		@Override
		public void run()
		{
			flyX+=speedX;
			flyY+=speedY;
			if(flyX<BALL/2 || flyX>WIDTH-BALL/2)
			{
				speedX=-speedX;
				flyX=Math.max(BALL/2, Math.min(WIDTH-BALL/2, flyX));
				soundManager.playSound(4);
			}
			if(flyY<=BALL/2 || touchesBall())
				land();
			else
				mHandler.postDelayed(this, TICK);
			invalidate();
		}

		boolean touchesBall()
		{
			for(int r=0;r<ROWS;r++)
			{
				for(int c=0;c<COLUMNS;c++)
				{
					if(grid[r][c]>=0 && Math.hypot(cellX(r,c)-flyX, cellY(r)-flyY)<BALL)
						return true;
				}
			}
			return false;
		}

		// Snaps the ball to the nearest free cell, then bursts, sticks, wins, loses or adds a row.
		void land()
		{
			flying=false;
			int row=0,col=0;
			double best=Double.MAX_VALUE;
			for(int r=0;r<ROWS;r++)
			{
				for(int c=0;c<COLUMNS;c++)
				{
					double d=Math.hypot(cellX(r,c)-flyX, cellY(r)-flyY);
					if(grid[r][c]<0 && d<best)
					{
						best=d;
						row=r;
						col=c;
					}
				}
			}
			grid[row][col]=current;
			boolean[][] group=new boolean[ROWS][COLUMNS];
			if(mark(group,row,col,current)>=3)
			{
				remove(group,true);
				// Every ball that no longer hangs from the top row falls with the group.
				boolean[][] held=new boolean[ROWS][COLUMNS];
				for(int c=0;c<COLUMNS;c++)
				{
					mark(held,0,c,-1);
				}
				remove(held,false);
				soundManager.playSound(3);
			}
			else
			{
				soundManager.playSound(5);
			}
			if(lowestRow()<0)
			{
				soundManager.playSound(0);
				sp.edit().putInt("level", level+1).putInt("Unlock_level", Math.max(level+1, sp.getInt("Unlock_level", 0))).commit();
				startLevel();
				return;
			}
			shots++;
			if(shots%SHOTS_PER_ROW==SHOTS_PER_ROW-1)
			{
				soundManager.playSound(6);
			}
			else if(shots%SHOTS_PER_ROW==0)
			{
				parity^=1;
				System.arraycopy(grid, 0, grid, 1, ROWS-1);
				grid[0]=new int[COLUMNS];
				for(int c=0;c<COLUMNS;c++)
				{
					grid[0][c]=random.nextInt(colors);
				}
				soundManager.playSound(7);
			}
			if(lowestRow()>=LOSE_ROW)
			{
				soundManager.playSound(1);
				startLevel();
				return;
			}
			current=pickColor(next);
			next=pickColor(-1);
		}

		// Marks the balls joined to (r,c), of the given colour or of any with -1, and counts them.
		int mark(boolean[][] marked,int r,int c,int color)
		{
			if(r<0 || r>=ROWS || c<0 || c>=COLUMNS || marked[r][c] || grid[r][c]<0 || color>=0 && grid[r][c]!=color)
				return 0;
			marked[r][c]=true;
			// A row set off to the right touches columns c and c+1 of the rows beside it.
			int side=(r+parity)%2==1?1:-1;
			return 1+mark(marked,r,c-1,color)+mark(marked,r,c+1,color)+mark(marked,r-1,c,color)
					+mark(marked,r-1,c+side,color)+mark(marked,r+1,c,color)+mark(marked,r+1,c+side,color);
		}

		void remove(boolean[][] marked,boolean which)
		{
			for(int r=0;r<ROWS;r++)
			{
				for(int c=0;c<COLUMNS;c++)
				{
					if(marked[r][c]==which)
						grid[r][c]=-1;
				}
			}
		}

		int lowestRow()
		{
			int lowest=-1;
			for(int r=0;r<ROWS;r++)
			{
				for(int ball:grid[r])
				{
					if(ball>=0)
						lowest=r;
				}
			}
			return lowest;
		}

		@Override
		protected void onDraw(Canvas canvas)
		{
			canvas.scale(scale, scale);
			for(int r=0;r<ROWS;r++)
			{
				for(int c=0;c<COLUMNS;c++)
				{
					if(grid[r][c]>=0)
						drawBall(canvas,grid[r][c],cellX(r,c),cellY(r));
				}
			}
			canvas.drawLine(0, LOSE_ROW*ROW_HEIGHT, WIDTH, LOSE_ROW*ROW_HEIGHT, paint);
			drawBall(canvas,current,flying?flyX:LAUNCHER_X,flying?flyY:LAUNCHER_Y);
			drawBall(canvas,next,LAUNCHER_X+2*BALL,LAUNCHER_Y);
		}

		void drawBall(Canvas canvas,int color,float x,float y)
		{
			canvas.drawBitmap(balls[color].bmp,null,new RectF(x-BALL/2,y-BALL/2,x+BALL/2,y+BALL/2),null);
		}
	}
}
