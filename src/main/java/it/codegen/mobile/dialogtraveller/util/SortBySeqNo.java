package it.codegen.mobile.dialogtraveller.util;

import it.codegen.mobile.dialogtraveller.objects.ItineraryDay;

import java.util.Comparator;

/***
 * ItineraryDay comparator based on sequence number
 * 
 * *
 */
public class SortBySeqNo implements Comparator<ItineraryDay> {

    SortBySeqNo() {}

    @Override
    public int compare(ItineraryDay o1, ItineraryDay o2) {
        double seqno1 = o1.getSeqNo();
        double seqno2 = o2.getSeqNo();

        //Ensure all values are valid
        //If a sequence number is negative, put it at the end of the list
        if (seqno1 < 0)
        	seqno1 = Integer.MAX_VALUE;
        if (seqno2 < 0)
        	seqno2 = Integer.MAX_VALUE;

        if (seqno2 < seqno1)
            return 1;
        else if (seqno2 > seqno1)
            return -1;
        else
            return 0;
    }

}
