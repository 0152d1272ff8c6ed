/*
 * Holds one store event: headline, description, link, owning store and a date range parsed from
 * day strings. Each instance gets a random id, which ContentCatalog.fetchEvent matches against a
 * URI's last path segment.
 */
package us.pelberen.android.classic.app.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class Event {
	
	public static final String MIME_TYPE = "vnd.android.cursor.item/vnd.pelberen.event";

	// Local ID for Android
	private Long _identifier = new Long(new Random().nextLong());
	
	private Date _eventStart;
	private Date _eventEnd;
	
	private String _headline;
	private String _description;
	
	private String _url;
	
	private Store _store;
	
	public Event(String headline, String desc, String promoStart, String promoEnd, String eventStart, String eventEnd, String url) throws ParseException {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Days arrive as yyyy-MM-dd. Adding the times makes the range cover whole days: from
		// 00:00:00 on the start day to 23:59:59 on the end day. A malformed day throws
		// ParseException.
		_eventStart = sdf.parse(eventStart + " 00:00:00");
		_eventEnd = sdf.parse(eventEnd + " 23:59:59");
		_headline = headline;
		_description = desc;
		_url = url;
	}
	
	public long identifier() {
        return _identifier;
    }
	
	public Date getEventStart() {
		return _eventStart;
	}

	public String getHeadline() {
		return _headline;
	}

	public String getUrl() {
		return _url;
	}

	public Date getEventEnd() {
		return _eventEnd;
	}

	public Store getStore() {
		return _store;
	}

	public void setStore(Store store) {
		_store = store;
	}

	public String getDescription() {
		return _description;
	}

}
