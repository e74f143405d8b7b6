package tv.dalbenia.android.services;

/**
 * Told by UpdateServiceConnection once UpdateService is bound.
 */
public interface UpdateServiceConnector {
    public void onUpdateServiceAvailable();
}
