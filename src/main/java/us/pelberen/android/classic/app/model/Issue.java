/*
 * Holds one comic issue's catalogue data, filled in field by field through setValueForKey and the
 * add methods. Each of those setters also appends lowercased text to a running search buffer,
 * which matchesQuery scans. Issues sort newest publish day first, then by series name. isFavorite
 * looks up "Label: value" keys in a preferences-style map, and favoriteCursor exposes the same
 * labels and values as cursor rows, so the label texts in the two methods must stay in step.
 */
package us.pelberen.android.classic.app.model;

import android.database.Cursor;
import android.database.MatrixCursor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class Issue implements Comparable<Issue>
{
	public static final String MIME_TYPE = "vnd.android.cursor.item/vnd.pelberen.issue";
	public static final String NAME = "_name";
	public static final String CREATORS = "_creators";
	
	/**
	 * Returns the value stored under the "identifier" key. It is "" until that key is set, unlike
	 * identifier(), which is random for each instance.
	 */
	public String persistentId()
	{
		return _diamondId;
	}
	
	// These are the instance variables for this class
	private int _week = -1;
	private ArrayList<String> _illustrators = new ArrayList<String>();
	private ArrayList<String> _coverIllustrators = new ArrayList<String>();
	private ArrayList<String> _writers = new ArrayList<String>();
	private String _publisher = "Unknown Publisher";
	private String _series = "Unknown Series";
	private Date _publishDate = new Date();
	private String _price = "Unknown Price";
	private String _diamondId = "";
	private String _format = "Comic Book";
	
	private String _cover = null;
	private String _thumb = null;
	
	private String _issue = "";
	
	private String _description = "No description provided.";
	
	private boolean _mature = false;
	private boolean _reprint = false;
	private boolean _variant = false;
	
	
	/**
	 * Grows with every searchable setter call and is never cleared. Setting the same key twice
	 * leaves both values searchable.
	 */
	private StringBuffer searchString = new StringBuffer();
	public void addIllustrator(String illustrator)
	{
		// A null name throws NullPointerException here, before anything is added to the list.
		searchString.append(" " + illustrator.toLowerCase());
		_illustrators.add(illustrator);
	}
	
	public void addCoverIllustrator(String illustrator)
	{
		searchString.append(" " + illustrator.toLowerCase());
		_coverIllustrators.add(illustrator);
	}
	
	public void addWriter(String writer)
	{
		searchString.append(" " + writer.toLowerCase());
		_writers.add(writer);
	}
	
	/**
	 * Unknown keys are silently ignored. For "mature", "variant" and "reprint", only the key's
	 * presence matters: the value is never read, so the flag becomes true even for "false".
	 */
	public void setValueForKey(String key, String value)
	{
		
		if(key.equals("series"))
		{
			_series = value;
			searchString.append(" " + value.toLowerCase());
		}
		else if(key.equals("publish_date"))
		{
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			// If the text is not in yyyy-MM-dd form, the parse fails and the previous date stays,
			// which is the creation time by default. The raw text is still appended to the search
			// buffer.
			try {
				_publishDate = sdf.parse(value);
			} catch (ParseException e) {}
			searchString.append(" " + value.toLowerCase());
		}
		else if(key.equals("price"))
		{
			// Maps the feed's bare "Unknown" to the same text as the field default, so both cases
			// display identically.
			if(value.equals("Unknown"))
			{
				value = "Unknown Price";
			}
			_price = value;
			searchString.append(" " + value.toLowerCase());
		}
		else if(key.equals("publisher"))
		{
			if(value.equals("Unknown"))
			{
				value = "Unknown Publisher";
			}
			_publisher = value;
			searchString.append(" " + value.toLowerCase());
		}
		else if(key.equals("cover"))
		{
			_cover = value;
		}
		else if(key.equals("thumbnail"))
		{
			_thumb = value;
		}
		else if(key.equals("issue"))
		{
			_issue = value;
			searchString.append(" " + value.toLowerCase());
		}
		else if(key.equals("description"))
		{
			_description = value;
			searchString.append(" " + value.toLowerCase());
		}
		else if(key.equals("identifier"))
		{
			_diamondId = value;
			searchString.append(" " + value.toLowerCase());
		}
		else if(key.equals("mature"))
		{
			_mature = true;
			// Adds two words, so a search for either "mature" or "adults" finds flagged issues.
			searchString.append(" mature adults");
		}
		else if(key.equals("variant"))
		{
			_variant = true;
		}
		else if(key.equals("reprint"))
		{
			_reprint = true;
		}
		else if(key.equals("format"))
		{
			_format = value;
			searchString.append(" " + value.toLowerCase());
		}
	}
	
	public String publisher() {
		return _publisher;
	}
	
	public Issue(int week)
	{
		_week = week;
	}

	public int week() {
		return _week;
	}
	
	/**
	 * Compares days only, since the formatted dates drop the time of day. yyyy-MM-dd strings sort
	 * lexically in date order, and comparing two against one reverses that to put newer issues
	 * first. For example, if this issue is 2013-05-01 and another is 2013-05-08, the result is
	 * positive, so this one sorts after. On the same day, series names sort ascending.
	 */
	public int compareTo(Issue another) {
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		
		String one = sdf.format(publishDate());
		String two = sdf.format(another.publishDate());
		
		if(!one.equals(two))
		{
			return two.compareTo(one);
		}
		else
		{
			return _series.compareTo(another.series());
		}
	}
	
	public String series() {
		return _series;
	}
	
	/**
	 * A fresh random value for each object, so it is not stable across runs or reloads.
	 */
	Long _identifier = new Random().nextLong();

	public Long identifier() {
		return _identifier;
	}

	public String issue() {
		
		return _issue;
	}

	/**
	 * For example, series "Saga" with issue "12" gives "Saga 12".
	 */
	public String shortName() {
		String name = series();
		String issueNumber = issue();
		if(issueNumber != null)
		{
			name += " " + issueNumber;
		}
		return name;
	}
	
	public String description() {
		return _description;
	}

	public String price() {
		return _price;
	}

	public String releaseDate() {
		// Output depends on the default locale, e.g. "May 01, 2013".
		SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");
		return sdf.format(_publishDate);
	}

	public Date publishDate() {
		return _publishDate;
	}

	/**
	 * Joins names with ", ", e.g. ["A", "B"] gives "A, B". An empty list gives "".
	 */
	public String writersString() {
		String writersString = "";
		for (String writer : _writers) {
			if(writersString.length() > 0)
			{
				writersString += ", ";
			}
			writersString += writer;
		}
		return writersString;
	}
	
	public String illustratorsString() {
		String illustratorsString = "";
		for (String illustrator : _illustrators) {
			if(illustratorsString.length() > 0)
			{
				illustratorsString += ", ";
			}
			illustratorsString += illustrator;
		}
		return illustratorsString;
	}

	/**
	 * Returns the live list, so items added through it skip the search buffer.
	 */
	public List<String> writers() {
		return _writers;
	}

	public List<String> illustrators() {
		return _illustrators;
	}

	/**
	 * Returns the text after the last "/", e.g. ".../covers/abc.jpg" gives "abc.jpg". A value
	 * without "/" is returned whole.
	 */
	public String coverFile() {
		if(_cover != null)
		{
			String tokens[] = _cover.split("/");
			return tokens[tokens.length - 1];
		}
		else 
		{
			return null;
		}
	}
	
	public String coverUrl() {
		return _cover;
	}
	
	public String thumbUrl() {
		return _thumb;
	}	
	
	public String thumbFile() {
		if(_thumb != null)
		{
			String tokens[] = _thumb.split("/");
			return tokens[tokens.length - 1];
		}
		else 
		{
			return null;
		}
	}
	
	public boolean isMature() {
		return _mature;
	}

	public boolean matchesQuery(String query) {
		// The buffer is lowercase and contains() is case-sensitive, so the caller must lowercase
		// the query. An empty query matches every issue.
		String search = searchString.toString();
		
		return search.contains(query);
	}
	
	/**
	 * Only key presence counts, not the stored value. Checks run series, publisher, illustrators,
	 * cover illustrators, then writers, and return on the first hit.
	 */
	public boolean isFavorite(Map<String, ?> values)
	{
		if(values.containsKey("Series: " + series()))
		{
			return true;
		}
		else if(values.containsKey("Publisher: " + publisher()))
		{
			return true;
		}
		else 
		{
			for (String artist : _illustrators) {
				if(values.containsKey("Illustrator: " + artist))
					return true;
			}
			for (String artist : _coverIllustrators) {
				if(values.containsKey("Cover Illustrator: " + artist))
					return true;
			}
			for (String writer : _writers) {
				if(values.containsKey("Writer: " + writer))
					return true;
			}
		}

		return false;
		
	}

	/**
	 * Rows are Series, then Publisher, then one row for each illustrator, cover illustrator and
	 * writer, with _id numbered 0 upward. For example, one illustrator and no other credits gives
	 * ids 0, 1 and 2.
	 */
	public Cursor favoriteCursor() {
		String cols[] = new String[3];
		cols[0] = "_id";
		cols[1] = "_field";
		cols[2] = "_value";
		
		MatrixCursor cursor = new MatrixCursor(cols);
		
		int count = 0;
		ArrayList<Object> row = new ArrayList<Object>();
		row.add(new Long(count++));
		row.add("Series");
		row.add(series());
		cursor.addRow(row);
		
		
		row = new ArrayList<Object>();
		row.add(new Long(count++));
		row.add("Publisher");
		row.add(publisher());
		cursor.addRow(row);
		
		for (String artist : _illustrators) {
			row = new ArrayList<Object>();
			row.add(new Long(count++));
			row.add("Illustrator");
			row.add(artist);
			cursor.addRow(row);
		}
		for (String artist : _coverIllustrators) {
			row = new ArrayList<Object>();
			row.add(new Long(count++));
			row.add("Cover Illustrator");
			row.add(artist);
			cursor.addRow(row);
		}
		for (String artist : _writers) {
			row = new ArrayList<Object>();
			row.add(new Long(count++));
			row.add("Writer");
			row.add(artist);
			cursor.addRow(row);
		}
		
		return cursor;
	}

	public String format() {
		return _format;
	}

	public boolean isReprint() {
		return _reprint;
	}

	public boolean isVariant() {
		return _variant;
	}
}
