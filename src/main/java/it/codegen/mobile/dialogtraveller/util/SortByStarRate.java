/*
 * Sorts the highest rating first. For ratings 5 and 3 it returns -1, so the 5-star result comes
 * earlier; equal ratings compare as 0.
 */
package it.codegen.mobile.dialogtraveller.util;

import it.codegen.mobile.dialogtraveller.objects.HotelResultObject;

import java.util.Comparator;

/***
 * Sort HotelResult objects by star rating 
 * 
 *
 */
public class SortByStarRate implements Comparator<HotelResultObject> {

    SortByStarRate() {}

    @Override
    public int compare(HotelResultObject o1, HotelResultObject o2) {
        float rate1 = o1.getStarRating();
        float rate2 = o2.getStarRating();

        if (rate1 < rate2)
            return 1;
        else if (rate1 > rate2)
            return -1;
        else
            return 0;
    }

}
