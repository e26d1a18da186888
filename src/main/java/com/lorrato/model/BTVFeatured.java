package com.lorrato.model;

/**
 * A featured item: an image that opens a link.
 */
public class BTVFeatured {

	private String title;

	private String link;

	private String imageUrl;

	public BTVFeatured(String title, String link, String imageUrl) {
		this.title = title;
		this.link = link;
		this.imageUrl = imageUrl;
	}

	public String getLink() {
		return link;
	}

	public String getImageUrl() {
		return imageUrl;
	}

}
