/*
 * Builds a JSON object with three integer entries, 0, 4 and 8, whose keys come from a static
 * string table filled when the class loads.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

final class OffsetsJson extends JSONObject {
    /**
     *  define offset map
     */
    OffsetsJson() {
        // A JSONException from put is logged rather than thrown, so the object may hold only the
        // entries added before the failure.
        try {
            this.put(strings[3], 0);

            this.put(strings[0], 4);

            this.put(strings[1], 8);

        } catch (JSONException e) {
            Logger.logErrorWithError(LogTags.json, strings[2], e);
        }
    }

    private static final String[] strings;

    // Decodes the obfuscated key strings
    static {
        String[] encoded = {"", "", "", ""};
        String[] strs = new String[4];
        for (int n = 0; n < strs.length; n++) {
            char[] data = encoded[n].toCharArray();
            int pos = 0;
            while (pos < data.length) {
                // The key cycles by position modulo 5, so position 3 is XORed with 56.
                data[pos] ^= pos % 5 == 0 ? 40 :
                        pos % 5 == 1 ? 95 :
                                pos % 5 == 2 ? 86 :
                                        pos % 5 == 3 ? 56 :
                                                116;
                pos++;
            }
            strs[n] = new String(data).intern();
        }
        strings = strs;
    }


}
