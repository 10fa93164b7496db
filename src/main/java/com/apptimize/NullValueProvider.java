package com.apptimize;

public class NullValueProvider implements ValueProvider {
    @Override
    public Object getValue(String key) {
        return null;
    }
}
