package eu.inmite.android.fw;

import android.content.Context;

/**
 * Service locator: the application serves each service under its class's toString() name
 * (see App and its subclasses).
 */
public final class SL {

    private SL() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(Context context, Class<T> clazz) {
        // Only the application knows these names; an Activity or Service would return null.
        return (T) context.getApplicationContext().getSystemService(clazz.toString());
    }
}
