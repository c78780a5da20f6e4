/*
 * Orders ResultObject by name with String.compareTo, which is case-sensitive, so "Zoo" sorts
 * before "apple"; a null name throws.
 */
package it.codegen.mobile.dialogtraveller.util;

import it.codegen.mobile.dialogtraveller.objects.ResultObject;

import java.util.Comparator;

/***
 * Result comparator based on name
 * 
 * *
 */
public class SortByName implements Comparator<ResultObject > {

    SortByName() {}

    @Override
    public int compare(ResultObject o1, ResultObject o2) {
        String name1 = o1.getName();
        String name2 = o2.getName();
        return name1.compareTo(name2);
    }

}
