/*
 * Holds the three lists the home screen shows. Each list starts empty so callers can add to it
 * directly, as the parser does through the getters. getCurrentProgram finds the programme airing
 * at a given time.
 */
package com.lorrato.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BTVHomeElements {

	private List<BTVRecent> recents = new ArrayList<BTVRecent>();
	
	private List<BTVFeatured> featureds = new ArrayList<BTVFeatured>();
	
	private List<BTVProgram> programs;
	
	public BTVHomeElements() {
		setPrograms(new ArrayList<BTVProgram>());
	}

	public List<BTVRecent> getRecents() {
		return recents;
	}

	public void setRecents(List<BTVRecent> recents) {
		this.recents = recents;
	}

	public List<BTVFeatured> getFeatureds() {
		return featureds;
	}

	public void setFeatureds(List<BTVFeatured> featureds) {
		this.featureds = featureds;
	}

	public List<BTVProgram> getPrograms() {
		return programs;
	}

	public void setPrograms(List<BTVProgram> programs) {
		this.programs = programs;
	}
	
	/**
	 * Returns the index of the first programme whose start is strictly before now and whose end is
	 * strictly after it, or -1 if none matches. A time exactly on a start or end boundary matches
	 * nothing, and every programme needs a non-null start and end.
	 */
	public int getCurrentProgram(Date now) {
		int currentProg = -1;
		
		for (int i = 0; i < programs.size(); i++) {
			if (now.getTime() > programs.get(i).getStart().getTime() && 
				now.getTime() < programs.get(i).getEnd().getTime()) {
				currentProg = i;
				break;
			}
		}
		
		return currentProg;
	}
}
