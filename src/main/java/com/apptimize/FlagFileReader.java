/*
 * Moves a flag file out of the cache into a shared holder. When run, it reads the file at the path
 * FlagStorage.cacheFile gives, stores the text and the file's last-modified time as a CacheEntry
 * in the shared AtomicReference, then deletes the file. With reset set, it afterwards creates an
 * empty file at the same path, whether or not one was read. The AtomicReference is its only
 * output, and it is left untouched when no regular file exists.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.util.Date;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicReference;

final class FlagFileReader implements Runnable {
    final AtomicReference fileFlagInfo;
    final Context context;
    final String filename;
    final boolean reset;

    FlagFileReader(Context context, String filename, AtomicReference fileFlagInfo, boolean reset) {
        this.context = context;
        this.filename = filename;
        this.fileFlagInfo = fileFlagInfo;
        this.reset = reset;
    }

    @Override
    public void run() {
        File canonicalFile = FlagStorage.cacheFile(this.context, this.filename);
        // Directories and absent paths skip reading, so the reference keeps whatever it held
        // before.
        if(canonicalFile.isFile()) {
            Scanner s = null;
            String str = null;

            try {
                s = new Scanner(canonicalFile, decodedStrings[0]);
                // Only the first token under the configured delimiter is read; an empty file makes
                // next() throw, which lands in the catch below.
                str = s.useDelimiter(decodedStrings[1]).next();
            } catch (Exception e) {
                Logger.logDebugLocal(FlagStorage.tag, decodedStrings[4] + e);
            } finally {
                if (s != null) {
                    s.close();
                }
            }

            // This still runs when reading failed, in which case the entry holds a null string;
            // the timestamp is taken before the delete so it reflects the file as found.
            this.fileFlagInfo.set( new CacheEntry( new Date(canonicalFile.lastModified()), str ) );
            canonicalFile.delete();

            Logger.logDebugLocal(FlagStorage.tag, decodedStrings[3] + canonicalFile.getAbsolutePath());
        }

        if(this.reset) {
            try {
                // createNewFile does nothing if the file still exists, for instance when the
                // delete above did not succeed.
                canonicalFile.createNewFile();
                Logger.logDebugLocal(FlagStorage.tag, decodedStrings[2] + canonicalFile.getAbsolutePath());
            } catch (Exception e) {
            }
        }
    }
    private static final String[] decodedStrings;
    static {
        // XOR-decodes the string table with a five-character key.
        final String[] encodedStrings = { "", "", "", "", "" };
        final String[] strings = new String[encodedStrings.length];
        for (int index = 0; index < encodedStrings.length; index++) {
            final char[] charArray = encodedStrings[index].toCharArray();
            for (int position = 0; position < charArray.length; position++) {
                int xorKey;
                switch (position % 5) {
                    case 0: {
                        xorKey = 10;
                        break;
                    }
                    case 1: {
                        xorKey = 78;
                        break;
                    }
                    case 2: {
                        xorKey = 18;
                        break;
                    }
                    case 3: {
                        xorKey = 86;
                        break;
                    }
                    default: {
                        xorKey = 104;
                        break;
                    }
                }
                charArray[position] = (char)(charArray[position] ^ xorKey);
            }
            strings[index] = new String(charArray).intern();
        }
        decodedStrings = strings;
    }
}
