package com.apptimize;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A {@link Base64OutputStream} will write data to another
 * <tt>OutputStream</tt>, given in the constructor, and
 * encode/decode to/from Base64 notation on the fly.
 *
 */
public class Base64OutputStream extends FilterOutputStream {
    public Base64OutputStream(final OutputStream out, final int options) {
        super(out);
        this.breakLines = (options & 8) != 0;
        this.encode = (options & 1) != 0;
        this.bufferSize = ((this.encode) ? 3 : 4);
        this.buffer = new byte[this.bufferSize];
        this.position = 0;
        this.lineLength = 0;
        this.suspended = false;
        this.outBuffer = new byte[4];
        this.options = options;
        this.decodabet = Base64Codec.decodabet(options);
    }

    /**
     * Writes the byte to the output stream after converting to/from Base64 notation.
     * When encoding, bytes are buffered three at a time before the output stream
     * actually gets a write() call. When decoding, bytes are buffered four
     * at a time.
     *
     * @param theByte the byte to write
     * @throws IOException on I/O error
     */
    @Override
    public void write(final int theByte) throws IOException {
        if (this.suspended) {
            this.out.write(theByte);
            return;
        }

        if (encode) {
            buffer[position++] = (byte) theByte;
            if (position >= bufferSize) { // Enough to encode.
                out.write(Base64Codec.encode3to4(outBuffer, buffer, bufferSize, options));

                lineLength += 4;
                if (breakLines && lineLength >= MAX_LINE_LENGTH) {
                    out.write('\n');
                    lineLength = 0;
                }

                position = 0;
            }
        } else {
            // -5 marks white space in the decoding table
            if (decodabet[theByte & 0x7F] > -5) {
                buffer[position++] = (byte) theByte;
                if (position >= bufferSize) { // Enough to output.
                    final int len = Base64Codec.decode4to3(buffer, 0, outBuffer, 0, options);
                    out.write(outBuffer, 0, len);
                    position = 0;
                }
            } else if (decodabet[theByte & 0x7F] != -5) {
                throw new IOException(errorMessages[0]);
            }
        }
    }

    /**
     * Calls {@link #write(int)} repeatedly until <var>len</var>
     * bytes are written.
     *
     * @param theBytes array from which to read bytes
     * @param off     offset for array
     * @param len     number of bytes to write
     * @throws IOException on I/O error
     */
    @Override
    public void write(final byte[] theBytes, final int off, final int len) throws IOException {
        if (suspended) {
            this.out.write(theBytes, off, len);
            return;
        }

        for (int i = 0; i < len; i++) {
            write(theBytes[off + i]);
        }

    }

    public void flushBase64() throws IOException {
        if (position > 0) {
            if (encode) {
                out.write(Base64Codec.encode3to4(outBuffer, buffer, position, options));
                position = 0;
            } else {
                throw new IOException(errorMessages[1]);
            }
        }
    }

    @Override
    public void close() throws IOException {
        try {
            // 1. Ensure that pending characters are written
            flushBase64();
        } finally {
            // 2. Actually close the stream
            // Base class both flushes and closes.
            super.close();
        }

        buffer = null;
        this.out = null;
    }

    private boolean encode;    // Encoding or decoding
    private int position;    // Current position in the buffer
    private byte[] buffer;    // Small buffer holding converted data
    private int bufferSize;    // Length of buffer (3 or 4)
    private int lineLength;    // Length of the encoded line

    private boolean breakLines;    // Break lines at < 80 characters
    private byte[] outBuffer;    // Out buffer holding the converted data
    private boolean suspended; // Whether we are suspended or not
    private int options;    // Record for decoding options
    private byte[] decodabet;    // Decoding table for the options
    private final static int MAX_LINE_LENGTH = 76;
    private static final String[] errorMessages;

    // Decodes the obfuscated message strings
    static {
        String[] encoded = {"", ""};
        String[] strs = new String[2];
        for (int n = 0; n < strs.length; n++) {
            char[] data = encoded[n].toCharArray();
            int pos = 0;
            while (pos < data.length) {
                data[pos] ^= pos % 5 == 0 ? 33 :
                        pos % 5 == 1 ? 106 :
                                pos % 5 == 2 ? 6 :
                                        pos % 5 == 3 ? 43 :
                                                114;
                pos++;
            }
            strs[n] = new String(data).intern();
        }
        errorMessages = strs;
    }


}
