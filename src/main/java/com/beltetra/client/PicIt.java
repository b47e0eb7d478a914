/*
 * Runs a picture quiz: four distinct translations are dealt onto a two-by-two grid, one is chosen
 * as the answer, and its pinyin or characters plus its audio cue the user to tap the matching
 * picture. A right tap deals the next round. A wrong tap shows the overlay on the tapped picture,
 * blinks the right one and replays the cue, and right taps are ignored until the blink ends. Each
 * grid view's tag holds its Translation, and correctImage and correctTranslation stay null until a
 * round is dealt, which needs at least four selected translations.
 */
package com.beltetra.client;

import android.app.AlertDialog;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.apps.analytics.easytracking.EasyTracker;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class PicIt extends BelteTraActivityBase {

	/**
	 * Grid views and their wrong-answer overlays are parallel lists: the same index names the same
	 * cell, so both load methods must add cells in the same order.
	 */
	private final List<ImageView> imageViews = new ArrayList<ImageView>();
	private final List<ImageView> incorrectViews = new ArrayList<ImageView>();
	private final Random rnd = new Random();

	private ImageView correctImage;
	private TextView topTextView;
	private Translation correctTranslation;
	/**
	 * Set by a wrong tap and cleared when the highlight animation ends.
	 */
	private boolean clickingDisabled = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.picit);
		super.onCreate(savedInstanceState);
		
		this.topTextView = (TextView)findViewById(R.id.txtTop);
		topTextView.setOnClickListener(createTextViewOnClickListener());

		loadImageViews();
		loadIncorrectImageViews();
		nextTranslation();
	}

	private View.OnClickListener createTextViewOnClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the cue text replays the answer's audio; before the first round it does
				// nothing.
				if (correctTranslation != null)
					playAudioResource(correctTranslation);
			}
		};
	}
	
	private void loadIncorrectImageViews() {
		incorrectViews.add((ImageView)findViewById(R.id.incorrect_0_0));
		incorrectViews.add((ImageView)findViewById(R.id.incorrect_0_1));
		incorrectViews.add((ImageView)findViewById(R.id.incorrect_1_0));
		incorrectViews.add((ImageView)findViewById(R.id.incorrect_1_1));
	}

	private void loadImageViews() {
		imageViews.add((ImageView)findViewById(R.id.img_0_0));
		imageViews.add((ImageView)findViewById(R.id.img_0_1));
		imageViews.add((ImageView)findViewById(R.id.img_1_0));
		imageViews.add((ImageView)findViewById(R.id.img_1_1));

		Display display = getWindowManager().getDefaultDisplay(); 
		int maxWidth = display.getWidth();
		int maxHeight = display.getHeight();
		
		int smallestEdge = Math.min(maxWidth, maxHeight);
		int surfaceX = smallestEdge / 2 - 40;
		int surfaceY = smallestEdge / 2 - 40;
		
		Log.i(TAG, "SmallestEdge: " + smallestEdge + " " + surfaceX + " " + surfaceY);
		
		for (ImageView image : imageViews) {
			image.setOnClickListener(createImageOnClickListener());
			image.setOnLongClickListener(createImageLongClickListener());
		}
	}

	private View.OnLongClickListener createImageLongClickListener() {
		return new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				AlertDialog alertDialog = new AlertDialog.Builder(PicIt.this).create();
				// The tag is set in nextTranslation, so it is null until a round has been dealt.
				Translation translation = (Translation)v.getTag();
				// Returning false leaves the press unconsumed, and the dialog is never shown.
				if (translation == null)
					return false;
				EasyTracker.getTracker().trackPageView("/picit/longpress/" + translation.english);
				alertDialog.setTitle(translation.english);
				alertDialog.show();
				// Consuming the long press keeps the tap handler from also judging this picture as
				// an answer.
				return true;
			}
		};
	}

	private View.OnClickListener createImageOnClickListener() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				// A correct click is ignored while the highlight animation runs. A wrong click is
				// accepted whenever a round has been dealt.
				if (v == correctImage) {
					if (!clickingDisabled) {
						EasyTracker.getTracker().trackPageView("/picit/correct/" + correctTranslation.english);
						nextTranslation();
					}
				}
				else if (correctTranslation != null) {
					// Each wrong tap shows its own overlay, so several can be visible until the
					// next round hides them.
					clickingDisabled = true;
					EasyTracker.getTracker().trackPageView("/picit/incorrect/" + correctTranslation.english + "/" + ((Translation)v.getTag()).english);
					// indexOf gives the cell, 0 to 3, which picks the overlay in the same cell.
					int incorrectViewIndex = imageViews.indexOf(v);
					ImageView incorrectImg = incorrectViews.get(incorrectViewIndex);
					AlphaAnimation incorrectAnswerAnimation = new AlphaAnimation(0, 1);
					incorrectAnswerAnimation.setDuration(400);
					incorrectImg.startAnimation(incorrectAnswerAnimation);
					incorrectImg.setVisibility(View.VISIBLE);
					highlightCorrectAnswer();
				}
			}
		};
	}

	public void highlightCorrectAnswer() {
        AlphaAnimation highlightCorrectAnswerAnimation = new AlphaAnimation(0, 1);
        highlightCorrectAnswerAnimation.setDuration(400);
        int N_BLINKS = 1;
        // A repeat count of 1 plays the fade twice, so the blink, and the lock on right taps,
        // lasts about 800 ms.
        highlightCorrectAnswerAnimation.setRepeatCount(N_BLINKS);
        highlightCorrectAnswerAnimation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				clickingDisabled = false;
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
			}
        });
        correctImage.startAnimation(highlightCorrectAnswerAnimation);
        // Re-rendering also replays the answer's audio unless muted.
        renderTranslation();
    }
	
	private void hideIncorrectImages() {
		for (ImageView imageView : incorrectViews) {
			imageView.setVisibility(View.GONE);
		}
	}

	private void nextTranslation() {
		// With fewer than four translations, no round is dealt and the screen keeps its previous
		// state.
		if (selectedTranslations.size() >= 4) {
			hideIncorrectImages();
			
			Set<Integer> translationIndexes = new HashSet<Integer>();
			Log.i(TAG, "Selecting from " + selectedTranslations.size() + " available translations");
			
			// Adding to a set drops repeats, so the loop ends with four distinct indexes; for
			// example, draws 2, 5, 2, 0, 7 give {2, 5, 0, 7}.
			while (translationIndexes.size() < 4) {
				translationIndexes.add(rnd.nextInt(selectedTranslations.size()));
			}
	
			List<Integer> translationIndexesRnd = new ArrayList<Integer>(translationIndexes);
			// HashSet order is not random, so shuffling decides which cell gets which translation.
			Collections.shuffle(translationIndexesRnd);
			int imageViewIndex = 0;
			
			// winner is a slot in the shuffled list. The check below compares the very element
			// held at that slot, and the values are distinct, so exactly one cell becomes the
			// answer.
			int winner = rnd.nextInt(4);
			for (Integer index : translationIndexesRnd) {
				Translation translation = selectedTranslations.get(index);
	
				ImageView imageView = imageViews.get(imageViewIndex);
				imageView.setTag(translation);
				imageView.setImageDrawable(getResources().getDrawable(translation.getImageResource()));
	
				if (index == translationIndexesRnd.get(winner)) {
					correctImage = imageView;
					correctTranslation = translation;
					EasyTracker.getTracker().trackPageView("/picit/selected/" + correctTranslation.english);
				}
	
				imageViewIndex++;
			}
			renderTranslation();
		}
	}

	private void renderTranslation() {
		String topText = createTopTextViewText();
		topTextView.setText(topText);
		if (!getSetting(Setting.MUTE))
			playAudioResource(correctTranslation);
	}
	
	private String createTopTextViewText() {
		// With pinyin hidden and characters shown this builds " chars", which trim reduces to the
		// characters alone; with neither part, the text is empty.
		String topText = getSetting(Setting.HIDE_PINYIN) ? "" : correctTranslation.pinYin;
		topText += getSetting(Setting.SHOW_CHINESE_CHARACTER) ? " " + correctTranslation.chinese : "";
		topText = topText.trim();
		return topText;
	}
	
	/**
	 * Streams the characters as speech from a web text-to-speech service; prepare() blocks until
	 * the stream is ready, and errors are only logged.
	 */
	private void playAudioFromWeb(final Translation translation) {
		String encoded = URLEncoder.encode(translation.chinese);
		System.out.println("Encoded: " + encoded);
		String url = "http://translate.google.com/translate_tts?ie=UTF-8&q=" + encoded + "&tl=zh-CN";
		MediaPlayer mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		try {
			mediaPlayer.setDataSource(url);
			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Cue options for this quiz, returned by getSettingChoices.
	 */
	private enum Setting implements SettingsIf {
		MUTE("Mute"), 
		HIDE_PINYIN("Hide pinyin"), 
		SHOW_CHINESE_CHARACTER("Show Chinese character")
		;
		
		private final String message;

		private Setting(String msg) {
			this.message = msg;
		}
		
		public String getMessage() {
			return message;
		}
	}
	
	@Override
	Enum<? extends SettingsIf>[] getSettingChoices() {
		return Setting.values();
	}

	@Override
	protected boolean hasInvalidSettings() {
		// True when the cue would be blank and silent: muted, with pinyin hidden and characters
		// off, leaves createTopTextViewText with "" and plays no audio.
		return getSetting(Setting.MUTE) && getSetting(Setting.HIDE_PINYIN) && !getSetting(Setting.SHOW_CHINESE_CHARACTER);
	}

	@Override
	void onSettingsChanged() {
		// Only a dealt round has a cue to render.
		if (correctTranslation != null)
			renderTranslation();
	}

	@Override
	void onSelectedWordGroupsChanged() {
		
	}
	
	@Override
	String getSettingsFileName() {
		return "picit";
	}
}
