/*
 * Orders events by start date, earliest first, using Date.compareTo.
 */
package us.pelberen.android.classic.app.model;

import java.util.Comparator;
import java.util.Date;

public class EventComparator implements Comparator<Event> {

    public int compare(Event event1, Event event2) {
        Date d1 = event1.getEventStart();
        Date d2 = event2.getEventStart();
        return d1.compareTo(d2);
    }

}
