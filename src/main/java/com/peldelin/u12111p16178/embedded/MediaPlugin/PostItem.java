/*
 * A mutable media entry whose fields all start as empty strings. copy() takes a field-by-field
 * snapshot, and clear() restores the empty state, so one instance can be refilled for each parsed
 * item.
 */
package com.peldelin.u12111p16178.embedded.MediaPlugin;

/**
 * An audio (astrm) or video (url) item of the media list.
 */
public class PostItem {
	public String title = "";
	public String url = "";
	public String description = "";
	public String urlcover = "";
	public String astrm = "";
	public String pathcover = "";

	public PostItem copy() {
		PostItem copy = new PostItem();
		copy.title = title;
		copy.url = url;
		copy.description = description;
		copy.urlcover = urlcover;
		copy.astrm = astrm;
		copy.pathcover = pathcover;
		return copy;
	}

	public void clear() {
		title = "";
		url = "";
		description = "";
		urlcover = "";
		astrm = "";
		pathcover = "";
	}
}
