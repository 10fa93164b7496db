package com.apptimize;

import java.util.List;

class VariantCollector extends EventHandler
{
    final VariantSource outer;
    final List variants;
    
    VariantCollector(VariantSource tmp, List list)
    {
        outer = tmp;
        variants = list;
    }

    @Override
    public boolean onVariant(SessionEvent sessionevent)
    {
        variants.add(sessionevent);
        return true;
    }

}
