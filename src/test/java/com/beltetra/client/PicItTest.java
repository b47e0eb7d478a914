/*
 * Tests PicIt's round. Four grid pictures come from the selected words, and the cue's pinyin sits
 * on top while its sound plays. Wrong picks show overlays, and the right one blinks and then deals
 * a new round. The tests also cover the long-press title and settings that refuse a cue that
 * cannot be seen or heard. The cue is found through the last played sound and the Translation that
 * each picture holds as its tag.
 */
package com.beltetra.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Test;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

public class PicItTest extends AppTestBase {

	/**
	 * IMAGES and OVERLAYS are parallel: index i is the same grid cell in both.
	 */
	private static final int[] IMAGES = {R.id.img_0_0, R.id.img_0_1, R.id.img_1_0, R.id.img_1_1};
	private static final int[] OVERLAYS = {R.id.incorrect_0_0, R.id.incorrect_0_1, R.id.incorrect_1_0, R.id.incorrect_1_1};

	private static Translation shown(PicIt picit, int image) {
		return (Translation) picit.findViewById(image).getTag();
	}

	/** The index of the cue's picture. */
	private int cuePicture(PicIt picit) throws Exception {
		String cue = lastSound();
		for (int i = 0; i < IMAGES.length; i++) {
			if (shown(picit, IMAGES[i]).english.equals(cue)) {
				return i;
			}
		}
		throw new AssertionError();
	}

	@Test
	public void roundShowsFourDifferentPicturesWithTheCueOnTopAndItsSound() throws Exception {
		PicIt picit = start(PicIt.class);
		Set<Translation> words = new HashSet<Translation>();
		for (int image : IMAGES) {
			Translation word = shown(picit, image);
			assertTrue(picit.selectedTranslations.contains(word));
			assertEquals(word.getImageResource(),
					shadowOf(((ImageView) picit.findViewById(image)).getDrawable()).getCreatedFromResId());
			words.add(word);
		}
		// Four distinct words fill the grid, with no picture repeated.
		assertEquals(4, words.size());

		Translation cue = shown(picit, IMAGES[cuePicture(picit)]);
		assertEquals(cue.pinYin, text(picit, R.id.txtTop));
		int sounds = soundCount();
		// Tapping the cue text plays it again, adding one sound.
		picit.findViewById(R.id.txtTop).performClick();
		assertEquals(sounds + 1, soundCount());
		assertEquals(cue.english, lastSound());
	}

	@Test
	public void wrongPicturesShowTheirOverlaysAndTheRightOneDealsAfterTheBlink() throws Exception {
		PicIt picit = start(PicIt.class);
		String cue = lastSound();
		int right = cuePicture(picit);
		int sounds = soundCount();

		// Each wrong pick plays the cue again, so three wrong picks add three sounds.
		for (int i = 0; i < IMAGES.length; i++) {
			if (i != right) {
				picit.findViewById(IMAGES[i]).performClick();
			}
		}
		for (int i = 0; i < IMAGES.length; i++) {
			assertEquals(i != right, visible(picit, OVERLAYS[i]));
		}
		// Once every wrong picture is picked, the right one carries an animation.
		assertNotNull(picit.findViewById(IMAGES[right]).getAnimation());
		assertEquals(sounds + 3, soundCount());
		assertEquals(cue, lastSound());

		// While the right picture blinks, a click on it is ignored.
		picit.findViewById(IMAGES[right]).performClick();
		assertEquals(sounds + 3, soundCount());

		// Two seconds of looper time run the delayed work, which ends the blink.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// Picking the right picture now clears the overlays, tracks the correct answer and plays
		// one more sound.
		picit.findViewById(IMAGES[right]).performClick();
		for (int overlay : OVERLAYS) {
			assertFalse(visible(picit, overlay));
		}
		assertTrue(tracked().contains("/picit/correct/" + cue));
		assertEquals(sounds + 4, soundCount());
	}

	@Test
	public void longPressTitlesADialogWithThePicturesEnglishWord() {
		PicIt picit = start(PicIt.class);
		// The long press is on the third picture, index 2.
		picit.findViewById(IMAGES[2]).performLongClick();
		assertEquals(shown(picit, IMAGES[2]).english, shadowOf(latestDialog()).getTitle().toString());
	}

	@Test
	public void settingsRefuseARoundWithNoCueAndSaveAValidOne() throws Exception {
		PicIt picit = start(PicIt.class);
		Translation cue = word(picit, lastSound());

		// Left with back instead of Ok: the toggled item is dropped.
		picit.findViewById(R.id.settings).performClick();
		AlertDialog dismissed = latestDialog();
		shadowOf(dismissed).clickOnItem(2);
		dismissed.onBackPressed();
		// Ok with nothing toggled keeps the settings, which shows that the backed-out toggle was
		// not saved.
		choose(picit, R.id.settings);
		assertEquals(cue.pinYin, text(picit, R.id.txtTop));

		// Mute and hide pinyin, with no characters: nothing would be left to go by.
		AlertDialog oops = choose(picit, R.id.settings, 0, 1);
		assertEquals("Oops", shadowOf(oops).getTitle().toString());
		assertEquals(cue.pinYin, text(picit, R.id.txtTop));

		// Reverted: showing characters now keeps the pinyin and the sound.
		int sounds = soundCount();
		choose(picit, R.id.settings, 2);
		// With characters on, the top text is the pinyin and then the characters after a space.
		assertEquals(cue.pinYin + " " + cue.chinese, text(picit, R.id.txtTop));
		assertEquals(sounds + 1, soundCount());

		// A fresh PicIt reads the saved settings and shows characters from its first round.
		PicIt again = start(PicIt.class);
		Translation next = word(again, lastSound());
		assertEquals(next.pinYin + " " + next.chinese, text(again, R.id.txtTop));
	}
}
