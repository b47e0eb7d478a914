package com.beltetra.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Starts the app's activities, answers their dialogs and tells which word's sound was played. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/** What MediaPlayer was handed, each sound named by its offset in the resource table. */
	private final List<DataSource> played = new ArrayList<DataSource>();

	/**
	 * Runs before each test, so the list and the hooks only ever describe sounds played during the
	 * current test.
	 */
	@Before
	public void recordSounds() {
		// Raw resources opened as file descriptors all point into one packaged file, so the start
		// offset is what tells two sounds apart. Each descriptor source is keyed as "offset N".
		DataSource.setFileDescriptorTransform((fd, offset) -> "offset " + offset);
		// Every source a player is given is appended in play order, and a default MediaInfo is
		// returned for it.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			return new ShadowMediaPlayer.MediaInfo();
		});
	}

	/**
	 * setup() takes the activity through create, start and resume and makes it visible, so its
	 * first round has already been dealt on return.
	 */
	protected static <T extends Activity> T start(Class<T> type) {
		return Robolectric.buildActivity(type).setup().get();
	}

	protected int soundCount() {
		return played.size();
	}

	/** The English word of the last sound played, or null when none was. */
	protected String lastSound() throws Exception {
		if (played.isEmpty()) {
			return null;
		}
		Resources res = RuntimeEnvironment.getApplication().getResources();
		for (Field f : R.raw.class.getFields()) {
			if (f.getName().startsWith("beltetra_a_")) {
				try (AssetFileDescriptor afd = res.openRawResourceFd(f.getInt(null))) {
					if (played.get(played.size() - 1).equals(DataSource.toDataSource("offset " + afd.getStartOffset()))) {
						return f.getName().substring("beltetra_a_".length());
					}
				}
			}
		}
		// The last sound came from no beltetra_a_ resource.
		throw new AssertionError("unknown sound " + played.get(played.size() - 1));
	}

	/** The selected word of that English name. */
	protected static Translation word(BelteTraActivityBase activity, String english) {
		for (Translation t : activity.selectedTranslations) {
			if (t.english.equals(english)) {
				return t;
			}
		}
		throw new AssertionError(english + " is not selected");
	}

	protected static List<String> englishWords(BelteTraActivityBase activity) {
		List<String> words = new ArrayList<String>();
		for (Translation t : activity.selectedTranslations) {
			words.add(t.english);
		}
		return words;
	}

	/** The page views that reached the analytics stand-in. */
	protected static List<String> tracked() {
		List<String> pages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EasyTracker")) {
			pages.add(item.msg);
		}
		return pages;
	}

	/**
	 * Dialogs and other follow-up work can be posted rather than run at once, and they only happen
	 * once the main looper is drained.
	 */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static AlertDialog latestDialog() {
		idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Idling after the click lets whatever the Ok handler posts (a new dialog, rebuilt views) take
	 * place before the test looks.
	 */
	protected static void clickOk(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Taps a top bar button, toggles the given items of its dialog and answers Ok. */
	protected static AlertDialog choose(Activity activity, int button, int... items) {
		activity.findViewById(button).performClick();
		AlertDialog dialog = latestDialog();
		for (int item : items) {
			shadowOf(dialog).clickOnItem(item);
		}
		clickOk(dialog);
		return latestDialog();
	}

	/** Hands the speech recognizer's candidates back for the request, as the host does. */
	protected static void answer(Activity activity, ShadowActivity.IntentForResult request, String... candidates) {
		Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
				new ArrayList<String>(Arrays.asList(candidates)));
		// Delivers the result through the shadow, which matches it to the recorded request's
		// intent, so the activity's result handler sees RESULT_OK with the candidates under
		// EXTRA_RESULTS.
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static boolean visible(Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}
}
