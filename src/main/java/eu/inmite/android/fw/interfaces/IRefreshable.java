package eu.inmite.android.fw.interfaces;

/**
 * A screen that reloads its content when asked, and is told when the connection is lost.
 */
public interface IRefreshable {

    void refresh();

    void onOffline();
}
