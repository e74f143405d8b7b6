package eu.inmite.android.utils;

import android.database.Cursor;

import eu.inmite.android.fw.DebugLog;

import java.io.Closeable;
import java.io.IOException;

public class IO {

	/**
	 * Helper method for closing multiple streams. Will ignore streams which are null
	 * and will ignore individual errors closing each stream
	 */
	public static void close(Closeable... streams) {
		for (Closeable stream: streams) {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
                    DebugLog.w("IO.close() - Failed close stream", e);
                }
			}
		}
	}


    /**
     * Null and already closed cursors are skipped. A failing close is logged, not rethrown, so the
     * remaining cursors still get closed.
     */
    public static void close(Cursor... cursors) {
        for (Cursor c: cursors) {
            if (c != null && !c.isClosed()) {
                try {
                    c.close();
                } catch (Exception e) {
                    DebugLog.w("Failed to close Cursor", e);
                }
            }
        }
    }
}
