package com.quavilio.commons.util;

/**
 * A media type such as "application/json", sent in the Accept and Content-Type headers.
 */
public class MediaType {

	private final String type;

	public MediaType(String type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return type;
	}

}
