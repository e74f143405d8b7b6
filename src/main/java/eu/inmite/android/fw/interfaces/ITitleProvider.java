package eu.inmite.android.fw.interfaces;

/**
 * A fragment that names its own title.
 */
public interface ITitleProvider {

    /**
     * @return string resource id of the title
     */
    int getTitle();
}
