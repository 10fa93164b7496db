package com.apptimize;

/**
 * Routes each {@code a(<derived-type>)} call to {@link #visit(ao)}, so that subclasses
 * handle every event in one method.
 */
public abstract class BaseVisitor implements s4 {
    public abstract boolean visit(final ao event);

    @Override
    public boolean a(final f6 event) { return visit((ao)event);}

    @Override
    public boolean a(final oi event) { return visit((ao)event);}

    @Override
    public boolean a(final lv event) { return visit((ao)event);}

    @Override
    public boolean a(final sf event) { return visit((ao)event);}

    @Override
    public boolean a(final oe event) { return visit((ao)event);}

    @Override
    public boolean a(final qm event) { return visit((ao)event);}

    @Override
    public boolean a(final fu event) { return visit((ao)event);}

    @Override
    public boolean a(final ha event) { return visit((ao)event);}
}
