/*
 * Tests SayIt, which shows one picture and plays its word. The right arrow deals another word, and
 * tapping the picture shows its pinyin. The microphone starts Mandarin recognition, and the answer
 * is fed back through answer(). Speaking the characters or a homonym counts as correct and deals
 * the next word; a miss shows the overlay for a second and then replays the word. The current word
 * is found from the last played sound.
 */
package com.beltetra.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

public class SayItTest extends AppTestBase {

	/**
	 * Gives the recognizer request that the microphone tap started, or null when the tap started
	 * none.
	 */
	private ShadowActivity.IntentForResult speak(SayIt sayit) {
		sayit.findViewById(R.id.imgMicrophone).performClick();
		return shadowOf(sayit).getNextStartedActivityForResult();
	}

	@Test
	public void roundShowsThePictureAndPlaysTheWordNextGivesAnotherTapShowsPinyin() throws Exception {
		SayIt sayit = start(SayIt.class);
		ImageView image = (ImageView) sayit.findViewById(R.id.img_0_0);
		Translation word = word(sayit, lastSound());
		assertEquals(word.getImageResource(), shadowOf(image.getDrawable()).getCreatedFromResId());
		// Pinyin stays hidden until the picture is tapped.
		assertEquals("", text(sayit, R.id.txtTop));
		assertTrue(visible(sayit, R.id.right_arrow));

		int sounds = soundCount();
		sayit.findViewById(R.id.right_arrow).performClick();
		assertEquals(sounds + 1, soundCount());
		// The start and the right-arrow tap each track one selected page.
		assertEquals(2, tracked().stream().filter(page -> page.startsWith("/sayit/selected/")).count());

		word = word(sayit, lastSound());
		image.performClick();
		assertEquals(word.pinYin, text(sayit, R.id.txtTop));
		assertEquals(sounds + 2, soundCount());
		assertEquals(word.english, lastSound());
	}

	@Test
	public void spokenCharactersDealTheNextWordAndAMissShowsTheOverlayThenReplays() throws Exception {
		SayIt sayit = start(SayIt.class);
		ShadowActivity.IntentForResult request = speak(sayit);
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.intent.getAction());
		assertEquals("cmn-Hans-CN", request.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
		Translation word = word(sayit, lastSound());
		// One of the two candidates matches the word's characters, so the answer counts as correct
		// and the next word is dealt.
		answer(sayit, request, "错", word.chinese);
		assertTrue(tracked().contains("/sayit/correct/" + word.english));
		assertFalse(visible(sayit, R.id.incorrect_0_0));

		word = word(sayit, lastSound());
		answer(sayit, speak(sayit), "错");
		assertTrue(tracked().contains("/sayit/incorrect/" + word.english));
		assertTrue(visible(sayit, R.id.incorrect_0_0));
		int sounds = soundCount();
		// While the overlay shows, a microphone tap starts no recognition.
		assertNull(speak(sayit));

		// After a second the overlay is hidden and the missed word plays again, adding one sound.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(visible(sayit, R.id.incorrect_0_0));
		assertEquals(sounds + 1, soundCount());
		assertEquals(word.english, lastSound());
	}

	@Test
	public void aHomonymCountsAsTheWord() throws Exception {
		SayIt sayit = start(SayIt.class);
		Translation word = word(sayit, lastSound());
		// Skips up to 500 words to reach one with homonyms. If none turns up, next() on the empty
		// set throws and the test fails.
		for (int i = 0; i < 500 && word.homonyms.isEmpty(); i++) {
			sayit.findViewById(R.id.right_arrow).performClick();
			word = word(sayit, lastSound());
		}
		answer(sayit, speak(sayit), word.homonyms.iterator().next());
		assertTrue(tracked().contains("/sayit/correct/" + word.english));
	}

	@Test
	public void longPressTitlesADialogWithTheEnglishWordAndShowsPinyin() throws Exception {
		SayIt sayit = start(SayIt.class);
		Translation word = word(sayit, lastSound());
		sayit.findViewById(R.id.img_0_0).performLongClick();
		assertEquals(word.english, shadowOf(latestDialog()).getTitle().toString());
		assertEquals(word.pinYin, text(sayit, R.id.txtTop));
	}

	@Test
	public void settingsRefuseAWordWithNothingToSeeOrHear() throws Exception {
		SayIt sayit = start(SayIt.class);
		// Mute and hide the image, with neither pinyin nor characters.
		AlertDialog oops = choose(sayit, R.id.settings, 0, 3);
		assertEquals("Oops", shadowOf(oops).getTitle().toString());

		int sounds = soundCount();
		// The refused settings were reverted, so the next word shows its picture and plays.
		sayit.findViewById(R.id.right_arrow).performClick();
		assertTrue(visible(sayit, R.id.img_0_0));
		assertEquals(sounds + 1, soundCount());
	}
}
