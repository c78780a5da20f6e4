package it.codegen.mobile.dialogtraveller.util;

import it.codegen.mobile.dialogtraveller.objects.HotelResultObject;

import java.util.Comparator;

/***
 * HotelResult comparator based on price
 * 
 * *
 */
public class SortByPrice implements Comparator<HotelResultObject> {

    SortByPrice() {}

    @Override
    public int compare(HotelResultObject o1, HotelResultObject o2) {
        double price1 = o1.getPrice();
        double price2 = o2.getPrice();

        //Ensure all values are valid
        //If a price is negative, put it at the end of the list
        if (price1 < 0)
            price1 = Integer.MAX_VALUE;
        if (price2 < 0)
            price2 = Integer.MAX_VALUE;

        if (price2 < price1)
            return 1;
        else if (price2 > price1)
            return -1;
        else
            return 0;
    }

}
