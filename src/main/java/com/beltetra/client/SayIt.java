/*
 * Quiz screen that picks a random word from the selected lessons, shows its image and, optionally,
 * its pinyin or characters, plays its audio and asks the user to say it aloud. The microphone
 * starts the platform speech recogniser, and onActivityResult compares the recogniser's guesses
 * with the word and its homonyms. A match moves on to a new word; no match shows a fading
 * incorrect marker and replays the audio. Four settings, held by the base class, decide what
 * renderTranslation shows and plays.
 */
package com.beltetra.client;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.apps.analytics.easytracking.EasyTracker;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

public class SayIt extends BelteTraActivityBase {

	/**
	 * onActivityResult acts only on results that carry this code.
	 */
	private static final int VOICE_RECOGNITION_REQUEST_CODE = 1234;
	private final Random rnd = new Random();
	private Translation correctTranslation;
	private ImageView imageView;
	private TextView topTextView;
	private ImageView incorrectImg;
	private ImageView imageNext;
	private ImageView microphone;

	/**
	 * Set while the incorrect-answer animation runs, so the microphone cannot start a second
	 * recognition.
	 */
	private boolean clickingDisabled = false;
	
	/**
	 * The order of the constants indexes the base class's settings array, and their names are the
	 * saved preference keys.
	 */
	private enum Setting implements SettingsIf {

		MUTE("Mute"),
		SHOW_PINYIN("Show pinyin"), 
		SHOW_CHINESE_CHARACTER("Show Chinese character"),
		HIDE_IMAGE("Hide image");
		
		private final String message;

		Setting(String msg) {
			this.message = msg;
		}

		public String getMessage() {
			return message;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// This must come before super.onCreate, which looks up views in this layout.
		setContentView(R.layout.sayit);
		
		super.onCreate(savedInstanceState);
		
		topTextView = (TextView) this.findViewById(R.id.txtTop);
		topTextView.setOnClickListener(createTextViewOnClickListener());
		
		imageNext = (ImageView) this.findViewById(R.id.right_arrow);
		imageNext.setVisibility(View.VISIBLE);
		findViewById(R.id.right_arrow_seperator).setVisibility(View.VISIBLE);
		imageNext.setOnClickListener(createNextOnClickListener());
		
		loadImageViews();
		loadIncorrectImageViews();
		
    microphone = (ImageView) this.findViewById(R.id.imgMicrophone);
    microphone.setOnClickListener(createMicrophoneOnClickListener());
		
		// Depends on selectedTranslations, which super.onCreate has already built.
		nextTranslation();
	}
	
  private View.OnClickListener createNextOnClickListener() {
    return new View.OnClickListener() {
      public void onClick(View v) {
				nextTranslation();
      }
    };   
  }

  private View.OnClickListener createMicrophoneOnClickListener() {
    return new View.OnClickListener() {
      public void onClick(View v) {
      	if (!clickingDisabled) {
        	startVoiceRecognitionActivity();
      	}
      }
    };
  }

  /**
   * Used for both the text and the image. A tap shows the image, the pinyin and, if that setting
   * is on, the character form, and it plays the audio even when muted.
   */
  private View.OnClickListener createTextViewOnClickListener() {
    return new View.OnClickListener() {
      public void onClick(View v) {
      	if (correctTranslation != null) {
      		renderTranslation(false, true, getSetting(Setting.SHOW_CHINESE_CHARACTER), false);
      	}
      }
    };   
	}

  /**
   * Asks for up to 20 free-form guesses in Mandarin with simplified script, limited to that
   * language.
   */
  private void startVoiceRecognitionActivity() {
      Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
      intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "SayIt!");
      
      intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
      intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 20);
      intent.putExtra(RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE, true);
      intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "cmn-Hans-CN");
      
      startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // A cancelled or failed recognition leaves the current word in place. The expected set is
      // the character form plus its homonyms, and retainAll keeps only those the recogniser also
      // returned, so a single exact match among 20 guesses counts as correct.
      if (requestCode == VOICE_RECOGNITION_REQUEST_CODE && resultCode == RESULT_OK) {
      	Set<String> voiceMatches = new HashSet<String>();
      	voiceMatches.add(correctTranslation.chinese);
      	voiceMatches.addAll(correctTranslation.homonyms);
      	voiceMatches.retainAll(data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS));
      	if (!voiceMatches.isEmpty()) {
      		EasyTracker.getTracker().trackPageView("/sayit/correct/" + correctTranslation.english);
      		nextTranslation();
      	} else {
      		EasyTracker.getTracker().trackPageView("/sayit/incorrect/" + correctTranslation.english);
        	onIncorrectAnswer();
      	}
      }
      super.onActivityResult(requestCode, resultCode, data);
  }
  
  private void loadIncorrectImageViews() {
    this.incorrectImg = (ImageView) findViewById(R.id.incorrect_0_0);
  }

  private void loadImageViews() {
    imageView = (ImageView) findViewById(R.id.img_0_0);
    imageView.setOnLongClickListener(createImageLongClickListener());
    imageView.setOnClickListener(createTextViewOnClickListener());
  }
  
  /**
   * Shows the English word as the dialog title and puts the pinyin in the top text, whatever the
   * pinyin setting says.
   */
  private View.OnLongClickListener createImageLongClickListener() {
    return new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				AlertDialog alertDialog = (new AlertDialog.Builder(SayIt.this)).create();
				alertDialog.setTitle(correctTranslation.english);
				topTextView.setText(correctTranslation.pinYin);
				alertDialog.show();
				return true;
			}
		};   
  }

	/**
	 * Fades the marker in over 500 ms, then hides it, enables the microphone again and replays the
	 * word unless muted.
	 */
	private void onIncorrectAnswer() {
		clickingDisabled = true;
		AlphaAnimation incorrectAnswerAnimation = new AlphaAnimation(0.0f, 1.0f);
		incorrectAnswerAnimation.setDuration(500);
		incorrectAnswerAnimation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}
			public void onAnimationRepeat(Animation animation) {
			}
			public void onAnimationEnd(Animation animation) {
				clickingDisabled = false;
				incorrectImg.setVisibility(View.GONE);
				if (!getSetting(Setting.MUTE)) {
					playAudioResource(correctTranslation);
				}
			}
		});
		incorrectImg.startAnimation(incorrectAnswerAnimation);
		incorrectImg.setVisibility(View.VISIBLE);
	}

	
	/**
	 * Picks with replacement, so the same word can come up twice in a row.
	 */
	private void nextTranslation() {
		Log.i(TAG, "Selecting from " + selectedTranslations.size() +  " available translations");
		correctTranslation = this.selectedTranslations.get(rnd.nextInt(this.selectedTranslations.size()));
		EasyTracker.getTracker().trackPageView("/sayit/selected/" + correctTranslation.english);
		this.renderTranslation();
	}
	
	private void renderTranslation() {
		renderTranslation(getSetting(Setting.HIDE_IMAGE), 
				getSetting(Setting.SHOW_PINYIN), 
				getSetting(Setting.SHOW_CHINESE_CHARACTER),
				getSetting(Setting.MUTE));
	}
	
  /**
   * The text is the pinyin, then a space and the character form. trim drops the leading space when
   * only characters are shown, and the label is left empty when neither is shown.
   */
  private void renderTranslation(final boolean hideImage, final boolean showPinyin, final boolean showChineseCharacter, final boolean mute) {
    if (hideImage) {
    	imageView.setVisibility(View.GONE);
    } else {
    	imageView.setVisibility(View.VISIBLE);
    	imageView.setImageDrawable(this.getResources().getDrawable(correctTranslation.getImageResource()));
    }
    
    String textToDisplay = "";
    if (showPinyin) {
    	textToDisplay += correctTranslation.pinYin;
    }
    if (showChineseCharacter) {
    	textToDisplay += (" " + correctTranslation.chinese);
    }
    topTextView.setText(textToDisplay.trim());
    
    if (!mute) { 
      playAudioResource(correctTranslation);
    }
  }

	@Override
	Enum<? extends SettingsIf>[] getSettingChoices() {
		return Setting.values();
	}

	@Override
	protected boolean hasInvalidSettings() {
		return getSetting(Setting.MUTE) && !getSetting(Setting.SHOW_PINYIN) &&
				!getSetting(Setting.SHOW_CHINESE_CHARACTER) && getSetting(Setting.HIDE_IMAGE);
	}

	@Override
	void onSelectedWordGroupsChanged() {
	}

	@Override
	void onSettingsChanged() {
		this.renderTranslation();
	}

	@Override
	String getSettingsFileName() {
		return "sayit";
	}

	
}
