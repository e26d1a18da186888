package com.lorrato.model;

import java.util.Date;

/**
 * A recent broadcast: its title, date and the stream that plays it.
 */
public class BTVRecent {

	private int id;

	private String title;

	private String stream;

	private Date date;

	public BTVRecent(int id, String title, String stream, Date date) {
		this.id = id;
		this.title = title;
		this.stream = stream;
		this.date = date;
	}

	public String getTitle() {
		return title;
	}

	public Date getDate() {
		return date;
	}

	public String getUrl() {
		return stream;
	}

}
