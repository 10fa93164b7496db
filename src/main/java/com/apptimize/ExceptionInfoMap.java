/*
 * A map holding one entry that is built at construction. The exception is formatted by
 * ExceptionUtils, encoded by JsonMapper and stored under a fixed key, so the map can be passed
 * along as report data.
 */
package com.apptimize;

import java.util.HashMap;

class ExceptionInfoMap extends HashMap<String, Object>
{

    private static final String errorKey;
    final ErrorReporter reporter;
    final Exception exception;

    // XOR-decodes the obfuscated map key
    static 
    {
        String s1 = "";
        char ac[] = s1.toCharArray();
        for(int k = 0; k < ac.length; k++)
        {
            char c = '+';
            switch(k % 5)
            {
            case 0:
                c = '+';
                break;

            case 1:
                c = 'h';
                break;

            case 2:
                c = '`';
                break;

            case 3:
                c = '\177';
                break;

            default:
                c = '\030';
                break;
            }
            ac[k] = (char)(ac[k] ^ c);
        }
        s1 = (new String(ac)).intern();
        errorKey = s1;
    }

    /**
     * The entry is put during construction, so the map is already filled when the caller receives
     * it; a later put on the same key replaces the encoded exception.
     */
    ExceptionInfoMap(ErrorReporter reporter, Exception exception)
    {
        this.reporter = reporter;
        this.exception = exception;
        put(errorKey, JsonMapper.encode(ExceptionUtils.format(this.exception)));
    }
}
