/*
 * A SessionDataSource that stores and returns nothing. commit and endTransaction do nothing,
 * lookup and getRecord return null, getRecords returns an empty list and count returns zero,
 * whatever was done before.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class NoOpSessionDataSource
    implements SessionDataSource
{

    final DatabaseHelper screenSource;

    public NoOpSessionDataSource(DatabaseHelper source)
    {
        screenSource = source;
    }

    @Override
    public void commit()
    {
    }

    @Override
    public void endTransaction()
    {
    }

    @Override
    public String lookup(String filterKey)
    {
        return null;
    }

    @Override
    public List<JSONObject> getRecords()
    {
        // A new list is built on each call, so a caller that adds to it does not change what later
        // calls return.
        return new ArrayList<JSONObject>();
    }

    @Override
    public int count()
    {
        return 0;
    }

    @Override
    public JSONObject getRecord()
    {
        return null;
    }
}
