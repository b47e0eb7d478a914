/*
 * Holds one word in English, pinyin and character form, together with the spoken alternatives that
 * are also accepted, and finds its picture and sound through reflection on the generated R
 * resource classes.
 */
package com.beltetra.client;

import java.util.Collections;
import java.util.Set;

public class Translation {
	public Translation(final String english, final String pinYin, final String chinese, final Set<String> homonyms) {
		this.english = english;
		this.pinYin = pinYin;
		this.chinese = chinese;
		// Callers get a read-only view of the set that was passed in.
		this.homonyms = Collections.unmodifiableSet(homonyms);
	}

	final String english;
	final String pinYin;
	final String chinese;
	final Set<String> homonyms;
	
	/**
	 * The resource is found by field name, such as beltetra_i_ice_cream for the English word
	 * "ice_cream". A missing field becomes an IllegalArgumentException.
	 */
	public int getImageResource() { 
		try {
			return R.drawable.class.getField(this.getImageResourceName()).getInt(null);
		} catch (Exception e) {
			e.printStackTrace();
			throw new IllegalArgumentException(e);
		}
	}
	
	/**
	 * Same lookup as getImageResource, but in R.raw, under beltetra_a_ followed by the English
	 * word.
	 */
	public int getAudioResource() { 
		try {
			return R.raw.class.getField(this.getAudioResourceName()).getInt(null);
		} catch (Exception e) {
			e.printStackTrace();
			throw new IllegalArgumentException(e);
		}
	}
	
	private String getImageResourceName() {
		return "beltetra_i_" + english;
	}
	
	private String getAudioResourceName() {
		return "beltetra_a_" + this.english;
	}
	
	/**
	 * loadTranslations uses this to drop words that lack either resource, so the later lookups on
	 * the words it keeps find their fields.
	 */
	public boolean resourcesExist() { 
		try {
			R.drawable.class.getField(this.getImageResourceName());
      R.raw.class.getField(this.getAudioResourceName());
			return true;
		} catch (SecurityException e) {
			throw new RuntimeException(e);
		} catch (NoSuchFieldException e) {
			return false;
		}
	}
	
}
