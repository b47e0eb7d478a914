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

	private static final int[] IMAGES = {R.id.img_0_0, R.id.img_0_1, R.id.img_1_0, R.id.img_1_1};
	private static final int[] OVERLAYS = {R.id.incorrect_0_0, R.id.incorrect_0_1, R.id.incorrect_1_0, R.id.incorrect_1_1};

	private static Translation shown(PicIt picit, int image) {
		return (Translation) picit.findViewById(image).getTag();
	}

	/** The index of the picture of the cue (right is true) or of another word (right is false). */
	private int picture(PicIt picit, boolean right) throws Exception {
		String cue = lastSound();
		for (int i = 0; i < IMAGES.length; i++) {
			if (shown(picit, IMAGES[i]).english.equals(cue) == right) {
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
		assertEquals(4, words.size());

		Translation cue = shown(picit, IMAGES[picture(picit, true)]);
		assertEquals(cue.pinYin, text(picit, R.id.txtTop));
		int sounds = soundCount();
		picit.findViewById(R.id.txtTop).performClick();
		assertEquals(sounds + 1, soundCount());
		assertEquals(cue.english, lastSound());
	}

	@Test
	public void wrongPictureShowsItsOverlayAndTheRightOneDealsAfterTheBlink() throws Exception {
		PicIt picit = start(PicIt.class);
		String cue = lastSound();
		int wrong = picture(picit, false);
		int right = picture(picit, true);
		int sounds = soundCount();

		picit.findViewById(IMAGES[wrong]).performClick();
		for (int i = 0; i < IMAGES.length; i++) {
			assertEquals(i == wrong, visible(picit, OVERLAYS[i]));
		}
		assertNotNull(picit.findViewById(IMAGES[right]).getAnimation());
		assertEquals(sounds + 1, soundCount());
		assertEquals(cue, lastSound());

		// While the right picture blinks, a click on it is ignored.
		picit.findViewById(IMAGES[right]).performClick();
		assertTrue(visible(picit, OVERLAYS[wrong]));

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		picit.findViewById(IMAGES[right]).performClick();
		assertFalse(visible(picit, OVERLAYS[wrong]));
		assertTrue(tracked().contains("/picit/correct/" + cue));
		assertEquals(sounds + 2, soundCount());
	}

	@Test
	public void longPressTitlesADialogWithThePicturesEnglishWord() {
		PicIt picit = start(PicIt.class);
		picit.findViewById(IMAGES[2]).performLongClick();
		assertEquals(shown(picit, IMAGES[2]).english, shadowOf(latestDialog()).getTitle().toString());
	}

	@Test
	public void settingsRefuseARoundWithNoCueAndSaveAValidOne() throws Exception {
		PicIt picit = start(PicIt.class);
		Translation cue = word(picit, lastSound());

		// Mute and hide pinyin, with no characters: nothing would be left to go by.
		AlertDialog oops = choose(picit, R.id.settings, 0, 1);
		assertEquals("Oops", shadowOf(oops).getTitle().toString());
		assertEquals(cue.pinYin, text(picit, R.id.txtTop));

		// Reverted: showing characters now keeps the pinyin and the sound.
		int sounds = soundCount();
		choose(picit, R.id.settings, 2);
		assertEquals(cue.pinYin + " " + cue.chinese, text(picit, R.id.txtTop));
		assertEquals(sounds + 1, soundCount());

		PicIt again = start(PicIt.class);
		Translation next = word(again, lastSound());
		assertEquals(next.pinYin + " " + next.chinese, text(again, R.id.txtTop));
	}
}
