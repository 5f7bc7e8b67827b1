/*
 * Describes the media attached to a point: up to three photo references, a sound, a text-to-speech
 * flag and a filters string. It converts them to and from JSON and offers predicates that classify
 * the point. The predicates look only at the text of the first photo, using case-sensitive suffix
 * and prefix tests, so "clip.MP4" is not a video.
 */
package com.brirolio.maplib;

import org.json.JSONException;
import org.json.JSONObject;

public class PointX {
	public String photo;
	public String photo2;
	public String photo3;
	public String sound;
	public boolean ttsok;
	public String filters;

	private void init()
	{
		photo=null;
		photo2=null;
		photo3=null;
		sound=null;
		ttsok=false;
		filters=null;
	}
	
	public PointX()
	{
		init();
	}
	
	public PointX(JSONObject j)
	{
		init();
		if (j==null) return;
		try {
			if (j.has("Photo")) photo=j.getString("Photo");
			if (j.has("Photo2")) photo2=j.getString("Photo2");
			if (j.has("Photo3")) photo3=j.getString("Photo3");
			if (j.has("Sound")) sound=j.getString("Sound");
			if (j.has("TTS")) ttsok=j.getBoolean("TTS");
			if (j.has("Filters")) filters=j.getString("Filters");
		} catch (JSONException e) {}		
	}
	
	/**
	 * Unlike isempty, this writes empty strings. Only null fields are omitted, and TTS is written
	 * in every case.
	 */
	public JSONObject createjson() {
		JSONObject j=new JSONObject();
		try {
			if (photo!=null) j.put("Photo", photo);
			if (photo2!=null) j.put("Photo2", photo2);
			if (photo3!=null) j.put("Photo3", photo3);
			if (sound!=null) j.put("Sound", sound);
			j.put("TTS", ttsok);
			if (filters!=null) j.put("Filters", filters);
		} catch (JSONException e) {}
		return j;
	}
	
	/**
	 * ttsok is not consulted, so a point with only TTS enabled still counts as empty.
	 */
	public boolean isempty() {
		if (photo!=null) if (!photo.isEmpty()) return false;
		if (photo2!=null) if (!photo2.isEmpty()) return false;
		if (photo3!=null) if (!photo3.isEmpty()) return false;
		if (sound!=null) if (!sound.isEmpty()) return false;
		if (filters!=null) if (!filters.isEmpty()) return false;
		return true;
	}

	
	
	/**
	 * True only for a single plain local image: photo is non-empty and not .mp4, .pdf or http, and
	 * photo2, photo3 and sound hold nothing, with TTS off and filters null. An empty filters
	 * string already makes this false, while isempty treats it as nothing.
	 */
	public boolean isonlyonepicture() {
		if (photo2!=null) if (!photo2.isEmpty()) return false;
		if (photo3!=null) if (!photo3.isEmpty()) return false;
		if (sound!=null) if (!sound.isEmpty()) return false;
		if (photo == null) return false;
		if (photo.isEmpty()) return false;

		if (photo.endsWith(".mp4")) return false;
		if (photo.endsWith(".pdf")) return false;
		if (photo.startsWith("http")) return false;
		if (ttsok) return false;
		if (filters!=null) return false;
		return true;
	}

	/**
	 * photo3 is not checked, and a .pdf first photo still returns true.
	 */
	public boolean isdiaporama() {
		if (photo2 == null) return false;
		if (photo == null) return false;
		if (photo2.isEmpty()) return false;
		if (photo.isEmpty()) return false;
		
		if (photo.endsWith(".mp4")) return false;
		return true;
	}

	public boolean isvideo() {
		if (photo == null) return false;
		if (photo.isEmpty()) return false;
		
		if (photo.endsWith(".mp4")) return true;
		return false;
	}

	public boolean ispdf() {
		if (photo == null) return false;
		if (photo.isEmpty()) return false;
		
		if (photo.endsWith(".pdf")) return true;
		return false;
	}
	
	/**
	 * The prefix test also matches "https".
	 */
	public boolean ishttp() {
		if (photo == null) return false;
		if (photo.isEmpty()) return false;
		
		if (photo.startsWith("http")) return true;
		return false;
	}

	public boolean hassound() {
		if (sound == null) return false;
		if (sound.isEmpty()) return false;
		return true;
	}

	
	
}
