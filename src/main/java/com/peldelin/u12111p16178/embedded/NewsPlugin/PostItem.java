package com.peldelin.u12111p16178.embedded.NewsPlugin;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.format.Time;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A news, event or RSS item. The date is kept as a time and shown in the date format set, or, when
 * it could not be read, as the text that was given.
 */
public class PostItem implements Parcelable {
	/**
	 * Date format 0 is day first, 1 month first; any other value reads as 0.
	 */
	private static final String[] DATE_FORMATS = { "dd.MM.yyyy HH:mm", "MM/dd/yyyy hh:mm a" };
	private static final String[] DAY_MONTH_FORMATS = { "dd.MM", "MM/dd" };
	private static final long NO_TIME = Long.MIN_VALUE;

	public String title = "";
	public String description = "";
	public String link = "";
	public String urlImage = "";
	public String pathFile = "";
	public String date = "";
	public boolean isevent = false;
	private long time = NO_TIME;
	private int dateformat = 0;

	public PostItem copy() {
		PostItem copy = new PostItem();
		copy.title = title;
		copy.description = description;
		copy.link = link;
		copy.urlImage = urlImage;
		copy.pathFile = pathFile;
		copy.date = date;
		copy.isevent = isevent;
		copy.time = time;
		copy.dateformat = dateformat;
		return copy;
	}

	public void clear() {
		title = "";
		description = "";
		link = "";
		urlImage = "";
		pathFile = "";
		date = "";
		isevent = false;
		time = NO_TIME;
	}

	public void setDateformat(int format) {
		dateformat = (format >= 0 && format < DATE_FORMATS.length) ? format : 0;
	}

	public void setDate(long millis) {
		time = millis;
	}

	/**
	 * Reads an RSS date (RFC 822). False when the text is no such date.
	 */
	public boolean setDate(String rfc822) {
		try {
			time = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).parse(rfc822.trim()).getTime();
			return true;
		} catch (ParseException e) {
			return false;
		}
	}

	/**
	 * Reads any other date (RFC 3339); a text that is no date is kept to be shown as it is.
	 */
	public void parsedate(String text) {
		try {
			Time t = new Time();
			t.parse3339(text.trim());
			time = t.toMillis(false);
		} catch (RuntimeException e) {
			time = NO_TIME;
			date = text;
		}
	}

	public String getDate() {
		return time == NO_TIME ? date : format(DATE_FORMATS[dateformat]);
	}

	/**
	 * Day and month for the calendar icon, at most 5 characters.
	 */
	public String getDayMounth() {
		return time == NO_TIME ? "" : format(DAY_MONTH_FORMATS[dateformat]);
	}

	public String getTitleParse() {
		return parse(title);
	}

	public String getDescriptionParse() {
		return parse(description);
	}

	private String format(String pattern) {
		return new SimpleDateFormat(pattern, Locale.US).format(new Date(time));
	}

	/**
	 * The text without HTML markup, entities decoded.
	 */
	private static String parse(String html) {
		return Html.fromHtml(html).toString().replace("\uFFFC", "").trim();
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(link);
		dest.writeString(urlImage);
		dest.writeString(pathFile);
		dest.writeString(date);
		dest.writeInt(isevent ? 1 : 0);
		dest.writeLong(time);
		dest.writeInt(dateformat);
	}

	public static final Parcelable.Creator<PostItem> CREATOR = new Parcelable.Creator<PostItem>() {
		public PostItem createFromParcel(Parcel in) {
			PostItem item = new PostItem();
			item.title = in.readString();
			item.description = in.readString();
			item.link = in.readString();
			item.urlImage = in.readString();
			item.pathFile = in.readString();
			item.date = in.readString();
			item.isevent = in.readInt() == 1;
			item.time = in.readLong();
			item.dateformat = in.readInt();
			return item;
		}

		public PostItem[] newArray(int size) {
			return new PostItem[size];
		}
	};
}
