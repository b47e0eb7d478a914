/*
 * Pages through the selected translations one per screen, showing each picture with its pinyin
 * and, if the setting is on, its Chinese characters, and plays each page's audio as it comes into
 * view unless muted. TranslationAdapter builds a TranslationFragment per position, and each
 * fragment reads its Translation from the activity's selectedTranslations by that position, so
 * that list drives the page count, the titles and the content. A long press on a picture starts
 * Mandarin speech recognition, and onActivityResult lists the recognised phrases, marking those
 * equal to the current page's characters. Changes to settings or word groups refresh the adapter,
 * so the pages are rebuilt.
 */
package com.beltetra.client;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.viewpagerindicator.TitlePageIndicator;
import com.viewpagerindicator.TitleProvider;

import java.util.List;

public class CueIt extends BelteTraActivityBase {
	
	/**
	 * Request code that ties the recognition launch to its result; onActivityResult lists only
	 * results that carry this code.
	 */
	private static final int VOICE_RECOGNITION_REQUEST_CODE = 1234;
	
	private TitlePageIndicator titleIndicator;
	private FragmentPagerAdapter fragmentAdapter;
	private ViewPager viewPager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.cueit);
		super.onCreate(savedInstanceState);
		
		// Setup viewpager
		fragmentAdapter = new TranslationAdapter(getSupportFragmentManager());
		viewPager = (ViewPager)findViewById(R.id.pager);
	    viewPager.setAdapter(fragmentAdapter);
	    
	    titleIndicator = (TitlePageIndicator)findViewById(R.id.titles);
	    titleIndicator.setViewPager(viewPager);
	    titleIndicator.setOnPageChangeListener(createPageChangeListener());
	    titleIndicator.setFooterIndicatorStyle(TitlePageIndicator.IndicatorStyle.Triangle);
	
	    // ViewPager does not fire onPageSelected for the page shown first, so the first
	    // translation's audio is started here, which needs at least one selected translation.
	    if (!getSetting(Setting.MUTE))
	    	playAudioResource(selectedTranslations.get(0));
	}
	
	private void startVoiceRecognitionActivity(boolean useWebSearchModel) {
        // Asks for up to 40 guesses in Mandarin written in simplified characters, so they can be
        // compared with Translation.chinese. The only caller passes false, so the free-form model
        // is used.
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "SayIt!");
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, useWebSearchModel ? RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH : RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 40);
        intent.putExtra(RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE, true);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "cmn-Hans-CN");
        startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
    }

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed recognitions and other request codes skip the dialog, and super
        // still sees every result.
        if (requestCode == VOICE_RECOGNITION_REQUEST_CODE && resultCode == RESULT_OK) {
        	List<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        	
        	// The expected answer is the page shown when the result arrives. The comparison is on
        	// the whole string and ignores case, so with matches [A, B] and B equal to expected,
        	// the entries read "1. A" and "2. B (correct)".
        	String expected = selectedTranslations.get(viewPager.getCurrentItem()).chinese;
        	CharSequence[] matchMessages = new CharSequence[matches.size()];
        	// count is one-based for the label, so count-1 is the array index.
        	int count = 1;
        	for (String match : matches) {
				String msg = count + ". " + match;
				if (expected.equalsIgnoreCase(match)) {
					msg += " (correct)";
				}
				matchMessages[count-1] = msg;
				count++;
			}
            
        	// All items start unchecked and neither listener changes any state, so the dialog only
        	// displays the numbered results.
        	boolean[] checkedItems = new boolean[matchMessages.length];
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
        	.setTitle("Translations ")
            .setMultiChoiceItems(
                matchMessages,
                checkedItems,
                new DialogInterface.OnMultiChoiceClickListener() {
                	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                	}
                }                
            )
            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int which) {
            	}
            });
            builder.show();
    	}
        super.onActivityResult(requestCode, resultCode, data);
    }
	
	private ViewPager.OnPageChangeListener createPageChangeListener() {
		return new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
            	Log.d(TAG, "PageSelected");
            	if (!getSetting(Setting.MUTE))
            		playAudioResource(selectedTranslations.get(position));
            }
        };
	}
	
	/**
	 * Options this activity offers through getSettingChoices, each carrying its display text.
	 */
	private enum Setting implements SettingsIf {
		MUTE("Mute"), 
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
		return false;
	}

	@Override
	void onSettingsChanged() {
		// Rebuilding the pages applies a changed SHOW_CHINESE_CHARACTER to the text under each
		// picture.
		fragmentAdapter.notifyDataSetChanged();
	}

	@Override
	String getSettingsFileName() {
		return "cueit";
	}

	@Override
	void onSelectedWordGroupsChanged() {
		// The indicator is refreshed too, so its titles follow the new list and count.
		fragmentAdapter.notifyDataSetChanged();
		titleIndicator.notifyDataSetChanged();
	}
	
	/**
	 * The page for one translation. Its position comes from the arguments, so the framework can
	 * recreate it with the default constructor, and it must be attached to a CueIt.
	 */
	public static class TranslationFragment extends Fragment {
		
		@Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			CueIt activity = (CueIt)getActivity();
			int position = getArguments().getInt("position");
			final Translation translation = activity.selectedTranslations.get(position);
			Log.d(TAG, "createView: " + translation.english);
			View view = inflater.inflate(R.layout.cueit_item, container, false);
			ImageView imageView = (ImageView)view.findViewById(R.id.imgTranslation);
			imageView.setImageDrawable(getResources().getDrawable(translation.getImageResource()));
			View.OnClickListener onClickListener = createClickListener(translation, activity);
			imageView.setOnClickListener(onClickListener);
			// Returning true consumes the long press, so the click listener does not also play
			// audio. The result is judged against whichever page is current when it returns.
			imageView.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					activity.startVoiceRecognitionActivity(false);
					return true;
				}
			});
			TextView text = (TextView)view.findViewById(R.id.txtTranslation);
			// With pinYin "ni3 hao3" and the setting on, this gives two lines, the pinyin and then
			// the characters; with it off, only the pinyin.
			text.setText(translation.pinYin + (activity.getSetting(Setting.SHOW_CHINESE_CHARACTER) ? "\n" + translation.chinese : ""));
			text.setOnClickListener(onClickListener);
	        return view;
	    }

		private View.OnClickListener createClickListener(final Translation translation, final CueIt activity) {
			return new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.playAudioResource(translation);
				}
			};
		}
		
		@Override
		 public void onSaveInstanceState(Bundle outState) {
		    // Stores a fixed entry, so the saved bundle is never empty before the fragment's own
		    // state is added.
		    outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		    super.onSaveInstanceState(outState);
		}
	}
	
	/**
	 * Non-static so it can read the activity's selectedTranslations; positions, page count and
	 * titles all come from that list.
	 */
	public class TranslationAdapter extends FragmentPagerAdapter implements TitleProvider {
		public TranslationAdapter(FragmentManager fm) {
		    super(fm);
		}
		
		@Override
		public Fragment getItem(int position) {			
			Log.d(TAG, "getItem: " + position);
			// A new fragment carries only its position; the translation is looked up when its view
			// is created.
			TranslationFragment fragment = new TranslationFragment();
			Bundle bundle = new Bundle();
            bundle.putInt("position", position);
            fragment.setArguments(bundle);
			return fragment;
		}
		
		@Override
		public int getCount() {
			return selectedTranslations.size();
		}

		@Override
		public String getTitle(int position) {
			return selectedTranslations.get(position).english;
		}

		@Override
		public int getItemPosition(Object object) {		
			// POSITION_NONE tells ViewPager that no page keeps its place, so notifyDataSetChanged
			// drops every page and rebuilds its view from the current list and settings.
			return POSITION_NONE;
		}
	}
}
