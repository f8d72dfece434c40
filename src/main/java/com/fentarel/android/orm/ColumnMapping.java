/*
 * Plain holder pairing a reflected Java field with its column name, field name, data type and
 * uniqueness flag.
 */
package com.fentarel.android.orm;

import java.lang.reflect.Field;

public class ColumnMapping
{
    public Field field;
    public String columnName;
    public String fieldName;
    public String dataType;
    public boolean hasUnique;
}
