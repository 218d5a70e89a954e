package com.telmelia.angry_farmer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.util.Random;

public class DebugerActivity extends Activity {
	public static final String PREFS_NAME = "ScoreFile";
	
	/**
	 * Releases the previous player before creating a new one from the raw resource for the action
	 * code, so at most one MediaPlayer is held at a time.
	 */
	void PlaySound(int i) {
		/* ACTIONS!
		 * 0 - Select in Menu
		 * 1 - Click card
		 * 2 - Right pair!
		 * 3 - Score table line
		 */
		if(SoundPlayer != null) {
			SoundPlayer.reset();
			SoundPlayer.release();
		}
		switch (i) {
		case 0:
			SoundPlayer = MediaPlayer.create(getApplicationContext(), R.raw.menuclick);
			break;
		case 1:
			SoundPlayer = MediaPlayer.create(getApplicationContext(), R.raw.cardclick);
			break;
		case 2:
			SoundPlayer = MediaPlayer.create(getApplicationContext(), R.raw.pairclick);
			break;
		case 3:
			SoundPlayer = MediaPlayer.create(getApplicationContext(), R.raw.scoresound);
			break;
		}
		SoundPlayer.start();
	}
	
	DisplayMetrics metrics = new DisplayMetrics();
	/**
	 * Screen size in pixels; both start at 0 and onCreate adds the display size to them.
	 */
	int WIDTH = 0, HEIGHT = 0;
	/**
	 * Uniform scale that fits the 480×800 virtual canvas inside the screen, taking the smaller of
	 * the two ratios. For 720×1280, 720/480=1.5 and 1280/800=1.6, so s=1.5.
	 */
	float getSmod() {
		return (WIDTH / 480.0 < HEIGHT / 800.0 ? WIDTH / 480.0f : HEIGHT / 800.0f);
	}
	/**
	 * When the screen is relatively wider than 480:800, the canvas is centred horizontally by
	 * adding half the spare width. For 1280×800, s=min(2.67,1.0)=1.0 and the offset is
	 * (1280−480)/2=400, so virtual X=240 maps to pixel 640.
	 */
	int toScreenX(int X) {
		return (WIDTH / 480.0 > HEIGHT / 800.0 ?
				(int)(X * getSmod() + (WIDTH - 480.0f * getSmod()) / 2) :
				(int)(X * getSmod()) );
	}
	/**
	 * Same as toScreenX, but centres vertically on screens relatively taller than 480:800.
	 */
	int toScreenY(int Y) {
		return (WIDTH / 480.0 > HEIGHT / 800.0 ?
				(int)(Y * getSmod()) :
				(int)(Y * getSmod() + (HEIGHT - 800.0f * getSmod()) / 2) );
	}
	/**
	 * Inverse of toScreenX, truncated to int. Touches in the side margins give values below 0 or
	 * at least 480, which the touch handler rejects.
	 */
	int toInsideX(int X) {
		return (WIDTH / 480.0 > HEIGHT / 800.0 ?
				(int)((X - (WIDTH - 480.0f * getSmod()) / 2) / getSmod()) :
				(int)(X / getSmod()) );
	}
	int toInsideY(int Y) {
		return (WIDTH / 480.0 > HEIGHT / 800.0 ?
				(int)(Y / getSmod()) :
				(int)((Y - (HEIGHT - 800.0f * getSmod()) / 2) / getSmod()) );
	}
	
	Paint paint = new Paint();
	/**
	 * TAB selects the screen: 0 is the menu, 1 the game board and 3 the about image. The value 2
	 * only exists briefly in the touch handler as the sound toggle. TIMER counts drawn frames
	 * after game over. bonusx2 is the index of the card showing the x2 face, or −1. bonusx2ed
	 * blocks a second bonus roll while the board stays at rest.
	 */
	int TAB = 0, TIMER, bonusx2;
	boolean SOUNDON = true, GAMEOVER, bonusx2ed;
	MediaPlayer SoundPlayer;
	CountDownTimer TICKER;
	/**
	 * Holds all 46 face images; card_textures maps each pair value 0–9 to one index here.
	 */
	Bitmap[] card_opened = new Bitmap[46];
	Bitmap card_closed, menuon, menuoff, aboutimg, speechbox;
	Bitmap bonusx2img;
	Bitmap angryfarmer, angryfarmer2;
	Bitmap[] BANNERS = new Bitmap[4]; //DOUBLEKILL, TRIPLEKILL, MULTIKILL, LUCKY
	/**
	 * Farmer animation: length is how far he has risen, clamped to lengthmax, and spin is a
	 * rotation in radians that swings between ±spinmax.
	 */
	int angryfarmerlength, angryfarmerlengthmax, angryfarmerspeed, angryfarmertimer;
	boolean angryfarmertype = false;
	float angryfarmerspin, angryfarmerspinmax, angryfarmerspinspeed;
	/**
	 * An x of 100500 marks the farmer as hidden. The tick and onDraw skip him, and the back key, a
	 * restart and a drop of length below 0 all set it.
	 */
	Point angryfarmercoord = new Point(100500, 0);
	boolean Speechbox = false;
	Bitmap background;
	
	/**
	 * Per-card arrays for board slot i, at column i%4 and row i/4. card_state is the pair value
	 * 0–9, or −1 once the card is removed. card_to is the side the card is heading to and card_now
	 * the side currently drawn. card_lives is the drawn half-size from 0 to 60. card_fill marks a
	 * card fully face-up, card_die a matched card removed when it finishes closing, and card_lucky
	 * a card never part of a mismatch.
	 */
	int[] card_textures = new int[20], card_state = new int[20];
	boolean[] card_lucky = new boolean[20], card_to = new boolean[20], card_now = new boolean[20], card_fill = new boolean[20], card_die = new boolean[20];
	int[] card_lives = new int[20];
	int card_last;
	
	/**
	 * MULTIKILL is the current match streak, capped at 4. FROM/TO is a queue of picked pairs with
	 * TOP entries. Each pushed pair uses two distinct cards not already queued, so the 20 cards
	 * allow at most 10 entries.
	 */
	int MULTIKILL;
	int[] FROM = new int[10], TO = new int[10];
	
	int TOP, TURNS;
	/**
	 * TURNS counts queued pairs and TIME grows by 0.012 per game tick. BATTERY holds pending
	 * points that drain into SCORE one per tick. Failure records whether the last resolved pair
	 * was a mismatch.
	 */
	double TIME;
	int SCORE, BATTERY;
	boolean Failure = true, BACKED = false, CLICKED = false;
	int BANNERtop;
	int[] BANNER = new int[20], BANNERlives = new int[20], BANNERspeed = new int[20], BANNERsleep = new int[20];
	
	/**
	 * True when no card still on the board is face-up or flipping toward face-up, meaning the
	 * board is at rest.
	 */
	boolean AllClose() {
		for(int i=0; i < 20; i++) {
			if( (card_now[i] || card_to[i]) && card_state[i] != -1)
				return false;
		}
		return true;
	}
	
	/**
	 * Queues a banner at the back. Only the front banner animates, and it is dropped once its size
	 * drops below 0. A round's 10 pairs queue at most 19: LUCKY each, and a streak banner from
	 * the second on.
	 */
	void PUTBANNER(int number) {
		BANNER[BANNERtop] = number;
		BANNERlives[BANNERtop] = 0;
		BANNERspeed[BANNERtop] = 14;
		BANNERsleep[BANNERtop] = 0;
		BANNERtop++;
	}
	/**
	 * Drops the front banner by shifting the rest down one slot.
	 */
	void SHIFTBANNER() {
		for(int i=1; i < BANNERtop; i++) {
			BANNER[i-1] = BANNER[i];
			BANNERlives[i-1] = BANNERlives[i];
			BANNERspeed[i-1] = BANNERspeed[i];
		}
		BANNERtop--;
	}
	/**
	 * Reports whether a card is already in a queued pair, so it cannot be picked again until that
	 * pair resolves.
	 */
	boolean IsIn(int num) {
		for(int i=0; i < TOP; i++) {
			if(FROM[i] == num || TO[i] == num)
				return true;
		}
		return false;
	}
	
	/**
	 * Each queued pair counts as one turn toward the turns bonus.
	 */
	void PUSH(int num1, int num2) {
		FROM[TOP] = num1;
		TO[TOP] = num2;
		TOP++;
		TURNS++;
	}
	
	/**
	 * Pops the front pair once the tick has resolved it.
	 */
	void SHIFT() {
		for(int i=1; i < TOP; i++) {
			FROM[i-1] = FROM[i];
			TO[i-1] = TO[i];
		}
		TOP--;
	}

	/**
	 * Resets a round. Every card starts face-down at full size and lucky, with no pick pending, an
	 * empty queue and banners, zero score, time and turns, and no bonus.
	 */
	void INIT() {
		for(int i=0; i < 20; i++) {
			card_to[i] = false;
			card_now[i] = false;
			card_fill[i] = false;
			card_die[i] = false;
			card_lives[i] = 60;
			card_lucky[i] = true;
		}
		card_last = -1;
		TOP = 0;
		TURNS = 0;
		TIME = 0;
		SCORE = 0;
		BATTERY = 0;
		MULTIKILL = 0;
		BANNERtop = 0;
		GAMEOVER = false;
		TIMER = 0;
		bonusx2 = -1;
		bonusx2ed = false;
		
		Failure = true;
		
		// Rejection sampling: a value 0–9 is kept only if fewer than two earlier cards hold it,
		// otherwise the slot is redrawn. With 20 slots and a cap of 2 per value, each of the 10
		// values ends up on exactly two cards.
		Random r = new Random();
		for(int i=0; i < 20; i++) {
			int number = r.nextInt(10), states = 0;
			//цикл для проверки количества значений
			for(int j=0; j < i; j++) {
				if(card_state[j] == number) {
					states++;
				}
			}
			if(states < 2)
				card_state[i] = number;
			else
				i--;
		}
		// Draws 10 distinct face indices out of 46 the same way, redrawing on any repeat.
		for(int i=0; i < 10; i++) {
			int number = r.nextInt(46), textures = 0;
			//цикл для проверки значений
			for(int j=0; j < i; j++) {
				if(card_textures[j] == number) {
					textures++;
				}
			}
			if(textures < 1)
				card_textures[i] = number;
			else
				i--;
		}
	}
	
	/**
	 * Reads the stored best total, or 0 if none has been saved.
	 */
	int LoadBestScore() {
		SharedPreferences scores = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return scores.getInt("Score2", 0);
	}
	
	int BESTSCORE = 0;
	/**
	 * Writes the total only when it beats the stored one, and always leaves BESTSCORE as the
	 * larger of the two for the score table.
	 */
	void SaveBestScore(int Score) {
		int oldscore = LoadBestScore();
		
		if(Score > oldscore) {			
			SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("Score2", Score);
			editor.commit();
			
			BESTSCORE = Score;
		}
		else
			BESTSCORE = oldscore;
	}
	
	/**
	 * Counts both large and xlarge screen-size classes as tablets, since the masked size value is
	 * compared with >=.
	 */
	public static boolean isTablet(Context context)
	{              
	    return (context.getResources().getConfiguration().screenLayout
	            & Configuration.SCREENLAYOUT_SIZE_MASK)
	            >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	
	@Override 
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState); 
		
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        // Tablets are locked to landscape and phones to portrait.
        if(isTablet(this)) {
        	this.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        	// HEIGHT is still 0 here, so after the display height is added below it ends up 48
        	// pixels short on tablets below this API level.
        	if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2)
        		HEIGHT -= 48;
        }
        else
        	this.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        GraphicsView myview = new GraphicsView (this); 
        setContentView(myview);
        
        Display display = getWindowManager().getDefaultDisplay(); 
	    WIDTH += display.getWidth();
	    HEIGHT += display.getHeight();
	    
	    // PREFS_NAME holds the keys "Score2" and "Sound".
	    SharedPreferences scores = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    // Restores the sound switch, defaulting to on; the volume keys then act on the music
	    // stream used by the effects.
	    SOUNDON = scores.getBoolean("Sound", true);
	    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
	    
	    // Decodes every face up front; the array index must match the 0–45 range that INIT draws
	    // card_textures from.
	    card_opened[0] = BitmapFactory.decodeResource(getResources(), R.drawable.animal1);
	    card_opened[1] = BitmapFactory.decodeResource(getResources(), R.drawable.animal2);
	    card_opened[2] = BitmapFactory.decodeResource(getResources(), R.drawable.animal3);
	    card_opened[3] = BitmapFactory.decodeResource(getResources(), R.drawable.animal4);
	    card_opened[4] = BitmapFactory.decodeResource(getResources(), R.drawable.animal5);
	    card_opened[5] = BitmapFactory.decodeResource(getResources(), R.drawable.animal6);
	    card_opened[6] = BitmapFactory.decodeResource(getResources(), R.drawable.animal7);
	    card_opened[7] = BitmapFactory.decodeResource(getResources(), R.drawable.animal8);
	    card_opened[8] = BitmapFactory.decodeResource(getResources(), R.drawable.animal9);
	    card_opened[9] = BitmapFactory.decodeResource(getResources(), R.drawable.animal10);
	    card_opened[10] = BitmapFactory.decodeResource(getResources(), R.drawable.animal11);
	    card_opened[11] = BitmapFactory.decodeResource(getResources(), R.drawable.animal12);
	    card_opened[12] = BitmapFactory.decodeResource(getResources(), R.drawable.animal13);
	    card_opened[13] = BitmapFactory.decodeResource(getResources(), R.drawable.animal14);
	    card_opened[14] = BitmapFactory.decodeResource(getResources(), R.drawable.animal15);
	    card_opened[15] = BitmapFactory.decodeResource(getResources(), R.drawable.animal16);
	    card_opened[16] = BitmapFactory.decodeResource(getResources(), R.drawable.animal17);
	    card_opened[17] = BitmapFactory.decodeResource(getResources(), R.drawable.animal18);
	    card_opened[18] = BitmapFactory.decodeResource(getResources(), R.drawable.animal19);
	    card_opened[19] = BitmapFactory.decodeResource(getResources(), R.drawable.animal20);
	    card_opened[20] = BitmapFactory.decodeResource(getResources(), R.drawable.animal21);
	    card_opened[21] = BitmapFactory.decodeResource(getResources(), R.drawable.animal22);
	    card_opened[22] = BitmapFactory.decodeResource(getResources(), R.drawable.animal23);
	    card_opened[23] = BitmapFactory.decodeResource(getResources(), R.drawable.animal24);
	    card_opened[24] = BitmapFactory.decodeResource(getResources(), R.drawable.animal25);
	    card_opened[25] = BitmapFactory.decodeResource(getResources(), R.drawable.animal26);
	    card_opened[26] = BitmapFactory.decodeResource(getResources(), R.drawable.animal27);
	    card_opened[27] = BitmapFactory.decodeResource(getResources(), R.drawable.animal28);
	    card_opened[28] = BitmapFactory.decodeResource(getResources(), R.drawable.animal29);
	    card_opened[29] = BitmapFactory.decodeResource(getResources(), R.drawable.animal30);
	    card_opened[30] = BitmapFactory.decodeResource(getResources(), R.drawable.animal31);
	    card_opened[31] = BitmapFactory.decodeResource(getResources(), R.drawable.animal32);
	    card_opened[32] = BitmapFactory.decodeResource(getResources(), R.drawable.animal33);
	    card_opened[33] = BitmapFactory.decodeResource(getResources(), R.drawable.animal34);
	    card_opened[34] = BitmapFactory.decodeResource(getResources(), R.drawable.animal35);
	    card_opened[35] = BitmapFactory.decodeResource(getResources(), R.drawable.animal36);
	    card_opened[36] = BitmapFactory.decodeResource(getResources(), R.drawable.animal37);
	    card_opened[37] = BitmapFactory.decodeResource(getResources(), R.drawable.animal38);
	    card_opened[38] = BitmapFactory.decodeResource(getResources(), R.drawable.animal39);
	    card_opened[39] = BitmapFactory.decodeResource(getResources(), R.drawable.animal40);
	    card_opened[40] = BitmapFactory.decodeResource(getResources(), R.drawable.animal41);
	    card_opened[41] = BitmapFactory.decodeResource(getResources(), R.drawable.animal42);
	    card_opened[42] = BitmapFactory.decodeResource(getResources(), R.drawable.animal43);
	    card_opened[43] = BitmapFactory.decodeResource(getResources(), R.drawable.animal44);
	    card_opened[44] = BitmapFactory.decodeResource(getResources(), R.drawable.animal45);
	    card_opened[45] = BitmapFactory.decodeResource(getResources(), R.drawable.animal46);
	    
	    card_closed = BitmapFactory.decodeResource(getResources(), R.drawable.card);
	    background = BitmapFactory.decodeResource(getResources(), R.drawable.bg);
	    menuon = BitmapFactory.decodeResource(getResources(), R.drawable.menuon);
	    menuoff = BitmapFactory.decodeResource(getResources(), R.drawable.menuoff);
	    bonusx2img = BitmapFactory.decodeResource(getResources(), R.drawable.x2);
	    BANNERS[0] = BitmapFactory.decodeResource(getResources(), R.drawable.doublekill);
	    BANNERS[1] = BitmapFactory.decodeResource(getResources(), R.drawable.triplekill);
	    BANNERS[2] = BitmapFactory.decodeResource(getResources(), R.drawable.multikill);
	    BANNERS[3] = BitmapFactory.decodeResource(getResources(), R.drawable.lucky);
	    aboutimg = BitmapFactory.decodeResource(getResources(), R.drawable.about);
	    angryfarmer = BitmapFactory.decodeResource(getResources(), R.drawable.angryfarmer);
	    angryfarmer2 = BitmapFactory.decodeResource(getResources(), R.drawable.angryfarmer2);
	    speechbox = BitmapFactory.decodeResource(getResources(), R.drawable.speechbox);

		// 2 s timer with 10 ms ticks that restarts itself in onFinish, giving an endless game
		// tick. It runs while the game is resumed.
		TICKER = new CountDownTimer(2000, 10) {
     	  
     	     // CountDownTimer callbacks come through a Handler on the creating thread, here the
     	     // main thread, so they never run at the same time as touches or onDraw, which all
     	     // share these fields.
     	     public void onTick(long millisUntilFinished) {
     	    	 switch(TAB) {
     	    	 case 0:
     	    		 if(TAB == 1) {
     	    			 INIT();
     	    			 Speechbox = true;
     	    			 angryfarmerlength = 400;
     	    			 angryfarmerlengthmax = 400;
     	    			 angryfarmerspeed = 0;
     	    			 angryfarmerspin = 0;
     	    			 angryfarmerspinmax = 0.1f;
     	    			 angryfarmerspinspeed = 0.005f;
     	    			 angryfarmercoord.x = 240;
     	    			 angryfarmercoord.y = 1100;
     	    			 angryfarmertimer = 10;
     	    		 }
     	    		 break;
     	    	 case 1:
     	    		 // While the speech box shows, game logic is paused and the farmer image
     	    		 // alternates every 11 ticks: the counter goes from 10 down to −1, then
     	    		 // resets.
     	    		 if(Speechbox) {
     	    			 angryfarmertimer--;
     	    			 if(angryfarmertimer < 0) {
     	    				angryfarmertimer = 10;
     	    				angryfarmertype = !angryfarmertype;
     	    			 }
     	    		 } else {
	    	    		 // Each card moves its size by 12 per tick, so half a flip takes 5 ticks.
	    	    		 // Opening shrinks the back to 0, swaps to the face and grows it to 60,
	    	    		 // then sets card_fill. Closing shrinks the face to 0, and a card_die card
	    	    		 // is removed there, while other cards grow back as a back.
	    	    		 if(GAMEOVER == false) {
	    	    			 boolean cardsLeft = false;
	    		    		 for(int i=0; i < 20; i++) {
	    		    			 if(card_to[i]) {
	    		    				 if(card_now[i]) {
	    		    					 card_lives[i] += 12;
	    		    					 if(card_lives[i] > 60) {
	    		    						 card_lives[i] = 60;
	    		    						 card_fill[i] = true;
	    		    					 }
	    		    				 } else {
	    		    					 card_lives[i] -= 12;
	    		    					 if(card_lives[i] <= 0) {
	    		    						 card_lives[i] = 0;
	    		    						 card_now[i] = true;
	    		    					 }
	    		    				 }
	    		    			 } else {
	    		    				 if(card_now[i]) {
	    		    					 card_lives[i] -= 12;
	    		    					 if(card_lives[i] <= 0) {
	    		    						 card_lives[i] = 0;
	    		    						 card_now[i] = false;
	    		    						 if(card_die[i])
	    		    							 card_state[i] = -1;
	    		    					 }
	    		    				 } else {
	    		    					 card_lives[i] += 12;
	    		    					 if(card_lives[i] > 60) {
	    		    						 card_lives[i] = 60;
	    		    					 }
	    		    				 }
	    		    			 }
	    		    			 if(card_state[i] != -1)
	    		    				 cardsLeft = true;
	    		    		 }
	    		    		 // With every card removed, pending battery points are flushed and the
	    		    		 // total is saved. For TIME 45.3, TURNS 14 and SCORE 310, the total is
	    		    		 // (int)(74.7+36+310)=420. The farmer is then set to rise from 0 at 10
	    		    		 // per tick.
	    		    		 if(cardsLeft == false) {
	    		    			 GAMEOVER = true;
	    		    			 SCORE += BATTERY;
	    		    			 BATTERY = 0;
	    		    			 SaveBestScore((int)((120-TIME < 0 ? 0 : 120-TIME) +(50-TURNS < 0 ? 0 : 50-TURNS) + SCORE));
	    		    			 
	    		    			 angryfarmerlength = 0;
	    			    	     angryfarmerlengthmax = 400;
	    			    	     angryfarmerspeed = 10;
	    			    	     angryfarmerspin = 0;
	    			    	     angryfarmerspinmax = 0.1f;
	    			    	     angryfarmerspinspeed = 0.005f;
	    			    	     angryfarmercoord.x = 240;
	    			    	     angryfarmercoord.y = 1100;
	    		    		 }
	    		    		 // Only the front pair is checked, and only once both its cards are
	    		    		 // fully open, so pairs resolve in the order they were picked.
	    		    		 if(TOP > 0) {
	    		    			 if(card_fill[FROM[0]] && card_fill[TO[0]]) {
	    	    					 if(card_state[FROM[0]] == card_state[TO[0]]) {
	    	    						 // An x2 card in a matching pair doubles the score earned
	    	    						 // so far, before this pair's own points are added.
	    	    						 if(FROM[0] == bonusx2 || TO[0] == bonusx2) {
	    	    							 bonusx2 = -1;
	    	    							 SCORE *= 2;
	    	    						 }
	    	    						 card_die[FROM[0]] = true;
	    		    					 card_die[TO[0]] = true;
	    		    					 
	    		    					 if(card_lucky[FROM[0]] && card_lucky[TO[0]]) {
	    		    						 SCORE += 30;
	    		    						 PUTBANNER(3);
	    		    					 }
	    		    					 // Streak points go to BATTERY: 10, 20, 30, then 40 for
	    		    					 // each further match. Streak 2, 3 and 4 map to banner 0,
	    		    					 // 1 and 2 (double, triple and multi kill).
	    		    					 if(MULTIKILL < 4)
	    		    						 MULTIKILL++;
	    		    					 BATTERY += MULTIKILL*10;
	    		    					 if(MULTIKILL > 1)
	    		    						 PUTBANNER(MULTIKILL - 2);
	    		    					 if(SOUNDON) {
	    		    						 PlaySound(2);
	    		    					 }
	    		    					 Failure = false;
	    	    					 } else {
	    	    						 // A mismatch loses the bonus, breaks the streak and makes
	    	    						 // both cards unlucky for later lucky bonuses.
	    	    						 if(FROM[0] == bonusx2 || TO[0] == bonusx2) {
	    	    							 bonusx2 = -1;
	    	    						 }
	    	    						 MULTIKILL = 0;
	    	    						 card_lucky[FROM[0]] = false;
	    	    						 card_lucky[TO[0]] = false;
	    	    						 Failure = true;
	    	    					 }
	    	    					 // Clearing card_to sends both cards closing. Matched cards
	    	    					 // vanish at the end of the close because card_die is set.
	    	    					 card_fill[FROM[0]] = false;
	    	    					 card_fill[TO[0]] = false;
	    	    					 card_to[FROM[0]] = false;
	    	    					 card_to[TO[0]] = false;
	    	    					 SHIFT();
	    		    			 }
	    		    		 }
	    		    		 // A bonus roll happens once per rest period, when the last pair
	    		    		 // matched and no bonus is showing. m is the number of removed cards,
	    		    		 // and the chance is 1 in m*3/4/4+2 with integer division: m=2 gives 1
	    		    		 // in 2, m=8 gives 1 in 3, m=18 gives 1 in 5. The while loop ends
	    		    		 // because !GAMEOVER means a card remains.
	    		    		 if(AllClose() && !GAMEOVER && SCORE != 0) {
	    		    			 if(!bonusx2ed && bonusx2 == -1 && !Failure) {
	    		    				 bonusx2ed = true;
	    		    				 int m = 0;
	    		    				 for(int i=0; i < 20; i++) {
	    		    					 if(card_state[i] == -1)
	    		    						 m++;
	    		    				 }
	    		    				 //Бонус
	    		    				 Random r = new Random();
	    		    				 if(r.nextInt(m*3/4/4+2) == 0) {
	    		    					 int num = r.nextInt(20);
	    		    					 while(card_state[num] == -1)
	    		    						 num = r.nextInt(20);
	    		    					 bonusx2 = num;
	    		    				 }
	    		    			 }
	    		    		 } else {
	    		    			 // Any movement on the board re-arms the roll for the next rest
	    		    			 // period.
	    		    			 bonusx2ed = false;
	    		    		 }
	    		    		 TIME+=0.012;
	    	    		 }
	    		    	 // Drains the streak points into SCORE at one per tick, so the shown score
	    		    	 // counts up.
	    		    	 if(BATTERY > 0) {
	    		    		 BATTERY--;
	    		    		 SCORE++;
	    		    	 }
     	    		 }
     	    		 // Advances the farmer by speed, clamped at lengthmax. A negative length hides
     	    		 // him: at speed −10 from 400 that takes 41 ticks. Spin swings by reversing
     	    		 // its speed whenever |spin| passes spinmax.
     	    		 if(angryfarmercoord.x != 100500) {
     	    			 angryfarmerlength+=angryfarmerspeed;
     	    			 if(angryfarmerlength > angryfarmerlengthmax)
     	    				 angryfarmerlength = angryfarmerlengthmax;
     	    			 else if(angryfarmerlength < 0) {
     	    				 angryfarmercoord.x = 100500;
     	    			 }
     	    			 
     	    			angryfarmerspin+=angryfarmerspinspeed;
     	    			if((angryfarmerspin < 0 ? -angryfarmerspin : angryfarmerspin) > angryfarmerspinmax)
     	    				angryfarmerspinspeed *= -1;
     	    		 }
    	    		 break;
    	    	 }
     	     }
     	  
     	     // Restarting on finish turns the 2 s countdown into an endless 10 ms tick.
     	     public void onFinish() {
     	      start();
     	     }
     	};
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The tick runs only while the activity is resumed, so game time and animations freeze in
		// the background.
		TICKER.start();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		TICKER.cancel();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(SoundPlayer != null) {
			SoundPlayer.release();
			SoundPlayer = null;
		}
	}
	
	/**
	 * Back on the menu closes the activity. Elsewhere it returns to the menu and hides the farmer
	 * and speech box, and the next Play calls INIT.
	 */
	@Override 
    public boolean onKeyDown(int pKeyCode, KeyEvent pEvent) { 
        boolean result = true; 
        if (pKeyCode == KeyEvent.KEYCODE_BACK && pEvent.getAction() == KeyEvent.ACTION_DOWN) {
        	if(TAB==0)
        		finish();
        	else {
        		TAB = 0;
        		BACKED = true;
        		angryfarmercoord.x = 100500;
        		Speechbox = false;
        	}
        } else { 
            result = super.onKeyDown(pKeyCode, pEvent); 
        } 
        return result; 
    } 
    
	public class GraphicsView extends View { 
		@Override 
		public boolean onTouchEvent (MotionEvent event) { 
			// Only ACTION_DOWN is handled; every event is consumed and triggers a redraw.
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				switch(TAB) {
				case 0:
					// Three 120-unit bands starting at y=180 map to 1 (play), 2 (sound) and 3
					// (about). For y=350, (350−180)/120+1=2.
					if(toInsideX((int)event.getX()) >= 0 && toInsideX((int)event.getX()) < 480) {
						if(180 <= toInsideY((int)event.getY()) && 540 > toInsideY((int)event.getY())) {
							TAB = (toInsideY((int)event.getY()) - 180) / 120 + 1;
							// The sound band toggles and saves the switch, then drops back to the
							// menu. The click plays only if sound is now on.
							if(TAB == 2) {
								TAB = 0;
								SOUNDON = !SOUNDON;
								SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
								SharedPreferences.Editor editor = prefs.edit();
								editor.putBoolean("Sound", SOUNDON);
								editor.commit();
							}
							if(SOUNDON) {
								PlaySound(0);
							}
							if(TAB == 1) {
								INIT();
								Speechbox = true;
								angryfarmerlength = 400;
     	     		    			angryfarmerlengthmax = 400;
     	     		    			angryfarmerspeed = 0;
     	     		    			angryfarmerspin = 0;
     	     		    			angryfarmerspinmax = 0.1f;
     	     		    			angryfarmerspinspeed = 0.005f;
     	     		    			angryfarmercoord.x = 240;
     	     		    			angryfarmercoord.y = 1100;
     	     		    			angryfarmertimer = 10;
							}
						}
					}
					break;
				case 1:
					// The first tap of a round dismisses the speech box and sends the farmer down
					// at 10 per tick.
					if(Speechbox) {
						Speechbox = false;
						angryfarmerspeed = -10;
						angryfarmertype = false;
						
						CLICKED = true;
					} else {
						if(GAMEOVER) {
							// After game over, the first tap jumps the score table to its last
							// line. A tap once all lines show starts a new board directly, without
							// the speech box.
							if(TIMER < 125) {
								TIMER = 125;
							} else {
								INIT();
								angryfarmercoord.x = 100500;
								Speechbox = false;
								break;
							}
						} else {
							// The board covers virtual 480×600 in 120-unit cells, and num = column
							// + row*4. For (250, 370), column 2 and row 3 give 14.
							if(toInsideX((int)event.getX()) >= 0 && toInsideX((int)event.getX()) < 480 && toInsideY((int)event.getY()) >= 0 && 600 > toInsideY((int)event.getY())) {
								int num =toInsideX((int)event.getX()) / 120 + toInsideY((int)event.getY()) / 120 * 4;
								// The first pick must be a live card that is neither queued nor
								// dying. Picking any card other than the x2 card forfeits the
								// bonus.
								if(card_last == -1) {
									if(card_state[num] != -1 && IsIn(num) == false && !card_die[num]) {
										card_last = num;
										card_to[card_last] = true;
										if(SOUNDON) PlaySound(1);
										if(num != bonusx2)
											bonusx2 = -1;
									}
								} else {
									// The second pick must differ from the first. It completes a
									// pair that joins the queue for the tick to resolve.
									if(card_last != num && card_state[num] != -1 && IsIn(num) == false && !card_die[num]) {
										PUSH(card_last, num);
										card_last = -1;
										card_to[num] = true;
										if(SOUNDON) PlaySound(1);
									}
								}
							}
						}
					}
					break;
				}
				break;
			}
			invalidate();
			return true;
		}
		
		public GraphicsView(Context context) { 
			super(context); 
		}
		
		@Override 
		protected void onDraw(Canvas canvas) { 
			// Scales the background into a 1024:768 rectangle that covers the screen. On screens
			// narrower than 4:3 it fits the height from the left edge, and on wider screens it
			// fits the width anchored to the bottom edge.
			if(1024f / 768f > (float)WIDTH / HEIGHT)
				canvas.drawBitmap(background, null, new RectF(0, 0, 1024 * (HEIGHT / 768f), HEIGHT), null);
			else
				canvas.drawBitmap(background, null, new RectF(0, HEIGHT - 768 * (WIDTH / 1024f), WIDTH, HEIGHT), null);
			int size = 120;
			switch(TAB) {
			case 0:
				//Draw menu
				if(SOUNDON)
					canvas.drawBitmap(menuon, null, new RectF(toScreenX(0), toScreenY(0), toScreenX(480), toScreenY(800)), null);
				else
					canvas.drawBitmap(menuoff, null, new RectF(toScreenX(0), toScreenY(0), toScreenX(480), toScreenY(800)), null);
				break;
			case 1:
				for(int i=0; i < 20; i++) {
					if(card_state[i] != -1) {
						// Each card is a square of side 2*lives centred in its 120-unit cell at
						// (60+col*120, 60+row*120). It fills the cell at 60 and vanishes at 0.
						// Width is used for both sides, so images are drawn square.
						int startfromx = (i%4)*size+60 - card_lives[i];
						int startfromy = (i/4)*size+60 - card_lives[i];
						if(card_now[i] == true) {
							canvas.drawBitmap(card_opened[card_textures[card_state[i]]], null, new RectF(toScreenX(startfromx), toScreenY(startfromy), toScreenX((int)(startfromx + card_opened[card_textures[card_state[i]]].getWidth() * ((float)size / card_opened[card_textures[card_state[i]]].getWidth() / 60 * card_lives[i]))), toScreenY((int)(startfromy + card_opened[card_textures[card_state[i]]].getWidth() * ((float)size / card_opened[card_textures[card_state[i]]].getWidth() / 60 * card_lives[i])))), null);
						} else {
							if(i == bonusx2)
								canvas.drawBitmap(bonusx2img, null, new RectF(toScreenX(startfromx), toScreenY(startfromy), toScreenX((int)(startfromx + bonusx2img.getWidth() * ((float)size / bonusx2img.getWidth() / 60 * card_lives[i]))), toScreenY((int)(startfromy + bonusx2img.getWidth() * ((float)size / bonusx2img.getWidth() / 60 * card_lives[i])))), null);
							else
								canvas.drawBitmap(card_closed, null, new RectF(toScreenX(startfromx), toScreenY(startfromy), toScreenX((int)(startfromx + card_closed.getWidth() * ((float)size / card_closed.getWidth() / 60 * card_lives[i]))), toScreenY((int)(startfromy + card_closed.getWidth() * ((float)size / card_closed.getWidth() / 60 * card_lives[i])))), null);
						}
					}
				}
				//Draw banner
				for(int i=0; i < BANNERtop; i++) {
					// Only the front banner animates, once per drawn frame. It grows by 14 to 112,
					// holds for 14 frames while BANNERsleep counts up to 15, then shrinks by 14,
					// and it is dropped once its size falls below 0.
					if(i == 0) {
						if(BANNERsleep[i] > 0) {
							BANNERsleep[i]++;
							if(BANNERsleep[i] > 14)
								BANNERsleep[i] = 0;
						} else {
							BANNERlives[i] += BANNERspeed[i];
							if(BANNERlives[i] > 100) {
								BANNERsleep[i]++;
								BANNERspeed[i] *= -1;
							}
						}
					}
					if(BANNERlives[i] < 0)
						SHIFTBANNER();
					else
						canvas.drawBitmap(BANNERS[BANNER[i]], null, new RectF(toScreenX((int)(240-BANNERlives[i]*240/100.0f)), toScreenY(300-BANNERlives[i]*60/100), toScreenX((int)(480*(BANNERlives[i]/100.0f)+(240-BANNERlives[i]*240/100.0f))), toScreenY((int)(120*(BANNERlives[i]/100.0f)+(300-BANNERlives[i]*60/100)))), null);
				}
				if(GAMEOVER) {
					//SCORE TABLE
					paint.setStyle(Paint.Style.FILL);
					paint.setColor(Color.rgb(0x7F, 0x00, 0x00));
					paint.setTextSize(50 * getSmod());
					// TIMER counts drawn frames, so a score line appears every 25 frames, each
					// with a sound. The delay depends on frame rate, not on the game tick.
					if(TIMER >= 25) {
						canvas.drawText("Score: "+Integer.toString(SCORE), toScreenX(0), toScreenY(50), paint);
						if(TIMER >= 50) {
							canvas.drawText("Bonus for time: "+Integer.toString((int)(120-TIME < 0 ? 0 : 120-TIME)), toScreenX(0), toScreenY(100), paint);
							if(TIMER >= 75) {
								canvas.drawText("Bonus for turns: "+Integer.toString(50-TURNS < 0 ? 0 : 50-TURNS), toScreenX(0), toScreenY(150), paint);
								if(TIMER >= 100) {
									// Same total formula as the one saved by SaveBestScore on game over.
									canvas.drawText("Total score: "+Integer.toString((int)(120-TIME < 0 ? 0 : 120-TIME)+(50-TURNS < 0 ? 0 : 50-TURNS) + SCORE), toScreenX(0), toScreenY(200), paint);
									if(TIMER >= 125) {
										canvas.drawText("Best score: "+Integer.toString(BESTSCORE), toScreenX(0), toScreenY(280), paint);
									}
								}
							}
						}
					}
					// TIMER only passes each threshold once per game over. Jumping straight to 125
					// still plays the last sound.
					switch(TIMER) {
					case 25: case 50: case 75: case 100: case 125:
						if(SOUNDON)
							PlaySound(3);
						break;
					}
					TIMER++;
				} else {
					paint.setStyle(Paint.Style.FILL);
					paint.setColor(Color.rgb(0x7F, 0x00, 0x00));
					paint.setTextSize(70 * getSmod());
					// During play the running score sits near the bottom of the virtual canvas,
					// below the 600-unit board.
					canvas.drawText("Score: "+Integer.toString(SCORE), toScreenX(0), toScreenY(784), paint);
				}
				break;
			case 3:
				canvas.drawBitmap(aboutimg, null, new RectF(toScreenX(0), toScreenY(0), toScreenX(480), toScreenY(800)), null);
				break;
			}
			if(Speechbox)
				canvas.drawBitmap(speechbox, null, new RectF(toScreenX(0), toScreenY(0), toScreenX(480), toScreenY(800)), null);
			// Draws the farmer 480×600 virtual units in size, centred at (x, y−length), and
			// rotated by spin converted from radians to degrees with 3.14. Fully risen from y=1100
			// with length 400, his centre sits at virtual y=700.
			if (angryfarmercoord.x != 100500) {
				if(angryfarmertype) {
	 	    			 canvas.translate(toScreenX(angryfarmercoord.x), toScreenY(angryfarmercoord.y - angryfarmerlength));
	 	    			 canvas.rotate(angryfarmerspin / 3.14f * 180f);
	 	    			 canvas.drawBitmap(angryfarmer2, null, new RectF(-240 * getSmod(), -300 * getSmod(), 240 * getSmod(), 300 * getSmod()), null);
	 	    			 canvas.rotate(-angryfarmerspin / 3.14f * 180f);
		    			 canvas.translate(toScreenX(-angryfarmercoord.x), toScreenY(-angryfarmercoord.y + angryfarmerlength));
	 	    		 } else {
	 	    			 canvas.translate(toScreenX(angryfarmercoord.x), toScreenY(angryfarmercoord.y - angryfarmerlength));
	 	    			 canvas.rotate(angryfarmerspin / 3.14f * 180f);
	 	    			 canvas.drawBitmap(angryfarmer, null, new RectF(-240 * getSmod(), -300 * getSmod(), 240 * getSmod(), 300 * getSmod()), null);
	 	    			 canvas.rotate(-angryfarmerspin / 3.14f * 180f);
		    			 canvas.translate(toScreenX(-angryfarmercoord.x), toScreenY(-angryfarmercoord.y + angryfarmerlength));
	 	    		 }
	    		 }
			// Requesting another frame at the end of every draw keeps the view redrawing
			// continuously, which drives the banner and score-table timing.
			invalidate(); 
		}
	}
}
