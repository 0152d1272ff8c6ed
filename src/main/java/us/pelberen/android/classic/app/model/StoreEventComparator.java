/*
 * Orders stores by the start date of the first event in each store's list. A store without events
 * throws IndexOutOfBoundsException.
 */
package us.pelberen.android.classic.app.model;

import java.util.Comparator;
import java.util.Date;

public class StoreEventComparator implements Comparator<Store> {

	public StoreEventComparator(){
		
	}
	
    public int compare(Store store1, Store store2)
    { 
    	Date one = store1.events().get(0).getEventStart();
    	Date two = store2.events().get(0).getEventStart();
    	return one.compareTo(two);
    }
    
}
