/*
 * Tests CueIt, which shows the selected words as cards in a ViewPager. The adapter, which also
 * provides page titles, gives one page per word. Turning a page or tapping a card's picture plays
 * the word; a long press starts Mandarin speech recognition. Changing settings or lessons has to
 * rebuild the pages. Cards are found among the pager's child views by their pinyin text.
 */
package com.beltetra.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.speech.RecognizerIntent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.viewpagerindicator.TitleProvider;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class CueItTest extends AppTestBase {

	private static ViewPager pager(CueIt cueit) {
		return (ViewPager) cueit.findViewById(R.id.pager);
	}

	/** The card of the selected word at that position, among the pages the pager holds. */
	private static View card(CueIt cueit, int position) {
		idle();
		String pinYin = cueit.selectedTranslations.get(position).pinYin;
		for (int i = 0; i < pager(cueit).getChildCount(); i++) {
			View card = pager(cueit).getChildAt(i);
			if (((TextView) card.findViewById(R.id.txtTranslation)).getText().toString().startsWith(pinYin)) {
				return card;
			}
		}
		throw new AssertionError("no card for " + pinYin);
	}

	@Test
	public void cardsShowTheSelectedWordsAndTurningAPagePlaysIt() throws Exception {
		CueIt cueit = start(CueIt.class);
		ViewPager pager = pager(cueit);
		// Lesson one's 30 words give 30 pages.
		assertEquals(30, pager.getAdapter().getCount());
		assertEquals(cueit.selectedTranslations.get(3).english, ((TitleProvider) pager.getAdapter()).getTitle(3));
		// Starting on page 0 has already played the first word.
		assertEquals(cueit.selectedTranslations.get(0).english, lastSound());
		assertEquals(cueit.selectedTranslations.get(0).pinYin,
				((TextView) card(cueit, 0).findViewById(R.id.txtTranslation)).getText().toString());

		pager.setCurrentItem(1);
		assertEquals(cueit.selectedTranslations.get(1).english, lastSound());
		int sounds = soundCount();
		// Tapping the card's picture plays the word again, adding exactly one sound.
		card(cueit, 1).findViewById(R.id.imgTranslation).performClick();
		assertEquals(sounds + 1, soundCount());
		assertEquals(cueit.selectedTranslations.get(1).english, lastSound());
	}

	@Test
	public void longPressOnACardListsTheRecognizedCandidatesAndMarksTheCorrectOne() {
		CueIt cueit = start(CueIt.class);
		card(cueit, 0).findViewById(R.id.imgTranslation).performLongClick();
		ShadowActivity.IntentForResult request = shadowOf(cueit).getNextStartedActivityForResult();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.intent.getAction());
		assertEquals("cmn-Hans-CN", request.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
		// Recognition asks for up to 40 candidates in Mandarin written with simplified characters.
		assertEquals(40, request.intent.getIntExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 0));

		String shown = cueit.selectedTranslations.get(0).chinese;
		answer(cueit, request, "飞机", shown);
		// Candidates are numbered from 1 in the order given, and the one equal to the card's
		// characters is marked correct.
		assertArrayEquals(new CharSequence[] {"1. 飞机", "2. " + shown + " (correct)"},
				shadowOf(latestDialog()).getItems());
	}

	@Test
	public void showingCharactersRebuildsTheCards() {
		CueIt cueit = start(CueIt.class);
		// Settings item 1 turns characters on, which puts them under the pinyin on a newline.
		choose(cueit, R.id.settings, 1);
		Translation first = cueit.selectedTranslations.get(0);
		assertEquals(first.pinYin + "\n" + first.chinese,
				((TextView) card(cueit, 0).findViewById(R.id.txtTranslation)).getText().toString());
	}

	@Test
	public void anotherLessonRebuildsThePagesAndTheirTitles() {
		CueIt cueit = start(CueIt.class);
		String firstOfLessonOne = cueit.selectedTranslations.get(0).english;
		// Unchecks lesson one and checks lesson two.
		choose(cueit, R.id.word_list, 0, 1);
		ViewPager pager = pager(cueit);
		assertEquals(30, pager.getAdapter().getCount());
		String firstOfLessonTwo = cueit.selectedTranslations.get(0).english;
		assertNotEquals(firstOfLessonOne, firstOfLessonTwo);
		assertEquals(firstOfLessonTwo, ((TitleProvider) pager.getAdapter()).getTitle(0));
		// Fails unless the pages were built again for the new words.
		card(cueit, 0);
	}
}
