/*
 * Base for stored entities: an int id that starts at -1, plus the constant column name for it.
 */
package com.fentarel.android.orm;

public class EntityBase
{
    public static final String ID_COLUMN_NAME = "id";
    
    public int id = -1;
   
}
