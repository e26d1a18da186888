/*
 * Turns a JSON home-screen response into a BTVHomeElements holding recent items, featured items
 * and programme schedule entries. The stream is read whole into a string, and then each of the
 * three sections is parsed on its own. A missing section or a non-object entry is skipped rather
 * than failing. Programmes arrive as an object keyed by name rather than as a list, so the input
 * gives them no order, and they are sorted by start time after parsing. A JSONException is
 * printed, and whatever was filled in before it is still returned.
 */
package com.lorrato.loader;

import android.support.v4.content.Loader;
import android.util.Xml;

import com.lorrato.model.BTVFeatured;
import com.lorrato.model.BTVHomeElements;
import com.lorrato.model.BTVProgram;
import com.lorrato.model.BTVRecent;
import com.quavilio.commons.loader.HttpDataLoader;
import com.quavilio.commons.util.DateFormatUtils;
import com.quavilio.commons.util.StreamUtils;

import java.io.InputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BTVHomeLoaderParser implements HttpDataLoader.DataLoaderParser<BTVHomeElements> {

	private static final String recentsElements = "recents";
	
	private static final String featuredElements = "destacats";
	
	private static final String programElements = "programacio";
	
	@Override
	public BTVHomeElements onDataLoaderParser(Loader<BTVHomeElements> loader, InputStream is,
			Xml.Encoding encode, long contentLength) {

		// Created before parsing so the caller always gets a non-null result, even when the body
		// is not valid JSON.
		BTVHomeElements elements = new BTVHomeElements();
		
		String result = StreamUtils.readInputStream(is);
		
        try {
        	JSONObject obj = new JSONObject(result);
        	
        	JSONArray recentsArray = obj.optJSONArray(recentsElements);
        	if (recentsArray != null) {
	            for (int i = 0; i < recentsArray.length(); i++) {
	            	JSONObject recent = recentsArray.optJSONObject(i);
	            	if (recent != null) {
	            		int id = recent.optInt("id");
	            		String title = recent.optString("title");
	            		String stream = recent.optString("stream");
	            		// The date string must use the pattern yyyy-MM-dd HH:mm:ss; what an empty
	            		// or malformed value turns into is up to DateFormatUtils.
	            		Date date = DateFormatUtils.stringToDate(recent.optString("date"), 
	            				"yyyy-MM-dd HH:mm:ss");
	            		elements.getRecents().add(new BTVRecent(id, title, stream, date));
	            	}
	            }
            }
        	
        	
        	JSONArray featuredArray = obj.optJSONArray(featuredElements);
        	if (featuredArray != null) {
	            for (int i = 0; i < featuredArray.length(); i++) {
	            	JSONObject featured = featuredArray.optJSONObject(i);
	            	if (featured != null) {
	            		elements.getFeatureds().add(new BTVFeatured(
	            				featured.optString("title"),
	            				featured.optString("enlace"),
	            				featured.optString("imagen")));
	            	}
	            }
            }
        	
        	// Programmes come as a JSON object rather than an array, so each key is visited
        	// through the iterator, and values that are not objects are skipped.
        	JSONObject programsObject = obj.optJSONObject(programElements);
        	if (programsObject != null) {
        		 Iterator<String> iter = programsObject.keys();
        		    while (iter.hasNext()) {
        		        String key = iter.next();
        		        JSONObject program = programsObject.optJSONObject(key);
        		        if (program != null) {
        		        	 elements.getPrograms().add(new BTVProgram(
     	            				program.optString("nom"),
     	            				program.optString("data"),
     	            				program.optString("fi")));
        		        }
        		    }
        		    // JSONObject does not guarantee key order, so sorting by start puts the list
        		    // in time order. getCurrentProgram in BTVHomeElements scans this list.
        		    Collections.sort(elements.getPrograms(), compareDates());
        	}
        	
            
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return elements;
        
	}
	
	/**
	 * Orders programmes by ascending start date, so getStart must be non-null for every programme
	 * in the list.
	 */
	private Comparator<BTVProgram> compareDates() {
		return new Comparator<BTVProgram>() {
			public int compare(BTVProgram o1, BTVProgram o2) {
				return o1.getStart().compareTo(o2.getStart());
			}
		};
	}

}
