/*
 * Runs a pass-the-parcel round: at creation it gathers .mp3 files from external storage, and each
 * tap of the start button picks a song, plays it and loops a parcel-and-arrow animation until a
 * random delay stops the music. Songs come from the storage list when Settings allow it and more
 * than one file was found; otherwise one of three bundled songs plays. The animate flag is the
 * shared state: it is set while a round runs, lets onAnimationEnd restart each lap, and keeps the
 * settings page closed. The settings page reads two spinners and a checkbox and writes them to the
 * static Settings only when max is not below min.
 */
package melnotia.PassTheParcel;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class PassTheParcelActivity extends Activity implements
		Animation.AnimationListener {

	private ImageView _startButton;
	/**
	 * Filled once by ListFiles during onCreate and read by ChooseSong on every round.
	 */
	private List<File> _fileList = new ArrayList<File>();
	final Context _context = this;

	/**
	 * True between StartScreenAnimation and StopScreenAnimation; onAnimationEnd and the options
	 * menu both check it.
	 */
	private boolean animate = false;
	// short songs picked in this round, counted by PlayRandom
	private int _tries = 0;

	AnimationSet parcelAnimation = new AnimationSet(true);
	AnimationSet arrowAnimation = new AnimationSet(true);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		File f = Environment.getExternalStorageDirectory();
		ListFiles(f);

		// Both sets are built once here and reused by every call to RunAnimations.
		SetupAnimations();
		ShowMainScreen();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.layout.menu, menu);
		return true;
	}

	private void ShowMainScreen() {
		setContentView(R.layout.main);
		
		_startButton = (ImageView)findViewById(R.id.startButton);
		_startButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Reset on each tap so a new round gets its own ten picks.
				_tries = 0;
				ChooseSong();

			}
		});
	}

	private void StartScreenAnimation()
	{
		_startButton.setEnabled(false);
		_startButton.setBackgroundColor(0xFF999999);
		animate = true;
		
		RunAnimations();
	}
	
	/**
	 * Ends a round, either from the delayed stop in PlayRandom or from its catch; clearing animate
	 * keeps onAnimationEnd from starting another lap.
	 */
	public void StopScreenAnimation()
	{
		_startButton.setEnabled(true);
		_startButton.setBackgroundColor(Color.WHITE);
		animate = false;
		ShowMainScreen();
	}
	
	private void SetupAnimations() {
		parcelAnimation.reset();
		// creating the parcel animations
		Animation ani1 = new TranslateAnimation(0, -75, 0, 0);
		ani1.setDuration(750);
		ani1.setStartOffset(0);
		ani1.setFillAfter(true);
		parcelAnimation.addAnimation(ani1);

		Animation ani2 = new TranslateAnimation(0, 0, 0, 150);
		ani2.setDuration(1500);
		ani2.setStartOffset(500);
		ani2.setFillAfter(true);
		parcelAnimation.addAnimation(ani2);

		Animation ani3 = new TranslateAnimation(0, 150, 0, 0);
		ani3.setDuration(1000);
		ani3.setStartOffset(2000);
		ani3.setFillAfter(true);
		parcelAnimation.addAnimation(ani3);

		Animation ani4 = new TranslateAnimation(0, 0, 0, -150);
		ani4.setDuration(1500);
		ani4.setStartOffset(3000);
		ani4.setFillAfter(true);
		parcelAnimation.addAnimation(ani4);

		Animation ani5 = new TranslateAnimation(0, -75, 0, 0);
		ani5.setDuration(750);
		ani5.setStartOffset(4500);
		ani5.setFillAfter(true);
		// Only the last move carries the listener, so onAnimationEnd fires once per lap.
		ani5.setAnimationListener(this);
		parcelAnimation.addAnimation(ani5);

		// creating the arrow animation
		arrowAnimation.reset();
		// Turns from 359 to 0 degrees around the point (16, 16) over 5200 ms, close to the
		// parcel's lap length.
		Animation ani = new RotateAnimation(359, 0, 16, 16);
		ani.setDuration(5200);
		arrowAnimation.addAnimation(ani);
	}

	private void RunAnimations() {
		// Each lap reloads the passing layout, so both animations start again on fresh views.
		setContentView(R.layout.passing);

		ImageView iv = (ImageView) findViewById(R.id.parcel);
		iv.startAnimation(parcelAnimation);

		ImageView iv2 = (ImageView) findViewById(R.id.arrow);
		iv2.startAnimation(arrowAnimation);
	}

	/**
	 * Walks directories depth first; exceptions from a subdirectory are swallowed so the scan goes
	 * on with the next entry.
	 */
	private void ListFiles(File f) {
		File[] files = f.listFiles();
		// unreadable or missing directory
		if (files == null)
			return;

		for (File file : files) {
			if (file.isDirectory()) {
				try {
					ListFiles(file);
				} catch (Exception e) {
				}
			} else {// only get mp3
				// Matches ".mp3" anywhere in the name, not only at the end.
				if (file.getName().contains(".mp3"))
					_fileList.add(file);
			}
		}
	}

	private void ChooseSong() {

		int aSize = _fileList.size();
		
		StartScreenAnimation();
		// With 5 files, RandomInRange(0, 5) gives 1..5 and ran - 1 gives index 0..4; a list of
		// just one file falls through to the bundled songs.
		if (aSize > 1 && Settings.GetSD()) {
			int ran = RandomInRange(0, aSize);
			File file = _fileList.get(ran - 1);
			Uri path = Uri.fromFile(file);
			MediaPlayer mp = MediaPlayer.create(this, path);
			PlayRandom(mp);
		}
		else{
			// RandomInRange(0, 3) yields 1, 2 or 3.
			int ran = RandomInRange(0, 3);
			MediaPlayer mp;
			switch(ran){
				case 1: mp = MediaPlayer.create(this, R.raw.song1);break;
				case 2: mp = MediaPlayer.create(this, R.raw.song2);break;
				case 3: mp = MediaPlayer.create(this, R.raw.song3);break;
				default: mp = MediaPlayer.create(this, R.raw.song3);
			}
			PlayRandom(mp);
		}
			
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.Settings:
			// a round in play would replace the settings page
			if (!animate)
				ShowSettings();
			break;
		}
		return true;
	}

	private void ShowSettings() {
		setContentView(R.layout.settings_page);

		// One adapter filled from duration_array is shared by both spinners.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this, R.array.duration_array,
				android.R.layout.simple_spinner_item);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		Spinner minSpinner = (Spinner) findViewById(R.id.MinDur);
		minSpinner.setAdapter(adapter);		
		minSpinner.setOnItemSelectedListener(new MyOnItemSelectedListener());
		
		Spinner maxSpinner = (Spinner) findViewById(R.id.MaxDur);
		maxSpinner.setAdapter(adapter);		
		maxSpinner.setOnItemSelectedListener(new MyOnItemSelectedListener());

		CheckBox sd = (CheckBox)findViewById(R.id.SDCheck);
		// The checkbox shows the current storage setting.
		sd.setChecked(Settings.GetSD());
		
		findViewById(R.id.Cancel).setOnClickListener(
				new View.OnClickListener() {

					public void onClick(View v) {
						ShowMainScreen();
					}
				});
		
		findViewById(R.id.Save).setOnClickListener(
				new View.OnClickListener() {

					public void onClick(View v) {
						SaveSettings();
					}
				});

	}
	
	private void SaveSettings(){
		int minVal = 0;
		int maxVal = 0;
		
		Spinner minSpinner = (Spinner) findViewById(R.id.MinDur);
		// Entries are parsed as whole seconds; a non-numeric entry would make parseInt throw.
		minVal = Integer.parseInt(minSpinner.getSelectedItem().toString());
		
		Spinner maxSpinner = (Spinner) findViewById(R.id.MaxDur);
		maxVal = Integer.parseInt(maxSpinner.getSelectedItem().toString());
		
		CheckBox sd = (CheckBox)findViewById(R.id.SDCheck);
		boolean useSD = sd.isChecked();
		
		// Equal values are accepted: with min and max both 15, RandomInRange(15000, 15000) returns
		// 15000, a fixed delay.
		if(maxVal >= minVal){
			Settings.SetMaxSeconds(maxVal);
			Settings.SetMinSeconds(minVal);
			Settings.SetSD(useSD);
			ShowMainScreen();
		}
		else{
			// Nothing is saved, the checkbox included, and the settings page stays open.
			Toast.makeText(_context, "Min cannot be larger than Max", Toast.LENGTH_LONG).show();
		}
	}

	private void PlayRandom(MediaPlayer mp) {
		try {
			mp.start();

			int length = mp.getDuration();
			// Because of the short-circuit, _tries only grows for short songs; on the tenth short
			// pick ++_tries reaches 10, the test fails and that song plays.
			if(length < Settings.GetMinDuration() && ++_tries < 10)
			{
				// song too short, drop it and pick another; after ten picks the last one plays
				mp.stop();
				mp.release();
				// ChooseSong calls StartScreenAnimation again, so the lap restarts with the new
				// song.
				ChooseSong();
			}
			else{
				// The delay is in ms and capped by the song length, but never below the min. With the
				// default 10 s to 20 s and a 15 s song, the delay falls in (10000, 15000].
				int maxDur = Math.min(length, Settings.GetMaxDuration());
				int delay = RandomInRange(Settings.GetMinDuration(), maxDur);
				final MediaPlayer fmp = mp;
				// Created on the UI thread, so the delayed stop runs there too, where views may be
				// changed.
				Handler handler = new Handler(); 
			    handler.postDelayed(new Runnable() { 
			         public void run() { 
			        	 fmp.stop();
						 fmp.release();
						 StopScreenAnimation();
			         } 
			    }, delay); 
				
			}

		} catch (Exception e) {
			// Any failure, including a null player from MediaPlayer.create, ends the round.
			e.printStackTrace();
			StopScreenAnimation();
		}
	}
	
	public void onAnimationEnd(Animation animation) {
		// Repeats the lap only while a round is active.
		if (animate)
			RunAnimations();
	}

	public void onAnimationRepeat(Animation animation) {
	}

	public void onAnimationStart(Animation animation) {
	}

	// returns a value in (lowest, highest]
	private int RandomInRange(int lowest, int highest) {
		if (highest <= lowest)
			return lowest;
		Random rand = new Random();
		// nextInt(highest - lowest) gives 0..highest - lowest - 1, and adding lowest + 1 shifts it
		// up; for (10000, 15000) the result is 10001..15000.
		return rand.nextInt(highest - lowest) + lowest + 1;
	}

	/**
	 * Both callbacks are empty; the spinner values are read only when Save is pressed.
	 */
	public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

		public void onItemSelected(AdapterView<?> parent, View view, int pos,long id) {
		}

		public void onNothingSelected(AdapterView parent) {
		}
	}
}
