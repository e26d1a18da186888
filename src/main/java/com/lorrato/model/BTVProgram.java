package com.lorrato.model;

import com.quavilio.commons.util.DateFormatUtils;

import java.util.Date;

/**
 * A program of the schedule, with the start and end the feed gives as "yyyy-MM-dd HH:mm:ss".
 */
public class BTVProgram {

	private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

	private String title;

	private Date start;

	private Date end;

	public BTVProgram(String name, String start, String end) {
		this.title = name;
		this.start = DateFormatUtils.stringToDate(start, DATE_PATTERN);
		this.end = DateFormatUtils.stringToDate(end, DATE_PATTERN);
	}

	public String getTitle() {
		return title;
	}

	public Date getStart() {
		return start;
	}

	public Date getEnd() {
		return end;
	}

}
