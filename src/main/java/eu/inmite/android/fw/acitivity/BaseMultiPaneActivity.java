/*
 * Abstract subclass of BaseActivity that adds no members of its own.
 */
package eu.inmite.android.fw.acitivity;

public abstract class BaseMultiPaneActivity extends BaseActivity {
}
