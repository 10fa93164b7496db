package com.apptimize;

import java.util.List;

class VariantCollector extends EventHandler
{
    final ConfigUpdate outer;
    final List variants;
    
    VariantCollector(ConfigUpdate tmp, List list)
    {
        outer = tmp;
        variants = list;
    }

    @Override
    public boolean handleEvent(SessionEvent sessionevent)
    {
        variants.add(sessionevent);
        return true;
    }

}
