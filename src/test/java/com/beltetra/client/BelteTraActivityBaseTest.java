/*
 * Exercises behaviour that PicIt inherits from BelteTraActivityBase: the lesson dialog, with its
 * free and paid lessons and saved choice; the word list built from the translations CSV; page-view
 * tracking; and the ad container. Every test starts a PicIt, often a second one to check what was
 * saved, and reads the selected words through the AppTestBase helpers.
 */
package com.beltetra.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.FrameLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/** Lessons, the word list, analytics and the ad, which every game shares; PicIt hosts them here. */
public class BelteTraActivityBaseTest extends AppTestBase {

	@Test
	public void lessonsDialogMarksFreeLessonsAndSavesTheChoice() {
		PicIt picit = start(PicIt.class);
		picit.findViewById(R.id.word_list).performClick();
		AlertDialog lessons = latestDialog();
		CharSequence[] items = shadowOf(lessons).getItems();
		// Eight lessons are listed, and only the first three are marked free.
		assertEquals(8, items.length);
		assertEquals("Lesson 1 (free)", items[0].toString());
		assertEquals("Lesson 3 (free)", items[2].toString());
		assertEquals("Lesson 4", items[3].toString());

		// Lesson one is selected by default, so these are its words.
		List<String> lessonOne = englishWords(picit);
		// Unchecks lesson one and checks lesson two.
		shadowOf(lessons).clickOnItem(0);
		shadowOf(lessons).clickOnItem(1);
		clickOk(lessons);
		List<String> lessonTwo = englishWords(picit);
		assertEquals(30, lessonTwo.size());
		assertTrue(Collections.disjoint(lessonOne, lessonTwo));
		// A fresh PicIt reads the saved choice and so starts with lesson two.
		assertEquals(lessonTwo, englishWords(start(PicIt.class)));
	}

	@Test
	public void noLessonIsRefused() {
		PicIt picit = start(PicIt.class);
		List<String> before = englishWords(picit);
		// Unchecking the only checked lesson leaves none. The Oops dialog appears and the word
		// list stays as it was.
		AlertDialog oops = choose(picit, R.id.word_list, 0);
		assertEquals("Oops", shadowOf(oops).getTitle().toString());
		assertEquals(before, englishWords(picit));
	}

	@Test
	public void aLessonOfTheFullVersionKeepsTheOldChoiceInTheFreeBuild() {
		PicIt picit = start(PicIt.class);
		List<String> before = englishWords(picit);
		// Item 3 is lesson 4, the first lesson that is not free.
		AlertDialog upgrade = choose(picit, R.id.word_list, 3);
		assertTrue(shadowOf(upgrade).getMessage().toString().contains("only available in the full version"));
		assertEquals(before, englishWords(picit));
		assertEquals(before, englishWords(start(PicIt.class)));
		assertTrue(tracked().contains("/lessons/non_free_selected"));
	}

	@Test
	public void wordListDropsRowsWithoutPictureOrSoundAndSplitsHomonyms() throws Exception {
		List<String> rows = new ArrayList<String>();
		try (BufferedReader csv = new BufferedReader(new InputStreamReader(
				RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.translations), StandardCharsets.UTF_8))) {
			for (String line = csv.readLine(); line != null; line = csv.readLine()) {
				// The English word is the CSV's second column, with its quotes removed.
				rows.add(line.split(",")[1].replace("\"", ""));
			}
		}
		assertEquals(229, rows.size());

		PicIt picit = start(PicIt.class);
		// Checks lessons two and three alongside the default lesson one.
		choose(picit, R.id.word_list, 1, 2);
		// Lessons one to three cover the first 91 rows. Dropping clothing, which has no picture or
		// sound, leaves 90 words, three lessons of 30.
		List<String> firstThreeLessons = new ArrayList<String>(rows.subList(0, 91));
		assertTrue(firstThreeLessons.remove("clothing"));
		assertEquals(firstThreeLessons, englishWords(picit));

		Translation book = word(picit, "book");
		assertEquals("书", book.chinese);
		assertEquals("shū", book.pinYin);
		assertEquals(new HashSet<String>(Arrays.asList("输", "叔")), book.homonyms);
		assertTrue(word(picit, "airport").homonyms.isEmpty());

		// A word without resources fails this check, which is what keeps clothing out of the list.
		assertFalse(new Translation("clothing", "", "", new HashSet<String>()).resourcesExist());
	}

	@Test
	public void pageViewsReachTheTrackerAndTheFreeBuildKeepsTheAd() throws Exception {
		PicIt picit = start(PicIt.class);
		FrameLayout ad = (FrameLayout) picit.findViewById(R.id.adLayout);
		// The free build keeps a single ad view inside adLayout.
		assertEquals(1, ad.getChildCount());
		assertEquals(R.id.adView, ad.getChildAt(0).getId());

		// The first round's cue is tracked under its English word as soon as PicIt starts.
		assertTrue(tracked().contains("/picit/selected/" + lastSound()));
		picit.findViewById(R.id.settings).performClick();
		assertTrue(tracked().contains("/topbar/settings_click/PicIt"));
	}
}
