/*
 * A map describing a view class, filled at construction. A fixed key maps to the short class name
 * from ClassNames.shortName, and an optional integer is stored under a key the caller supplies.
 * The fields keep the constructor inputs.
 */
package com.apptimize;

import java.util.HashMap;

final class ViewClassInfoMap extends HashMap<String, Object>
{

    private static final String classKey;

    // XOR-decodes the obfuscated map key
    static 
    {
        String s1 = "";
        char ac[] = s1.toCharArray();
        for(int k = 0; k < ac.length; k++)
        {
            char c = '\035';
            switch(k % 5)
            {
            case 0:
                c = '\035';
                break;

            case 1:
                c = 'x';
                break;

            case 2:
                c = 'i';
                break;

            case 3:
                c = '^';
                break;

            default:
                c = 'F';
                break;
            }
            ac[k] = (char)(ac[k] ^ c);
        }
        s1 = (new String(ac)).intern();
        classKey = s1;
    }

    final Class viewClass;
    final Integer extraValue;
    final String extraKey;

    ViewClassInfoMap(Class viewClass, Integer extraValue, String extraKey)
    {
        this.viewClass = viewClass;
        this.extraValue = extraValue;
        this.extraKey = extraKey;
        // viewClass must be non-null, since getName is called on it directly.
        put(classKey, ClassNames.shortName(this.viewClass.getName()));
        // A null extraValue leaves only the class entry, and extraKey then plays no part. If
        // extraKey equals the fixed class key, the integer replaces the class name.
        if(this.extraValue != null)
            put(this.extraKey, this.extraValue);
    }
}
