/*
 * Adds a built record to the EntryManager at once when the owner context's process reports itself
 * enabled. Otherwise it passes the builder and the batch queue to the owner's processor under a
 * fixed key.
 */
package com.apptimize;

class EntryAddTask implements Runnable {
    private static final String storeKey;

    // Decodes the obfuscated key string
    static {
        // Each character is XORed with one of five keys picked by its position modulo 5, and the
        // result is interned as the key used for the processor call.
        final char[] chars = "".toCharArray();
        int position = 0;
        while (position < chars.length) {
            final int key;
            switch (position % 5) {
                case 0:
                    key = 46;
                    break;
                case 1:
                    key = 11;
                    break;
                case 2:
                    key = 85;
                    break;
                case 3:
                    key = 55;
                    break;
                default:
                    key = 37;
                    break;
            }
            chars[position] = (char) (chars[position] ^ key);
            position++;
        }
        storeKey = new String(chars).intern();
    }

    final EntryManager manager;

    final RecordBuilder<?, ?> entryToAddBuilder;
    final EventBatchQueue entryStoreFlushing;

    EntryAddTask(EntryManager manager, RecordBuilder<?, ?> entryToAddBuilder, EventBatchQueue entryStoreFlushing) {
        this.manager = manager;
        this.entryToAddBuilder = entryToAddBuilder;
        this.entryStoreFlushing = entryStoreFlushing;
    }

    @Override
    public void run() {
        // On the enabled path the entry is added immediately and the method returns. The processor
        // call runs only when the process is disabled or UploadRecord.singleIteration is set.
        if (manager.owner.context.getProcess().isEnabled()) {
            EntryManager.addEntryNow(manager, entryToAddBuilder, entryStoreFlushing);
            if (!UploadRecord.singleIteration) {
                return;
            }
        }

        manager.owner.processor.invoke(storeKey, entryToAddBuilder, entryStoreFlushing);
    }
}
