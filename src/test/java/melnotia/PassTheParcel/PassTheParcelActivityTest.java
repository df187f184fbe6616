/*
 * Robolectric tests drive the launcher activity through the real manifest, storage, menu and main
 * looper, checking song scanning, a full round, the settings page and how songs are chosen. setUp
 * pins Settings to a 10 to 20 second window with storage scanning on, freezes frame time, and
 * hooks every new MediaPlayer so its shadow lands in players in creation order. The media info
 * provider then gives each player a length from lengths. Tests index players by that creation
 * order, so any extra player the activity opens shifts the indexes each test checks.
 */
package melnotia.PassTheParcel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PassTheParcelActivityTest {

	/**
	 * Shared across every launch in one test, so indexes keep counting after a relaunch and the
	 * newest player is at size minus one.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
	// Lengths in ms that the "decoder" gives the songs in the order they are opened; the last repeats.
	private int[] lengths = { 30000 };

	@Before
	public void setUp() {
		// Settings is static and tests change it, so each test resets it to a known 10 to 20
		// second window with scanning on.
		Settings._minSeconds = 10;
		Settings._maxSeconds = 20;
		Settings._useSD = true;
		// Time passes only as a test says, as on a device, though the round's animations loop.
		ShadowChoreographer.setPaused(true);
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(shadow));
		// players.size() already counts the player just made, so with lengths {5000, 30000} the
		// first gets 5000 and the second and every later one get 30000, since min(3, 2) - 1 is 1.
		ShadowMediaPlayer.setMediaInfoProvider(
				source -> new MediaInfo(lengths[Math.min(players.size(), lengths.length) - 1], 0));
	}

	/** Starts the manifest's launcher activity, as Android does. */
	private PassTheParcelActivity launch() {
		// Failing the class-name check means the manifest launches a different activity than the
		// one tested.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("melnotia.PassTheParcel");
		assertEquals(PassTheParcelActivity.class.getName(), launch.getComponent().getClassName());
		// setup() runs the activity through create, start and resume, so its views exist on
		// return.
		return Robolectric.buildActivity(PassTheParcelActivity.class, launch).setup().get();
	}

	/**
	 * The created file is empty; asserting createNewFile makes a second use of the same path fail
	 * the test.
	 */
	private File song(String path) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), path);
		file.getParentFile().mkdirs();
		assertTrue(file.createNewFile());
		return file;
	}

	/**
	 * Moves the main looper clock forward and runs every task due by then.
	 */
	private static void idleSeconds(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	@Test
	public void startScansStorageAndShowsMainScreen() throws Exception {
		File top = song("a.mp3");
		File nested = song("music/party/b.mp3");
		song("C.MP3");
		song("notes.txt");

		PassTheParcelActivity activity = launch();

		assertTrue(activity.findViewById(R.id.startButton).isEnabled());
		assertNotNull(activity.findViewById(R.id.banner));
		// Read by reflection; only lowercase .mp3 files count, nested folders included, so C.MP3
		// and notes.txt are left out and the size is 2.
		List<File> found = ReflectionHelpers.getField(activity, "_fileList");
		assertEquals(2, found.size());
		assertTrue(found.containsAll(Arrays.asList(top, nested)));
	}

	@Test
	public void playRound() {
		PassTheParcelActivity activity = launch();
		View button = activity.findViewById(R.id.startButton);

		button.performClick();

		assertFalse(button.isEnabled());
		// The grey background marks the button as disabled while a round runs.
		assertEquals(0xFF999999, ((ColorDrawable) button.getBackground()).getColor());
		assertNotNull(activity.findViewById(R.id.parcel));
		assertNotNull(activity.findViewById(R.id.arrow));
		assertEquals(1, players.size());
		assertEquals(State.STARTED, players.get(0).getState());

		// The song lasts 30 s, so the round ending by 20 s comes from the 10 to 20 second window
		// and not from the song finishing.
		idleSeconds(10);
		assertNotNull("the round lasts longer than the min", activity.findViewById(R.id.parcel));

		idleSeconds(10);
		assertNull(activity.findViewById(R.id.parcel));
		assertTrue(activity.findViewById(R.id.startButton).isEnabled());
		// END means the player was released, not merely stopped.
		assertEquals(State.END, players.get(0).getState());
	}

	@Test
	public void optionsMenuOpensSettings() {
		PassTheParcelActivity activity = launch();

		Menu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));

		assertEquals(1, menu.size());
		assertEquals("Settings", menu.getItem(0).getTitle());
		activity.onOptionsItemSelected(menu.findItem(R.id.Settings));

		assertNotNull(activity.findViewById(R.id.settingsGrid));
	}

	@Test
	public void settingsPageSavesOnlyValidValues() {
		PassTheParcelActivity activity = launch();
		shadowOf(activity).clickMenuItem(R.id.Settings);
		assertTrue(((CheckBox) activity.findViewById(R.id.SDCheck)).isChecked());

		// min 30 > max 5: refused, nothing stored, the page stays
		((Spinner) activity.findViewById(R.id.MinDur)).setSelection(5);
		((Spinner) activity.findViewById(R.id.MaxDur)).setSelection(0);
		((CheckBox) activity.findViewById(R.id.SDCheck)).setChecked(false);
		// Spinner entries step by 5 seconds, so index 5 is 30 and index 0 is 5; the failed save
		// also leaves the cleared box unsaved.
		activity.findViewById(R.id.Save).performClick();
		assertEquals("Min cannot be larger than Max", ShadowToast.getTextOfLatestToast());
		assertNotNull(activity.findViewById(R.id.settingsGrid));
		assertEquals(10, Settings.GetMinSeconds());
		assertEquals(20, Settings.GetMaxSeconds());
		assertTrue(Settings.GetSD());

		// min 15, max 25
		((Spinner) activity.findViewById(R.id.MinDur)).setSelection(2);
		((Spinner) activity.findViewById(R.id.MaxDur)).setSelection(4);
		activity.findViewById(R.id.Save).performClick();
		// Durations are the saved seconds times 1000, so 15 becomes 15000.
		assertEquals(15000, Settings.GetMinDuration());
		assertEquals(25000, Settings.GetMaxDuration());
		assertFalse(Settings.GetSD());
		assertNotNull(activity.findViewById(R.id.startButton));

		shadowOf(activity).clickMenuItem(R.id.Settings);
		assertFalse(((CheckBox) activity.findViewById(R.id.SDCheck)).isChecked());
		((Spinner) activity.findViewById(R.id.MinDur)).setSelection(0);
		((CheckBox) activity.findViewById(R.id.SDCheck)).setChecked(true);
		// Cancel drops both the new minimum and the ticked box, which the next asserts check.
		activity.findViewById(R.id.Cancel).performClick();
		assertNotNull(activity.findViewById(R.id.startButton));
		assertEquals(15, Settings.GetMinSeconds());
		assertFalse(Settings.GetSD());
	}

	@Test
	public void playMusicEndsRound() {
		PassTheParcelActivity activity = launch();
		activity.findViewById(R.id.startButton).performClick();
		// The test's own player is created second, so players.get(1) is this one and index 0
		// belongs to the round.
		MediaPlayer mp = MediaPlayer.create(activity, R.raw.song1);
		mp.start();

		PlayMusic task = new PlayMusic();
		task.SetUpMedia(mp, activity);
		// run() is called on the test thread, so the round ends with no time passing.
		task.run();

		assertEquals(State.END, players.get(1).getState());
		assertNull(activity.findViewById(R.id.parcel));
		assertTrue(activity.findViewById(R.id.startButton).isEnabled());
	}

	// The rules a round rests on.

	@Test
	public void songShorterThanMinIsDroppedForAnother() {
		// The first song's 5 s is under the 10 s minimum, so it is released and a second song is
		// opened.
		lengths = new int[] { 5000, 30000 };
		PassTheParcelActivity activity = launch();

		activity.findViewById(R.id.startButton).performClick();

		assertEquals(2, players.size());
		assertEquals(State.END, players.get(0).getState());
		assertEquals(State.STARTED, players.get(1).getState());

		// no song is long enough: the picks stop and the last one plays till the min
		lengths = new int[] { 5000 };
		// players keeps counting across launches, so only the last player is checked here.
		activity = launch();
		activity.findViewById(R.id.startButton).performClick();
		assertEquals(State.STARTED, players.get(players.size() - 1).getState());
		idleSeconds(10);
		assertTrue(activity.findViewById(R.id.startButton).isEnabled());
	}

	@Test
	public void foundSongsPlayOnlyWhenMoreThanOneAndSdOn() throws Exception {
		File only = song("only #1.mp3");
		// With only one file found, a bundled raw song plays instead.
		launch().findViewById(R.id.startButton).performClick();
		assertBundled(players.get(0));

		File second = song("second?2.mp3");
		launch().findViewById(R.id.startButton).performClick();
		// the player opens the URI's path, which a # or ? in the name must not cut short
		String played = players.get(1).getSourceUri().getPath();
		// Either found file may be picked, so both are accepted.
		assertTrue(played, played.equals(only.getAbsolutePath()) || played.equals(second.getAbsolutePath()));

		Settings.SetSD(false);
		launch().findViewById(R.id.startButton).performClick();
		assertBundled(players.get(2));

		// files that the player cannot open end the round at once
		Settings.SetSD(true);
		// No source gets media info now, so the player cannot open any file.
		ShadowMediaPlayer.setMediaInfoProvider(source -> null);
		PassTheParcelActivity activity = launch();
		activity.findViewById(R.id.startButton).performClick();
		assertTrue(activity.findViewById(R.id.startButton).isEnabled());
	}

	private static void assertBundled(ShadowMediaPlayer player) {
		// getSourceResId gives the raw resource the player was opened from.
		assertTrue(Arrays.asList(R.raw.song1, R.raw.song2, R.raw.song3).contains(player.getSourceResId()));
	}
}
