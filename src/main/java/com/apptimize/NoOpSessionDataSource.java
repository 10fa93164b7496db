package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class NoOpSessionDataSource
    implements SessionDataSource
{

    final ScreenSource screenSource;

    public NoOpSessionDataSource(ScreenSource source)
    {
        screenSource = source;
    }

    @Override
    public void onStop()
    {
    }

    @Override
    public void onStart()
    {
    }

    @Override
    public String lookup(String filterKey)
    {
        return null;
    }

    @Override
    public List<JSONObject> getEntries()
    {
        return new ArrayList<JSONObject>();
    }

    @Override
    public int count()
    {
        return 0;
    }

    @Override
    public JSONObject getSummary()
    {
        return null;
    }
}
