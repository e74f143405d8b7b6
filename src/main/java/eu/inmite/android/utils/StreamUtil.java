/*
 * Reads a whole character stream into a String, decoding byte streams as UTF-8, and closes the
 * source it was given; read errors are printed and whatever was copied so far is returned rather
 * than thrown.
 */
package eu.inmite.android.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

public class StreamUtil {

    public static String streamToString(InputStream in) {
        String res = null;
        try {
            // The reader overload closes this reader, and the finally block below then closes the
            // byte stream itself as well.
            InputStreamReader str = new InputStreamReader(in, "UTF-8");
            res = streamToString(str);
        } catch (UnsupportedEncodingException e) {
            // Reached only if UTF-8 is not supported, in which case an empty string is returned.
            res = "";
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return res;
    }

    public static String streamToString(InputStreamReader str) {
        String res;
        if (str != null) {
            Writer writer = new StringWriter();
            // Copies in chunks of 128 chars; read returns -1 at end of stream, and n says how many
            // chars of the buffer are valid on each pass.
            char[] buffer = new char[128];
            try {
                Reader reader = new BufferedReader(str);
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    str.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Runs after a caught error too, so a failure mid-stream yields the text copied before
            // it.
            res = writer.toString();
        } else {
            // A null reader yields an empty string, never null.
            res = "";
        }
        return res;
    }
}
