/*
 * Wraps an InputStream so every byte read through it is also counted and copied into memory, then
 * works on that copy to find the document's character encoding and decode its text. A caller reads
 * the stream to its end, or calls consume; getBuffer then takes one snapshot that guessEncoding,
 * getText and getInputStream all share. guessEncoding weighs byte-order marks, zero-byte patterns
 * and the XML declaration's encoding attribute, and reports conflicts to the Logger.
 */
package net.valrivan.wurml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;

class XMLInputStream extends InputStream {

    /**
     * Runs first in the constructor so bytes starts null and getBuffer takes a fresh snapshot.
     */
    private void initFields() {
        echo = true;
        bytes = null;
    }

    public XMLInputStream(InputStream is, Logger logger) {
        initFields();
        in = is;
        count = 0;
        buffer = new ByteArrayOutputStream();
        this.logger = logger;
    }

    /**
     * Chunk size used by consume to drain the stream.
     */
    private static int READ_BUFFER_SIZE = 2096;
    /**
     * At most this many bytes are decoded while looking for the encoding declaration.
     */
    private static final int MAX_HEADER_LEN = 160;
    /**
     * "encoding" in UTF-16LE form, each ASCII letter followed by a zero byte.
     */
    private static byte[] ENCODING_16_BIT = new byte[]{ 'e', 0, 'n', 0, 'c', 0, 'o', 0, 'd', 0, 'i', 0, 'n', 0, 'g', 0 };

    /**
     * Returns the position just after the last match of search within data,
     * or -1 if there is none.
     */
    protected static int searchBytes(byte[] data, int offs, int len, byte[] search) {
        // len acts as an end index, capped at data.length; the scan keeps going after a hit, so
        // the last match wins, e.g. "ab" in "abab" gives 4.
        int searchLen = search.length;
        if (len > data.length)
            len = data.length;
        // Last start position at which the whole pattern still fits, which keeps data[i + j] in
        // bounds.
        int _len = len - searchLen;
        int res = -1;
        for (int i = offs; i <= _len; i++) {
            int j;
            for (j = 0; j < searchLen && data[i + j] == search[j]; j++)
                ;
            if (j == searchLen) {
                res = i + searchLen;
            }
        }

        return res;
    }

    /**
     * Drains the stream so the buffer holds all of it; returns the total number of bytes read.
     */
    public int consume() throws IOException {
        byte[] tmp = new byte[READ_BUFFER_SIZE];
        while (read(tmp) >= 0)
            ;
        return getCount();
    }


    /**
     * A non-zero byte followed by a zero byte is how an ASCII character looks in UTF-16LE.
     */
    private static boolean is16BitLE(int offset, byte[] b) {
        boolean is16BitLE = false;
        if (b.length >= offset + 2) {
            if (b[offset] != 0x00 && b[offset + 1] == 0x00)
                is16BitLE = true;
        }
        return is16BitLE;
    }

    private static boolean is16BitBE(int offset, byte[] b) {
        boolean is16BitBE = false;
        if (b.length >= offset + 2) {
            if (b[offset] == 0x00 && b[offset + 1] != 0x00)
                is16BitBE = true;
        }
        return is16BitBE;
    }


    /**
     * Determine if we have a Byte Order Marker of UTF-32 Big Endian.
     */
    private static boolean hasUTF32BEMarker(int offset, byte[] b) {
        boolean hasBOM = false;
        if (b.length >= offset + 4) {
            // Masking with 0xFF maps the signed byte to 0..255 so it can be compared with values
            // such as 0xFE.
            if ((0xFF & b[offset]) == 0x00 && (0xFF & b[offset + 1]) == 0x00
                && (0xFF & b[offset + 2]) == 0xFE && (0xFF & b[offset + 3]) == 0xFF)
                hasBOM = true;
        }
        return hasBOM;
    }

    /**
     * Determine if we have a Byte Order Marker of UTF-32 Little Endian.
     */
    private static boolean hasUTF32LEMarker(int offset, byte[] b) {
        boolean hasBOM = false;
        if (b.length >= offset + 4) {
            if ((0xFF & b[offset]) == 0xFF && (0xFF & b[offset + 1]) == 0xFE
                && (0xFF & b[offset + 2]) == 0x00 && (0xFF & b[offset + 3]) == 0x00)
                hasBOM = true;
        }
        return hasBOM;
    }

    /**
     * Determine if we have a Byte Order Marker (0xEFBBBF) for UTF-8.
     */
    private static boolean hasUTF8Marker(int offset, byte[] b) {
        boolean utf8 = false;
        if (b.length >= offset + 3) {
            if ((0xFF & b[offset]) == 0xEF && (0xFF & b[offset + 1]) == 0xBB
                && (0xFF & b[offset + 2]) == 0xBF)
                utf8 = true;
        }
        return utf8;
    }

    /**
     * Determine if we have a Byte Order Marker of UTF-16 Big Endian.
     */
    private static boolean hasUTF16BEMarker(int offset, byte[] b) {
        boolean hasBOM = false;
        if (b.length >= offset + 2) {
            if ((0xFF & b[offset]) == 0xFE && (0xFF & b[offset + 1]) == 0xFF)
                hasBOM = true;
        }
        return hasBOM;
    }

    /**
     * Determine if we have a Byte Order Marker of UTF-16 Little Endian.
     */
    private static boolean hasUTF16LEMarker(int offset, byte[] b) {
        boolean hasBOM = false;
        if (b.length >= offset + 2) {
            if ((0xFF & b[offset]) == 0xFF && (0xFF & b[offset + 1]) == 0xFE)
                hasBOM = true;
        }
        return hasBOM;
    }

    public String guessEncoding(int offset) throws UnsupportedEncodingException {
        String enc = null;
        String detected = null;
        byte[] content = getBuffer();
        int length = content.length;
        
        int searchLength = length > MAX_HEADER_LEN ? MAX_HEADER_LEN : length;
        // Order matters: the UTF-32LE mark FF FE 00 00 begins with the UTF-16LE mark FF FE, so it
        // must be tested first, and mark checks come before the zero-byte guesses.
        if (hasUTF32BEMarker(offset, content))
            detected = "UTF-32";
        else if(hasUTF32LEMarker(offset, content))
            detected = "UTF-32LE";
        else if (hasUTF16BEMarker(offset, content))
            detected = "UTF-16";
        else if (hasUTF16LEMarker(offset, content))
            detected = "UTF-16LE";
        else if(hasUTF8Marker(offset, content))
            detected = "UTF-8";
        else if(is16BitBE(offset, content))
            detected = "UTF-16";
        else if(is16BitLE(offset, content))
            detected = "UTF-16LE";
        else if (length > offset + 4
            && content[offset] == '<' && content[offset + 1] == '?')  {
            // Scans from "<?" to the next '?' within the header limit; if the 16-bit "encoding"
            // pattern appears in that span, UTF-16 is assumed.
            int i = 2;
            while (offset + i < searchLength && content[offset + i] != '?')
                i++;
            if (offset + i < searchLength
                && searchBytes(content, offset, offset + i, ENCODING_16_BIT) != -1)
                detected = "UTF-16";
        }
        String bufferStart;
        if (detected != null) {
            // Decodes at most searchLength bytes from offset, with the detected charset or else
            // UTF-8.
            bufferStart = new String(content, offset, Math.min(searchLength, length - offset), detected);
        } else
        {
            bufferStart = new String(content, offset, Math.min(searchLength, length - offset), "UTF-8");
        }
        // looking for encoding in this buffer
        int index = bufferStart.indexOf("encoding");
        // Example: for <?xml version="1.0" encoding='ISO-8859-1'?> the '=' after "encoding" is
        // found, the next non-space character is a quote, and the text up to the matching quote
        // gives "ISO-8859-1".
        if (index != -1)
        {
            int equal = bufferStart.indexOf("=", index);
            if (equal != -1)
            {
                String subBuffer = bufferStart.substring(equal+1).trim();
                // An empty remainder yields char 0, which fails both quote tests, so no encoding
                // is taken.
                char c = subBuffer.length() == 0 ? 0 : subBuffer.charAt(0);
                // Either quote form gets the same checks.
                if (c == '\'' || c == '"')
                {
                    int end = subBuffer.indexOf(c, 1);
                    // Without a closing quote inside the decoded prefix, enc stays null.
                    if (end != -1)
                    {
                        enc = subBuffer.substring(1, end);
                        // A mismatch only warns and the declared name is still used. Encoding
                        // names are compared ignoring case.
                        if (detected != null && !enc.equalsIgnoreCase(detected))
                        {
                            logger.warning(
                                new StringBuffer("Encoding type declared in XML header `")
                                    .append(enc)
                                    .append("' disgrees with detected encoding of `")
                                    .append(detected)
                                    .append("'")
                               .toString());
                        }
                        try
                        {
                            // Charset.isSupported throws IllegalCharsetNameException for a
                            // malformed name; both paths log and reset enc to null.
                            if (!Charset.isSupported(enc))
                            {
                                logger.warning(
                                    new StringBuffer("Encoding type declared in XML header `")
                                        .append(enc)
                                        .append("' is not support by this JVM")
                                       .toString());
                                enc = null; // failover
                            }
                        } catch (IllegalCharsetNameException e)
                        {
                            logger.warning(
                                new StringBuffer("Encoding type declared in XML header `")
                                    .append(enc)
                                    .append("' is not support by this JVM")
                                   .toString());
                            enc = null; // failover                            
                        }
                    }
                }
            }
        }
        // Only a declared, supported name is returned; an encoding found from marks or byte
        // patterns alone is never returned and only feeds the mismatch warning.
        return enc;
    }

    /**
     * Replays the captured bytes starting at index, which must lie between 0 and the buffer
     * length.
     */
    public InputStream getInputStream(int index) {
        byte[] bytes = getBuffer();
        return new ByteArrayInputStream(bytes, index, bytes.length - index);
    }

    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    /**
     * Only positive reads are recorded, so count and buffer hold exactly the bytes handed to
     * callers, in order.
     */
    public int read(byte[] b, int off, int len) throws IOException {
        int read = in.read(b, off, len);
        if (read > 0) {
            count += read;
            buffer.write(b, off, read);
        }
        return read;
    }

    public int read() throws IOException {
        int read = in.read();
        if (read != -1) {
            count++;
            // read is 0..255 here and write keeps the low 8 bits, so the byte value passes through
            // unchanged.
            buffer.write((char) read);
        }
        return read;
    }

    public int getCount() {
        return count;
    }

    /**
     * A null encoding decodes with the platform default; a UTF-8 mark (3 bytes) or UTF-16
     * big-endian mark (2 bytes) is skipped first. Example: EF BB BF 3C with "utf-8" decodes from
     * index 3, giving "<".
     */
    public String getText(String encoding) throws UnsupportedEncodingException {

        byte[] content = getBuffer();
        if (null == encoding)
            return new String(content);

        int bufferStart = 0;
        if (encoding.equalsIgnoreCase("UTF-8") && hasUTF8Marker(bufferStart, content)) {
            bufferStart = 3;
        } else if (encoding.equalsIgnoreCase("UTF-16") && hasUTF16BEMarker(bufferStart, content)) {
            bufferStart = 2;
        }
        return new String(content, bufferStart, content.length - bufferStart, encoding);
    }

    /**
     * The snapshot is taken once; bytes read later still go into buffer but are not seen here, so
     * the stream must be read to its end before the first call.
     */
    public byte[] getBuffer() {
        if (bytes == null)
            bytes = buffer.toByteArray();
        return bytes;
    }

    private InputStream in;
    private int count;
    private ByteArrayOutputStream buffer;
    boolean echo;
    byte[] bytes;
    private Logger logger;
}
