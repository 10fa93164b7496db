/*
 * Event handler that appends every SessionEvent it receives to the caller's list, which it shares
 * rather than copies, and reports each event as handled.
 */
package com.apptimize;

import java.util.List;

class VariantCollector extends EventHandler
{
    final ConfigUpdate outer;
    final List variants;
    
    VariantCollector(ConfigUpdate update, List variants)
    {
        outer = update;
        this.variants = variants;
    }

    @Override
    public boolean handleEvent(SessionEvent event)
    {
        variants.add(event);
        return true;
    }

}
