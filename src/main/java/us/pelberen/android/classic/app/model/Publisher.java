/*
 * Groups issues under one publisher name, along with a week number, an optional header title and a
 * random per-instance identifier. add skips an issue already in the list, but addAll does not.
 * compareTo orders publishers by issue count ascending.
 */
package us.pelberen.android.classic.app.model;

import java.util.ArrayList;
import java.util.Random;

public class Publisher implements Comparable<Publisher> {
	public static final String MIME_TYPE = "vnd.android.cursor.item/vnd.pelberen.publisher";
	public static final String NAME = "_name";
	public static final String ID = "_id";
	public static final String COUNT = "_count";
	public static final String LOGO = "_logo";
	public static final String PUBLISHER = "_publisher";
	
	private String _name;
	private ArrayList<Issue> issues;
    private Long _identifier = new Long(new Random().nextLong());
    
    private String _headerTitle = null;

    public Publisher(String name)
    {
    	_name = name;
    	issues = new ArrayList<Issue>();
    }

    private int _week = 0;
    
	public int week()
    {
    	return _week;
    }
    
    public void setWeek(int week)
    {
    	_week = week;
    }
	
    public String name()
    {
    	return _name;
    }
    
    public void add(Issue issue)
    {
    	// contains() relies on equals(). Issue does not override it, so only the same object
    	// counts as a duplicate.
    	if(!issues.contains(issue))
    	{
    		issues.add(issue);
    	}
    }
    
    public int size()
    {
    	return issues.size();
    }
    
	@Override
	public int compareTo(Publisher another) {
		
		// Fewer issues sort first. On equal counts, names sort descending: "A" versus "B" returns
		// a positive value, so "B" comes first.
		return (size() > another.size() ? 1 : (size() == another.size() ? another.name().compareTo(name()) : -1));
	}

	public void addAll(ArrayList<Issue> newIssues) {
		issues.addAll(newIssues);
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList<Issue> issues() {
		return issues;
	}

	public Long identifier() {
		return _identifier;
	}

	public void setHeaderTitle(String title) {
		_headerTitle = title;
	}

	public String headerTitle()
	{
		return _headerTitle;
	}

	public void clear() {
		issues.clear();
	}
}
