/*
 * Tests the Dashboard that the launcher opens: its top bar, with the game buttons hidden, and its
 * four labelled entries. A game's first tap shows a welcome tip and starts the game only on Ok;
 * later taps, even from a new Dashboard, start it straight away. The Help entry shows every tip,
 * with clickable links. Started activities are read from the shadow's queue of started intents.
 */
package com.beltetra.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class DashboardTest extends AppTestBase {

	/**
	 * Clicks the entry image's parent, the view that holds both the image and its label.
	 */
	private static void tap(Dashboard dashboard, int entryImage) {
		((View) dashboard.findViewById(entryImage).getParent()).performClick();
	}

	/**
	 * getNextStartedActivity takes the intent off the queue, so each call sees only what was
	 * started since the previous call. It gives null when nothing was started.
	 */
	private static String startedClass(Dashboard dashboard) {
		Intent started = shadowOf(dashboard).getNextStartedActivity();
		return started == null ? null : started.getComponent().getClassName();
	}

	@Test
	public void launcherOpensDashboardWithTopBarAndFourEntries() {
		Context context = RuntimeEnvironment.getApplication();
		// The launch intent comes from the manifest's launcher entry.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(Dashboard.class.getName(), launch.getComponent().getClassName());

		Dashboard dashboard = Robolectric.buildActivity(Dashboard.class, launch).setup().get();
		assertTrue(visible(dashboard, R.id.top_bar_layout));
		// The top bar is shown, but the game-only buttons and their separators are hidden on the
		// dashboard.
		for (int hidden : new int[] {R.id.settings, R.id.settings_seperator, R.id.word_list,
				R.id.word_list_seperator, R.id.right_arrow, R.id.right_arrow_seperator}) {
			assertFalse(visible(dashboard, hidden));
		}
		int[] entries = {R.id.img_dashboard_picit, R.id.img_dashboard_sayit, R.id.img_dashboard_cueit, R.id.img_dashboard_help};
		String[] labels = {"PicIt", "SayIt", "CueIt", "Help"};
		for (int i = 0; i < entries.length; i++) {
			ViewGroup entry = (ViewGroup) dashboard.findViewById(entries[i]).getParent();
			assertTrue(entry.isShown());
			// The label is the entry's second child, after the image.
			assertEquals(labels[i], ((TextView) entry.getChildAt(1)).getText().toString());
		}
	}

	@Test
	public void firstTapShowsTheTipWhoseOkOpensTheGame() {
		Dashboard dashboard = start(Dashboard.class);
		tap(dashboard, R.id.img_dashboard_picit);
		AlertDialog tip = latestDialog();
		assertEquals("Welcome to PicIt!", shadowOf(tip).getTitle().toString());
		assertEquals(Html.fromHtml(dashboard.getString(R.string.picit_tips)).toString(), shadowOf(tip).getMessage().toString());
		// Nothing is started until the tip is answered.
		assertNull(startedClass(dashboard));

		clickOk(tip);
		assertEquals(PicIt.class.getName(), startedClass(dashboard));

		// Once the tip has been seen, a tap starts PicIt with no new dialog, so the latest dialog
		// is still the tip.
		tap(dashboard, R.id.img_dashboard_picit);
		assertEquals(PicIt.class.getName(), startedClass(dashboard));
		assertSame(tip, latestDialog());
	}

	@Test
	public void tipIsShownOncePerGameAcrossStarts() {
		Dashboard first = start(Dashboard.class);
		tap(first, R.id.img_dashboard_cueit);
		clickOk(latestDialog());
		assertEquals(CueIt.class.getName(), startedClass(first));

		// A new Dashboard still remembers that CueIt's tip was seen. SayIt's tip is tracked
		// separately, so it shows on its first tap.
		Dashboard again = start(Dashboard.class);
		tap(again, R.id.img_dashboard_cueit);
		assertEquals(CueIt.class.getName(), startedClass(again));
		tap(again, R.id.img_dashboard_sayit);
		assertEquals("Welcome to SayIt!", shadowOf(latestDialog()).getTitle().toString());
		assertNull(startedClass(again));
	}

	@Test
	public void helpShowsEveryTipTheFullVersionLinkAndMakesLinksClickable() {
		Dashboard dashboard = start(Dashboard.class);
		tap(dashboard, R.id.img_dashboard_help);
		AlertDialog help = latestDialog();
		assertEquals("Help", shadowOf(help).getTitle().toString());

		// The standard message view of the AlertDialog holds the help text.
		TextView message = (TextView) help.findViewById(android.R.id.message);
		String text = message.getText().toString();
		for (int part : new int[] {R.string.help_header, R.string.picit_tips, R.string.sayit_tips,
				R.string.cueit_tips, R.string.help_fullversion, R.string.help_additional}) {
			// Each string resource is turned to plain text the same way the dialog shows it, and
			// trimmed, before being looked for in the combined message.
			String partText = Html.fromHtml(dashboard.getString(part)).toString().trim();
			assertTrue(partText, text.contains(partText));
		}
		// Without LinkMovementMethod, the link spans in the message could not be clicked.
		assertTrue(message.getMovementMethod() instanceof LinkMovementMethod);
		URLSpan[] links = ((Spanned) message.getText()).getSpans(0, text.length(), URLSpan.class);
		// Exactly one link, the one to the full version, appears in the help text.
		assertEquals(1, links.length);
		assertEquals("http://market.android.com/details?id=com.beltetra.client.chinese", links[0].getURL());
	}
}
