/*
 * Signs the user in through a web login page shown in a dialog, or forwards a user who is already
 * signed in. onStart checks for a stored refresh token: with one it either posts a pairing request
 * to the global handler or opens MainActivity, and without one it shows LoginFragmentDialog. The
 * dialog's WebView follows the login pages until a redirect carries an authorization code, which
 * processLogin exchanges for tokens in the background before opening MainActivity or restarting
 * this activity. The dialog also reloads when connectivity returns and polls the page height to
 * size the WebView.
 */
package tv.dalbenia.android;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.acitivity.BaseActivity;
import eu.inmite.android.fw.services.GlobalHandlerService;

import tv.dalbenia.android.api.ApiException;
import tv.dalbenia.android.api.model.OAuthTokenResponse;
import tv.dalbenia.android.core.ConnectivityChangeReceiver;
import tv.dalbenia.android.services.AppSettingsService;
import tv.dalbenia.android.services.ServerApiService;

public class LoginActivity extends BaseActivity {

    /**
     * Set only when onStart shows the dialog; processLogin reads it to stop the dialog's height
     * polling.
     */
    private LoginFragmentDialog loginFragmentDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // check for forced code from intent
        String pairingPin = getPairingPinFromIntent();

        // A stored refresh token is what marks the user as signed in here.
        if (SL.get(getApplicationContext(), AppSettingsService.class).getRefreshToken() != null) {

            // user is already logged in
            if (!TextUtils.isEmpty(pairingPin)) {
                // pairing pin was found in intent
                Message msg = new Message();
                // The pin travels as the message object, and the activity finishes at once,
                // leaving the pairing to whoever handles this message.
                msg.what = R.id.ACTION_ASK_FOR_DEVICE_PAIRING;
                msg.obj = pairingPin;
                SL.get(getApplicationContext(), GlobalHandlerService.class).sendMessage(msg);
                finish();
            } else {
                // just continue
                SL.get(getApplicationContext(), AppSettingsService.class).setUsernameStatus(false);
                Intent i = new Intent(this, MainActivity.class);
                startActivity(i);
                finish();
            }

        } else {

            // The username flag is set to the opposite of the signed-in branch, and
            // ConnectivityChangeReceiver is enabled only on this path.
            SL.get(getApplicationContext(), AppSettingsService.class).setUsernameStatus(true);
            ConnectivityChangeReceiver.enable(this, true);

            // user needs to login, open login dialog
            loginFragmentDialog = (LoginFragmentDialog) LoginFragmentDialog.showDialog(getSupportFragmentManager(), pairingPin);
        }
    }

    /**
     * Looks in order at the pairing_pin query parameter of the intent's URI, then its short p
     * parameter, and only when there is no URI at all, the pairing_pin string extra; the result
     * may be null or empty.
     */
    private String getPairingPinFromIntent() {
        // check for cross login device pairing from URI
        Uri data = getIntent().getData();
        String pairingPin;
        if (data != null) {
            // tries press of link
            pairingPin = data.getQueryParameter("pairing_pin");
            if (TextUtils.isEmpty(pairingPin)) {
                // tries press of qr-code
                pairingPin = data.getQueryParameter("p");
            }
        } else {
            // tries press of notification
            pairingPin = getIntent().getStringExtra("pairing_pin");
        }
        return pairingPin;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        DebugLog.d("LoginActivity.onNewIntent() " + intent.getDataString());
        super.onNewIntent(intent);
    }

    protected void processLogin(String code) {
        DebugLog.d("LoginActivity.processLogin()");
        // The code exchange runs off the main thread, and its result is handled back on the main
        // thread in onPostExecute.
        new AsyncTask<String, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(String... params) {
                Boolean res = false;
                try {
                    ServerApiService api = SL.get(getApplicationContext(), ServerApiService.class);
                    // A null response and an ApiException both leave res false, so either counts
                    // as a failed login.
                    OAuthTokenResponse tokens = api.getAccessToken(params[0]);
                    if (tokens == null) {
                        DebugLog.e("LoginDialog, get acces token failed");
                    } else {
                        AppSettingsService s = SL.get(getApplicationContext(), AppSettingsService.class);
                        // Both tokens are stored before success is reported, so the next onStart
                        // finds the refresh token and skips the login dialog.
                        s.setAccessToken(tokens.access_token);
                        s.setRefreshToken(tokens.refresh_token);
                        res = true;
                    }
                } catch (ApiException e) {
                    DebugLog.e("LoginDialog, get acces token failed", e);
                }
                return res;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                // Stops the dialog's self-rescheduling height polling; the dialog or its handler
                // may be missing, hence the null checks.
                if (loginFragmentDialog != null && loginFragmentDialog.mHandler != null) {
                    loginFragmentDialog.mHandler.removeMessages(R.id.MSG_PARSE_LOGIN_PAGE);
                }
                if (success) {
                    Intent i = new Intent(getApplicationContext(), MainActivity.class);
                    startActivity(i);
                    finish();
                } else {
                    // On failure the same intent is started again after finishing, so onStart runs
                    // afresh with any pairing pin kept and shows a new login dialog.
                    Intent intent = getIntent();
                    finish();
                    startActivity(intent);
                }
            }
        }.execute(code);
    }

    /**
     * Hosts the login WebView; its Handler drives both the reload after connectivity returns and
     * the repeated MSG_PARSE_LOGIN_PAGE height checks.
     */
    public static class LoginFragmentDialog extends DialogFragment implements Handler.Callback {

        private String mPairingPin;
        FrameLayout vLayout;
        ProgressBar vProgress;
        TextView vTextError;
        WebView vWebView;

        /**
         * Bound to the looper of the thread that creates the fragment, with this fragment as
         * callback, so both message kinds reach handleMessage.
         */
        private final Handler mHandler = new Handler(this);

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            Bundle args = getArguments();
            if (args != null) {
                mPairingPin = args.getString("pairing_pin");
            }

            // Registers for handler_connection_back so that a start without connection can load
            // the login page once the connection is back.
            SL.get(getActivity(), GlobalHandlerService.class).addListener(R.id.handler_connection_back, this);

            // setup dialog style
            setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Dialog);
        }


        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            // Cancelling also stops polling and finishes the activity, so backing out of the
            // dialog leaves the login flow entirely.
            mHandler.removeMessages(R.id.MSG_PARSE_LOGIN_PAGE);
            getActivity().finish();
        }

        public static Fragment showDialog(FragmentManager fragmentManager, String pairingPin) {
            // Create and show the dialog.
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // A dialog already found under this tag is returned as it is, so the pin and the
            // animations apply only to a newly created one.
            DialogFragment loginFragmentDialog = (DialogFragment) fragmentManager.findFragmentByTag("loginDialog");
            if (loginFragmentDialog == null) {
                loginFragmentDialog = new LoginFragmentDialog();
                fragmentTransaction.setCustomAnimations(R.anim.anim_fade_in,R.anim.anim_none,R.anim.anim_fade_out,R.anim.anim_none);
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
                // No arguments are set for an empty pin, so mPairingPin stays null in onCreate.
                if (!TextUtils.isEmpty(pairingPin)) {
                    Bundle args = new Bundle();
                    args.putString("pairing_pin", pairingPin);
                    loginFragmentDialog.setArguments(args);
                }
                loginFragmentDialog.show(fragmentTransaction, "loginDialog");
            }
            return loginFragmentDialog;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            vLayout = (FrameLayout) inflater.inflate(R.layout.dialog_login, container);

            // remove all cookies
            try {
                // Cookies are wiped before the login page loads, so none from an earlier web
                // session go out with it; any Throwable is caught so a failure here does not stop
                // the dialog from opening.
                CookieSyncManager.createInstance(getActivity());
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.removeAllCookie();
            } catch (Throwable ex) {
                // catch job to fix know problem on older version of Android
                DebugLog.wtf("CookieManager.removeAllCookie - know bug on older version of Android", ex);
            }

            vWebView = (WebView) vLayout.findViewById(R.id.webView);
            vProgress = (ProgressBar) vLayout.findViewById(R.id.progressBar);
            vTextError = (TextView) vLayout.findViewById(R.id.textError);
            vTextError.setVisibility(View.GONE);

            setupWebView();

            ServerApiService api = SL.get(getActivity(), ServerApiService.class);
            // When offline, an error text is shown instead. The page loads later when
            // handler_connection_back arrives.
            if (((BaseActivity)getActivity()).isConnectionAvailable()) {
                vWebView.loadUrl(api.getLoginFromUrl(mPairingPin));
            } else {
                vProgress.setVisibility(View.GONE);
                vTextError.setVisibility(View.VISIBLE);
                vTextError.setText(R.string.error_no_connectivity);
            }

            // Touches outside do not close the dialog; leaving needs a cancel, which onCancel
            // turns into finishing the activity.
            getDialog().setCanceledOnTouchOutside(false);
            return vLayout;
        }

        private void setupWebView() {

            vWebView.clearCache(true);
            WebSettings s = vWebView.getSettings();
            s.setJavaScriptEnabled(true);
            // Together with the clears below, this keeps the WebView from holding on to passwords,
            // cached pages, form data or history of the login form.
            s.setSavePassword(false);
            s.setSupportZoom(false);
            s.setCacheMode(WebSettings.LOAD_NO_CACHE);

            // Requests focus on touch so text fields in the page can take input inside the dialog;
            // returning false lets the WebView still handle the event itself.
            vWebView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent me) {
                    switch (me.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_UP:
                            if (!v.hasFocus()) {
                                v.requestFocus();
                            }
                            break;
                    }
                    return false;
                }
            });

            vWebView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    view.setVisibility(View.VISIBLE);
                    // Removing first keeps a single polling chain even when several pages finish
                    // in a row; the first height check runs 300 ms after load.
                    mHandler.removeMessages(R.id.MSG_PARSE_LOGIN_PAGE);
                    mHandler.sendEmptyMessageDelayed(R.id.MSG_PARSE_LOGIN_PAGE, 300);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    DebugLog.e("LoginDialog.onReceiveError() - " + errorCode + " - " + description);
                    // Only timeouts and connection failures swap the page for the error text;
                    // other errors are just logged.
                    if (errorCode == ERROR_TIMEOUT || errorCode == ERROR_CONNECT) {
                        view.stopLoading();
                        view.setVisibility(View.INVISIBLE);
                        vProgress.setVisibility(View.GONE);
                        vTextError.setVisibility(View.VISIBLE);
                        vTextError.setText(R.string.error_server_connectivity_failed);
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    DebugLog.d("LoginFragmentDialog WebView load url: " + url);
                    boolean overriden = true;
                    if (url.startsWith("nangutv://oauth")) {
                        Uri uri = Uri.parse(url);
                        String code = uri.getQueryParameter("code");
                        if (code != null) {
                            // getActivity is null once the fragment is detached, and then the code
                            // is dropped and the dialog stays.
                            LoginActivity loginActivity = (LoginActivity) getActivity();
                            if (loginActivity != null) {
                                loginActivity.processLogin(code);
                                dismiss();
                            }
                        } else {
                            overriden = false;
                        }
                    } else {
                        // Every other URL is loaded in this same WebView, and returning true marks
                        // the navigation as handled here.
                        view.loadUrl(url);
                    }
                    return overriden;
                }
            });
            vWebView.clearCache(true);
            vWebView.clearFormData();
            vWebView.clearHistory();
        }

        @Override
        public void onStop() {
            // Stopping or dismissing ends the polling chain, which otherwise reschedules itself
            // every 200 ms.
            mHandler.removeMessages(R.id.MSG_PARSE_LOGIN_PAGE);
            super.onStop();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            mHandler.removeMessages(R.id.MSG_PARSE_LOGIN_PAGE);
            super.onDismiss(dialog);
        }

        /**
         * The content height the WebView was last sized to, treated as dip; it starts at 0, so the
         * first height above 10 triggers a resize.
         */
        private int mLastContentHeight;

        @Override
        public boolean handleMessage(Message msg) {
            boolean handled = false;
            // Connectivity came back: the spinner is shown, the error hidden, and the login page
            // loaded again with the same pin.
            if (msg.what == R.id.handler_connection_back) {
                FragmentActivity a = getActivity();
                if (a != null) {
                    ServerApiService api = SL.get(a, ServerApiService.class);
                    vProgress.setVisibility(View.VISIBLE);
                    vTextError.setVisibility(View.GONE);
                    vWebView.loadUrl(api.getLoginFromUrl(mPairingPin));
                }
            } else if (msg.what == R.id.MSG_PARSE_LOGIN_PAGE) {
                // A zero height means no content is laid out yet, so the check retries after 50
                // ms; once content exists it repeats every 200 ms until something removes the
                // message.
                int height = vWebView.getContentHeight();
                if (height == 0) {
                    mHandler.sendEmptyMessageDelayed(R.id.MSG_PARSE_LOGIN_PAGE, 50);
                    handled = true;
                } else {
                    vProgress.setVisibility(View.GONE);
                    mHandler.sendEmptyMessageDelayed(R.id.MSG_PARSE_LOGIN_PAGE, 200);
                    if (isAdded()) {
                        // Only growth of more than 10 resizes, so the view never shrinks; e.g.
                        // height 400 at density 2.0 gives 800 px, and on a 1280 px screen the cap
                        // is 1250, so 800 is used.
                        if (height -mLastContentHeight > 10) {
                            mLastContentHeight = height;
                            DisplayMetrics dm = getResources().getDisplayMetrics();
                            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) vWebView.getLayoutParams();
                            params.height = Math.min(dm.heightPixels - 30, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mLastContentHeight, dm));
                            vWebView.setLayoutParams(params);
                        }

                        // handled stays false when the fragment is not added, leaving the message
                        // to the Handler's own default processing.
                        handled = true;
                    }
                }
            }
            return handled;
        }
    }
}
