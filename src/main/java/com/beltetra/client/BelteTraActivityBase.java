/*
 * Loads the word list from a raw CSV resource, splits it into lessons of 30 words, and keeps the
 * chosen lessons and the on/off settings in two SharedPreferences files. onCreate needs the
 * subclass's layout to be set already. It reads all translations first, then the saved settings
 * and lessons, and then builds selectedTranslations, which subclasses draw from. The lessons
 * dialog and the settings dialog each edit a boolean array in place, save it on Ok and then call
 * the subclass hook onSelectedWordGroupsChanged or onSettingsChanged. Settings live in
 * settingItemStates indexed by enum ordinal, so getSettingChoices must return its constants in
 * ordinal order.
 */
package com.beltetra.client;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.google.android.apps.analytics.easytracking.TrackedFragmentActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class BelteTraActivityBase extends TrackedFragmentActivity {

  public static final String TAG = "beltetra";


	/**
	 * Lesson n, counted from 0, covers translations n*30 up to (n+1)*30 of the list that remains
	 * after rows without resources are dropped.
	 */
	private static final int WORD_GROUP_SIZE = 30;
	/**
	 * This preferences file is shared by every subclass, so the lesson choice carries over between
	 * activities. Its keys are group indexes as strings, such as "0" and "1".
	 */
	private static final String WORD_GROUPS_FILE = "word_groups";

	/**
	 * Lessons with an index below this are open in the free build; any lesson from index 3 up
	 * brings the upgrade message instead.
	 */
	private static final int FREE_LESSONS_COUNT = 3;

	
	/**
	 * Holds group indexes in ascending order, and loadSavedWordGroups leaves at least one entry in
	 * it.
	 */
	private final List<Integer> selectedGroups = new ArrayList<Integer>();

	/**
	 * Rebuilt from selectedGroups by updateSelectedTranslations; subclasses pick their words from
	 * it.
	 */
	protected List<Translation> selectedTranslations;

	public interface SettingsIf { 
		String getMessage();
	}
	
	/**
	 * This is sized during construction, before subclass fields are set, so getSettingChoices must
	 * not depend on instance state; SayIt returns a static enum's values.
	 */
	private final boolean[] settingItemStates = new boolean[getSettingChoices().length];
	
	private List<Translation> allTranslations;
	
	private ImageView settingsButton;

	private ImageView selectWordsButton;

	/**
	 * One player is reused for every clip; playAudioResource resets it before each new source, and
	 * onDestroy releases it.
	 */
	private MediaPlayer mediaPlayer = new MediaPlayer();

	abstract Enum<? extends SettingsIf>[] getSettingChoices();

	abstract boolean hasInvalidSettings();

	abstract void onSelectedWordGroupsChanged();

	abstract void onSettingsChanged();

	abstract String getSettingsFileName();

	
  /**
   * Subclasses must call setContentView before this, because the views are looked up here.
   * allTranslations has to load before the saved lessons, whose count depends on it, and before
   * updateSelectedTranslations slices it.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      settingsButton = (ImageView) this.findViewById(R.id.settings);
      settingsButton.setOnClickListener(createSettingsOnClickListener());
      selectWordsButton = (ImageView) this.findViewById(R.id.word_list);
      
      FrameLayout adLayout = (FrameLayout) findViewById(R.id.adLayout);
      // Full builds clear the ad container.
      if (!isFreeVersion(this)) {
      	adLayout.removeAllViews();
      }
      
      allTranslations = loadTranslations();
      
      loadSavedSettings();
      loadSavedWordGroups();
      updateSelectedTranslations();
      
      selectWordsButton.setOnClickListener(createSelectWordsOnClickListener());
  }
	
  
  /**
   * A setting that was never saved reads as false, so a fresh install starts with every choice
   * off.
   */
  private void loadSavedSettings() {
  	//TODO: Does this check if the key exists?
  	SharedPreferences settings = getSharedPreferences(getSettingsFileName(), MODE_PRIVATE);
  	for (Enum<? extends SettingsIf> setting : getSettingChoices()) {
  		settingItemStates[setting.ordinal()] = settings.getBoolean(setting.name(), false);
  	}
  }
  
  
  /**
   * Only keys below the current group count are read, so saved lessons beyond a shorter word list
   * are ignored. If none is selected, lesson 0 is used; with no translations at all, that still
   * gives an empty selection.
   */
  private void loadSavedWordGroups() {
  	SharedPreferences settings = getSharedPreferences(WORD_GROUPS_FILE, MODE_PRIVATE);
  	
  	int groupCount = getWordGroupCount();
  	selectedGroups.clear();
  	for (int i = 0; i < groupCount; i++) {
  		if (settings.getBoolean("" + i, false)) {
  			selectedGroups.add(i);
  		}
  	}

  	if (selectedGroups.size() == 0) {
  		selectedGroups.add(0);
  	}
  }

  
  /**
   * Copies the snapshot back into the array the settings dialog is bound to, so the argument must
   * be at least as long as that array.
   */
  protected void revertSettings(boolean[] settingsBeforeChange) {
  	System.arraycopy(settingsBeforeChange, 0, settingItemStates, 0, settingItemStates.length);
  }
  
  @Override
  protected void onDestroy() {
  	mediaPlayer.release();
  	super.onDestroy();
  }

  /**
   * Points the shared player at the resource's region inside the package, prepares it
   * synchronously and starts it. Any failure is logged and the clip is skipped.
   */
  protected void playAudioResource(Translation t) { 
  	AssetFileDescriptor afd = this.getResources().openRawResourceFd(t.getAudioResource());
  	try {
  		mediaPlayer.reset();
  		mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getDeclaredLength());
  		mediaPlayer.prepare();
  		mediaPlayer.start();
  		afd.close();
  	} catch (IllegalArgumentException e) {
  		Log.e(TAG, "Unable to play audio queue do to exception: " + e.getMessage(), e);
  	} catch (IllegalStateException e) {
  		Log.e(TAG, "Unable to play audio queue do to exception: " + e.getMessage(), e);
  	} catch (IOException e) {
  		Log.e(TAG, "Unable to play audio queue do to exception: " + e.getMessage(), e);
  	}
  }
  
  
  /**
   * Indexed by ordinal, the same way loadSavedSettings fills the array.
   */
  protected boolean getSetting(Enum<? extends SettingsIf> enumVal) { 
    return settingItemStates[enumVal.ordinal()];
  }
  
  
	/**
	 * Each line that is not blank has all double quotes removed and is then split on commas, so a
	 * field cannot contain a comma. Field 0 is the character form, field 1 is the English word
	 * with spaces turned into underscores (for example "ice cream" becomes ice_cream), and field 2
	 * is the pinyin. Field 4, if present, holds homonyms separated by semicolons; field 3 is not
	 * read. Words whose image or audio resource is missing are dropped, which moves later words
	 * into earlier lessons.
	 */
	private List<Translation> loadTranslations() {
		List<Translation> trans = new ArrayList<Translation>();
		InputStream is = getResources().openRawResource(R.raw.translations);
		BufferedReader reader =  new BufferedReader(new InputStreamReader(is));

		try {
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0) {  //Ignore blank lines
					continue;
				}
				String[] fields = line.replaceAll("\"", "").split(",");
				Set<String> homonyms = new HashSet<String>();
				if (fields.length > 4) {
					homonyms.addAll(Arrays.asList(fields[4].split(";")));
				}
				
				Translation t = new Translation(fields[1].replaceAll(" ", "_"), fields[2], fields[0], homonyms);
				if (t.resourcesExist()) {
					trans.add(t);
				}
				
			}
			reader.close();
			return trans;
		} catch (IOException e) {
			e.printStackTrace();
			// A read failure is rethrown as IllegalArgumentException, which escapes from onCreate.
			throw new IllegalArgumentException(e.getMessage());
		}
	}
	

	private void updateSelectedTranslations() {
		this.selectedTranslations = getSelectedTranslations(selectedGroups);
	}
	
	
	/**
	 * Builds one entry per lesson and pre-checks the lessons already in selectedGroups. On Ok, an
	 * empty choice shows an error. In a free build, a choice that includes any lesson from index 3
	 * up shows the upgrade message and keeps the old selection. Otherwise the selection is
	 * replaced and saved, and the hooks run.
	 */
	private View.OnClickListener createSelectWordsOnClickListener() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				EasyTracker.getTracker().trackPageView("/topbar/select_lessons_click/" + getShortClassName());
				
				int itemCount = getWordGroupCount();
				final CharSequence[] items = new CharSequence[itemCount];
				final boolean[] itemStates = new boolean[itemCount];
				
				// Moves forward one group at a time: with 75 translations, i takes the values 0,
				// 30 and 60, which gives groups 0 to 2, the same count that getWordGroupCount
				// returns.
				for (int i = 0; i < allTranslations.size(); i += WORD_GROUP_SIZE) {
					int groupIndex = i / WORD_GROUP_SIZE;
					String itemText = "Lesson " + (groupIndex + 1);
					if (groupIndex < FREE_LESSONS_COUNT && isFreeVersion(BelteTraActivityBase.this)) {
						itemText += " (free)";
					}
					items[groupIndex] = itemText;
					
					if (selectedGroups.contains(groupIndex)) {
						itemStates[groupIndex] = true;
					}
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(BelteTraActivityBase.this);
				builder.setTitle("Select the lessons(s) to use");
				// The dialog writes each toggle into itemStates in place, and the Ok handler reads
				// that same array.
				builder.setMultiChoiceItems(items, itemStates, 
				    new DialogInterface.OnMultiChoiceClickListener() {
				        public void onClick(DialogInterface dialog, int which,
				                boolean isChecked) {
				        }
				    }
				);
				
				builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (!isWordSetValid(itemStates)) {
							(new AlertDialog.Builder(BelteTraActivityBase.this)).setTitle("Oops").setMessage("At least one lesson must be selected").show();
						} else {
							if (isFreeVersion(BelteTraActivityBase.this) && wordSetHasNonFreeLesson(itemStates)) {
								EasyTracker.getTracker().trackPageView("/lessons/non_free_selected");
								
								final String message = "One of the selected lessons is only available in the full version of BelteTra.<br /><br />" +
										"Please consider upgrading. You'll get:<br />" +
										"* Access to all the lessons<br />" + 
										"* Advertisement free experience<br />" +
										"* The good feeling of helping out the developers of BelteTra :)<br />" +
										getFullVersionMarketLink(BelteTraActivityBase.this);
										
								AlertDialog d = new AlertDialog.Builder(BelteTraActivityBase.this).setMessage(Html.fromHtml(message)).setPositiveButton("Ok",null).create();
								d.show();
								// The message view is looked up only after show() has created it;
								// LinkMovementMethod is what lets the user tap the anchor in the
								// HTML text.
								try {
									((TextView) d.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else {
								selectedGroups.clear();
								for (int i = 0; i < itemStates.length; i++) {
									if (itemStates[i]) {
										EasyTracker.getTracker().trackPageView("/lessons/selected_id/" + i);
										selectedGroups.add(i);
									}
								}
								EasyTracker.getTracker().trackPageView("/lessons/selected_size/" + selectedGroups.size());
								// Every group is written, with unchecked ones stored as false, so
								// stale true values from earlier choices are overwritten.
								SharedPreferences settings = getSharedPreferences(WORD_GROUPS_FILE, MODE_PRIVATE);
								SharedPreferences.Editor editor = settings.edit();
								for (int i = 0; i < itemStates.length; i++) {
									editor.putBoolean("" + i, itemStates[i]);
								}
								editor.commit();
								
								// The slice is rebuilt before the hook runs, so the subclass sees
								// the new selectedTranslations.
								updateSelectedTranslations();
								onSelectedWordGroupsChanged();
							}
						}
					}
				});
				builder.show();
			}
		};		
	}
	
	/**
	 * Read from a boolean resource, so the free and full builds differ only in their resources.
	 */
	static boolean isFreeVersion(Context context) {
		return context.getResources().getBoolean(R.bool.is_free_version);
	}
	
	static String getFullVersionMarketLink(Context context) {
		return "<br /><a href='http://market.android.com/details?id=" + context.getString(R.string.full_version_package) + "'>View Full Version Details on the Android Market</a>";
	}

	/**
	 * Scans indexes from 3 upward: with lessons 0 and 4 checked the result is true, and with only
	 * lessons 0 to 2 it is false.
	 */
	private boolean wordSetHasNonFreeLesson(boolean[] itemStates) {
		for (int i = FREE_LESSONS_COUNT; i < itemStates.length; i++) {
			if (itemStates[i]) {
				return true;
			}
		}
		return false;
	}
	
	
	private boolean isWordSetValid(boolean[] itemStates) {
		boolean oneWordSetSelected = false;
		for (boolean x : itemStates) {
			if (x) { 
				oneWordSetSelected = true;
				break;
			}
		}
		return oneWordSetSelected;
	}
	
	
	/**
	 * Rounded up. For example, 75 translations give 3 lessons, and 90 give 3 as well.
	 */
	private int getWordGroupCount() {
		return (allTranslations.size() + WORD_GROUP_SIZE - 1) / WORD_GROUP_SIZE;
	}

	
	/**
	 * Joins each group's slice in list order, and the last group can be short. For example, group
	 * 2 out of 75 translations covers indexes 60 to 74, which is 15 words. The elements are copied
	 * into a new list.
	 */
	private List<Translation> getSelectedTranslations(List<Integer> selectedGroups) {
		List<Translation> selectedTranslations = new ArrayList<Translation>();
		
		for (Integer groupIndex : selectedGroups) {
			int start = groupIndex * WORD_GROUP_SIZE; //inclusive 
			int end = Math.min(start + WORD_GROUP_SIZE, this.allTranslations.size()); //exclusive
			selectedTranslations.addAll(this.allTranslations.subList(start, end));
		}
		
		return selectedTranslations;
	}
	
	
	/**
	 * Snapshots the current states and binds settingItemStates directly to the checkboxes. The
	 * messages are filled by loop position while the states are indexed by ordinal; these line up
	 * only because the constants come back in ordinal order.
	 */
	private View.OnClickListener createSettingsOnClickListener() { 
		return new View.OnClickListener() {
			public void onClick(View v) {
				EasyTracker.getTracker().trackPageView("/topbar/settings_click/" + getShortClassName());
				// The dialog edits settingItemStates in place, so this copy is what revertSettings
				// restores if validation fails or the dialog is cancelled.
				final boolean[] settingsBeforeChange = new boolean[settingItemStates.length];
				System.arraycopy(settingItemStates, 0, settingsBeforeChange, 0, settingItemStates.length);

				CharSequence[] settingMessages = new CharSequence[BelteTraActivityBase.this.getSettingChoices().length];
				int i = 0;
				for (Enum<? extends SettingsIf> setting : BelteTraActivityBase.this.getSettingChoices()) {
					settingMessages[i] = ((SettingsIf) setting).getMessage();
					i++;
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(BelteTraActivityBase.this);
				builder.setTitle("Settings");
				builder.setMultiChoiceItems(settingMessages, settingItemStates,
						new DialogInterface.OnMultiChoiceClickListener() {
							public void onClick(DialogInterface dialog, int which,
									boolean isChecked) {
							}
						});
				builder.setPositiveButton("Ok", createSettingsChangeDialog(settingsBeforeChange));
				// Back or an outside tap drops the toggles, which the dialog made in place.
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						revertSettings(settingsBeforeChange);
					}
				});
				builder.show();
			}
		};
	}
	
	/**
	 * Returns the part after the last dot, so com.beltetra.client.SayIt gives SayIt. Anonymous and
	 * local classes have no canonical name, which gives null, and the tracked path then ends in
	 * "null".
	 */
	private String getShortClassName() {
		String name = null;
		try {
			name = this.getClass().getCanonicalName();
			if (name == null || name.length() == 0) {
				return null;
			}
			int start = name.lastIndexOf(".");
			name = name.substring(start + 1);
			if (name == null || name.length() == 0) {
				name = this.getClass().getCanonicalName();			
			}
		} catch (Exception e) {
			e.printStackTrace();
			name = null;
		}
		return name;
	}
	

	
	/**
	 * On Ok, the subclass judges the toggled states. Valid states are saved under each enum
	 * constant's name, so renaming a constant loses its saved value, and then onSettingsChanged
	 * runs. Invalid states show an error and are rolled back to the snapshot.
	 */
	protected DialogInterface.OnClickListener createSettingsChangeDialog(final boolean[] settingsBeforeChange) { 
		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (!hasInvalidSettings()) {
					SharedPreferences settings = getSharedPreferences(getSettingsFileName(), MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					for (Enum<? extends SettingsIf> setting: BelteTraActivityBase.this.getSettingChoices()) {
		  			editor.putBoolean(setting.name(), BelteTraActivityBase.this.getSetting(setting));
					}
					editor.commit();
					onSettingsChanged();
				} else { 
					(new AlertDialog.Builder(BelteTraActivityBase.this)).setTitle("Oops").setMessage("At least one of the language audio or display options must be selected").show();
					revertSettings(settingsBeforeChange);
				}
			}
		};
	}
	

}
