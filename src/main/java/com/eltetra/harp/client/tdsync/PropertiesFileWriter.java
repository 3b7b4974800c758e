package com.eltetra.harp.client.tdsync;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writes a properties file line by line, with comments, in the syntax that
 * {@link java.util.Properties#load(java.io.Reader)} reads. Files and streams are written as UTF-8,
 * so characters outside ASCII are written as they are.
 */
public class PropertiesFileWriter implements Closeable {
    private final BufferedWriter writer;
    /**
     * Always false, so characters above 0x7E are written unescaped and depend on the UTF-8
     * encoding.
     */
    private final boolean escUnicode = false;

    public PropertiesFileWriter(File f) throws IOException {
        this(new FileOutputStream(f));
    }

    public PropertiesFileWriter(OutputStream out) {
        this(new OutputStreamWriter(out, StandardCharsets.UTF_8));
    }

    public PropertiesFileWriter(Writer w) {
        // An existing BufferedWriter is used directly, to avoid buffering twice.
        writer = (w instanceof BufferedWriter) ? (BufferedWriter) w : new BufferedWriter(w);
    }

    public BufferedWriter getWriter() {
        return writer;
    }

    public boolean isEscUnicode() {
        return escUnicode;
    }

    public void writeProperty(String key, String value) throws IOException {
        // Keys escape every space, because an unescaped space would end the key.
        writer.write(escape(key, true, escUnicode));
        writer.write('=');
        // Values escape only a leading space, because load() skips leading whitespace before a
        // value.
        writer.write(escape(value, false, escUnicode));
        writer.newLine();
    }

    /**
     * Writes each line of the text as a comment line.
     */
    public void writeComment(String comment) throws IOException {
        // Splits on CRLF, CR or LF, so no line break inside the text can leave a line without "# "
        // that would be read as a property. split drops trailing empty lines, and an empty comment
        // still writes one "# " line.
        for (String line : comment.split("\r\n|\r|\n")) {
            writer.write("# ");
            // The text of each line is written without escaping.
            writer.write(line);
            writer.newLine();
        }
    }

    /**
     * Escapes a key or value for a properties file.
     *
     * @param value the text to escape
     * @param escapeSpace true to escape every space (for keys), false to escape only a leading one
     * @param escapeUnicode true to write characters outside printable ASCII as \\uXXXX
     * @return the escaped text
     */
    public static String escape(String value, boolean escapeSpace, boolean escapeUnicode) {
        // Twice the length covers the case where every character gets a backslash.
        StringBuilder sb = new StringBuilder(value.length() * 2);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
            case ' ':
                // For example, key "a b" becomes "a\ b", and value " x y" becomes "\ x y".
                sb.append(escapeSpace || i == 0 ? "\\ " : " ");
                break;
            case '\\':
            case '=':
            case ':':
            case '#':
            case '!':
                // These characters split a key from its value or start a comment, so each gets a
                // backslash; a backslash itself is doubled.
                sb.append('\\').append(c);
                break;
            case '\t':
                sb.append("\\t");
                break;
            case '\n':
                sb.append("\\n");
                break;
            case '\r':
                sb.append("\\r");
                break;
            case '\f':
                sb.append("\\f");
                break;
            default:
                // Any other control character below 0x20 always becomes a unicode escape with four
                // uppercase hex digits, whatever escapeUnicode says.
                if (c < 0x20 || (escapeUnicode && c > 0x7e)) {
                    sb.append(String.format("\\u%04X", (int) c));
                } else {
                    sb.append(c);
                }
            }
        }
        return sb.toString();
    }

    @Override
    public void close() throws IOException {
        // Flushes the buffer and closes the wrapped writer or stream with it.
        writer.close();
    }
}
