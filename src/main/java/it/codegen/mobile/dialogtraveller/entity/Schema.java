/*
 * Defines a contract for rows that insert, delete, update or read data using column lists and
 * criteria strings, and that fill their properties from a ResultSet.
 */
package it.codegen.mobile.dialogtraveller.entity;

import java.sql.ResultSet;
import java.util.List;

public interface Schema {

    long insertRow(Schema row);

    boolean deleteRow(Schema row, String criteria);

    boolean updateRow(Schema row, String[] modified_fields, String criteria);

    List<?>  read(String[] required_fields, String criteria);

    void setProperty(String property, ResultSet rs, Schema elem);
}
