/*
 * Embeds the bowling web site in a WebView and signs the current bowler into it with the app's
 * session. onActivityCreated sets up the WebView and then calls login(). login() asks the service
 * whether the bowler is registered, then loads a preset URL, the last saved page, the lobby or the
 * registration page. When the site navigates to its sign-in or index page,
 * shouldOverrideUrlLoading calls tokenLogin() instead, which turns the session token into a site
 * cookie. Any failed call falls back to the site's own sign-in page through loadLogin(), every
 * finished page is saved so a later visit resumes there, and files picked for the page come back
 * through the activity into onActivityResult.
 */
package com.privotra.app.ui.more;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.privotra.app.R;
import com.privotra.app.RolltechApplication;
import com.privotra.app.constants.Api;
import com.privotra.app.core.models.ABResponse;
import com.privotra.app.core.models.ABTokenRequest;
import com.privotra.app.core.models.ABTokenResponse;
import com.privotra.app.core.services.ActionBowlingServices;
import com.privotra.app.util.Callback;
import com.privotra.app.util.DataStore;

import java.util.HashMap;
import java.util.Map;

import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.Response;

public class ActionBowlingFragment extends Fragment {
    private static final String TAG = ActionBowlingFragment.class.getSimpleName();

    /**
     * These URLs are compared with equals in shouldOverrideUrlLoading, so a match must be exact.
     * INDEX_URL keeps its trailing slash and LOGIN_URL has none. They are read when the fragment
     * is made, so a host switched since (Api.setEnvironment) applies to the next screen.
     */
    private final String LOGIN_URL = Api.getActionBowlingUrl() + "/signIn";
    private final String INDEX_URL = Api.getActionBowlingUrl() + "/";
    private final String ADD_URL = Api.getActionBowlingUrl() + "/addActionBowling/";
    private final String HOME_URL = Api.getActionBowlingUrl() + "/lobby";
    private final String EXIT_URL = Api.getActionBowlingUrl() + "/exit";
    /**
     * Used only by newContestInstance to build the standings path of one contest.
     */
    private final String CONTEST_URL = Api.getActionBowlingUrl() + "/contest";

    /**
     * DataStore key under which savePage keeps the last finished URL, which loadCurrentPage reads
     * back on the next login.
     */
    private static final String CURRENT_PAGE_KEY = "ABCurrentPage";
    /**
     * pickFile starts the picker from the activity, not the fragment, so the result is delivered
     * to the activity under this code.
     */
    public static final int PHOTO_REQUEST_CODE = 7468;

    /**
     * When true, navigation to LOGIN_URL or INDEX_URL is swapped for tokenLogin. loadLogin clears
     * it so the sign-in page can show, and the first navigation that falls through sets it again.
     */
    private boolean redirect = true;
    /**
     * When false, shouldOverrideUrlLoading returns true for every link, so a contest page can
     * never navigate away.
     */
    private boolean allowLinks = true;
    /**
     * Sent as a "hidenav" request header, and only with the preset loadUrl.
     */
    private boolean hidenav = false;
    /**
     * Preset page that login opens for registered bowlers in place of the saved page or the lobby.
     */
    private String loadUrl = null;

    private WebView webview;

    public static ActionBowlingFragment newInstance() {
        ActionBowlingFragment fragment = new ActionBowlingFragment();
        return fragment;
    }

    /**
     * For example, contestId "42" gives CONTEST_URL + "/42/standings", opened with links blocked
     * and the header hidenav=true.
     */
    public static ActionBowlingFragment newContestInstance(String contestId) {
        ActionBowlingFragment fragment = new ActionBowlingFragment();
        fragment.allowLinks = false;
        fragment.hidenav = true;
        fragment.loadUrl = fragment.CONTEST_URL + "/" + contestId + "/standings";

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_action_bowling, container, false);

        // Can be null if the layout has no such view, and onActivityCreated checks for that before
        // any setup.
        webview = (WebView) view.findViewById(R.id.fragment_action_bowling_web_view);
        return view;

    }

    /**
     * Pending chooser callbacks: this one for the older openFileChooser path and the array one for
     * onShowFileChooser. Each is handed its answer once in onActivityResult and then cleared.
     */
    private ValueCallback<Uri> mUploadMessage;
    private ValueCallback<Uri[]> mUploadMessageArr;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Branches by API level because Lollipop and later call onShowFileChooser, while older
        // versions call openFileChooser, so only the matching field was filled.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // A cancelled picker returns no data
            mUploadMessage.onReceiveValue(data == null ? null : data.getData());
            mUploadMessage = null;
        } else {
            // parseResult turns the result code and intent into a Uri array, or null when the pick
            // was cancelled.
            mUploadMessageArr.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            mUploadMessageArr = null;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without a web view, none of the setup or the login runs, but cookie syncing below still
        // starts.
        if (webview != null) {

            webview.setBackgroundColor(getResources().getColor(android.R.color.black));
            // The site needs JavaScript; the wide viewport together with overview mode zooms the
            // page out to fit the screen width.
            webview.getSettings().setJavaScriptEnabled(true);
            webview.getSettings().setLoadWithOverviewMode(true);
            webview.getSettings().setUseWideViewPort(true);

            webview.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    Log.e(TAG, "Error with " + failingUrl + " : " + errorCode);
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning true cancels the WebView's own load. The value stays true for the
                    // intercepted cases and for every link when links are disabled.
                    boolean handled = true;

                    if (allowLinks) {
                        Log.d(TAG, "Page being loaded:" + url);

                        // For example, if the site sends the user to INDEX_URL, the page is not
                        // shown; tokenLogin gets a fresh cookie and opens the lobby instead.
                        if (redirect && (url.equals(LOGIN_URL) || url.equals(INDEX_URL))) {
                            ActionBowlingFragment.this.tokenLogin();
                        } else if (url.equals(EXIT_URL)) {
                            Log.d(TAG, "Should be finishing");
                            // The site's exit URL closes this screen with the activity's back
                            // handling.
                            getActivity().onBackPressed();
                        } else {
                            handled = false;
                            // redirect is false only just after loadLogin, so this first ordinary
                            // navigation turns interception back on.
                            if (!redirect) {
                                redirect = true;
                            }
                        }
                    }

                    return handled;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // Cookies are flushed after every page. The URL is saved even for sign-in
                    // pages, which loadCurrentPage later skips.
                    CookieSyncManager.getInstance().sync();
                    savePage(url);
                    super.onPageFinished(view, url);
                }
            });

            webview.setWebChromeClient(new WebChromeClient() {

                // Each openFileChooser overload funnels into the one-argument form, which stores
                // the callback and opens the picker.
                @Override
                public void openFileChooser(ValueCallback<Uri> uploadMsg, String AcceptType, String capture) {
                    openFileChooser(uploadMsg);
                }

                public void openFileChooser(ValueCallback<Uri> uploadMsg, String AcceptType) {
                    openFileChooser(uploadMsg);
                }

                public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                    mUploadMessage = uploadMsg;
                    pickFile();
                }

                @Override
                public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                    mUploadMessageArr = filePathCallback;
                    pickFile();
                    // Returning true tells the WebView that filePathCallback will be answered
                    // later, in onActivityResult.
                    return true;
                }

                @Override
                public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                    // The dialog can't be cancelled, so OK is the only way to release the page's
                    // alert() call, which waits until result.confirm().
                    new AlertDialog.Builder(getActivity())
                            .setTitle("")
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            result.confirm();
                                        }
                                    })
                            .setCancelable(false)
                            .create()
                            .show();
                    return true;
                }

                @Override
                public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                    // Both the Cancel button and dismissing the dialog call result.cancel(), so
                    // the page's confirm() always gets an answer.
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Confirm?")
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            result.confirm();
                                        }
                                    })
                            .setNegativeButton(android.R.string.cancel,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            result.cancel();
                                        }
                                    })
                            .setOnCancelListener(
                                    new DialogInterface.OnCancelListener() {
                                        public void onCancel(DialogInterface dialog) {
                                            result.cancel();
                                        }
                                    })
                            .create()
                            .show();
                    return true;
                }
            });

            webview.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {

                    // Back steps through the web history one page per key-down. At the first page
                    // it returns false and leaves back to the activity.
                    if ((keyCode == KeyEvent.KEYCODE_BACK)
                            && event.getAction() == KeyEvent.ACTION_DOWN
                            && webview.canGoBack()) {
                        webview.goBack();
                        return true;
                    }
                    return false;
                }
            });

            // Called after the clients are set, so the first page load already goes through the
            // handlers above.
            login();
        }

        // onPageFinished and tokenLogin call CookieSyncManager.getInstance(), which relies on
        // createInstance having run here.
        CookieSyncManager.createInstance(getActivity());
        CookieSyncManager.getInstance().startSync();
    }

    /**
     * Both callbacks use the webview, so login is only called from inside the null check in
     * onActivityCreated.
     */
    private void login() {
        Callback<ABResponse> loginCallback = new Callback<ABResponse>() {
            @Override
            public void failure(RetrofitError error, Response response, String body) {
                // On any service failure, the site's own sign-in page is shown.
                Log.e(TAG, error.getLocalizedMessage() + " : " + error.getUrl());
                loadLogin();
            }

            @Override
            public void success(ABResponse abResponse, Response response) {
                // A registered bowler goes to loadUrl if set, else to the saved page, else to the
                // lobby.
                if(abResponse.getActionBowler()) {
                    if(loadUrl != null) {
                        // For a contest instance this sends the header "hidenav: true".
                        Map<String, String> hideHeader = new HashMap<>();
                        hideHeader.put("hidenav", String.valueOf(hidenav));
                        webview.loadUrl(loadUrl, hideHeader);
                    } else if(!loadCurrentPage()) {
                        webview.loadUrl(HOME_URL);
                    }
                } else {
                    // A bowler who isn't registered goes to the registration page, for example
                    // ADD_URL + "123" for bowler id 123.
                    webview.loadUrl(ADD_URL + RolltechApplication.getSessionManager().getBowlerId());
                }
            }
        };
        new ActionBowlingServices().getActionBowler(RolltechApplication.getSessionManager().getBowlerId(), loginCallback);
    }

    /**
     * Trades the session token and bowler id for a site cookie. Each "set-cookie" header, matched
     * in any case as header names are, is stored up to its first ';', so "sid=abc; Path=/" becomes
     * "sid=abc". The lobby loads once per such header, and not at all if none arrives.
     */
    private void tokenLogin() {
        Callback<ABTokenResponse> tokenCallback = new Callback<ABTokenResponse>() {
            @Override
            public void failure(RetrofitError error, Response response, String body) {
                Log.e(TAG, error.getLocalizedMessage() + " : " + error.getUrl());
                loadLogin();
            }

            @Override
            public void success(ABTokenResponse tokenResponse, Response response) {
                for (Header header : response.getHeaders()) {
                    if (header.getName() != null && header.getName().equalsIgnoreCase("set-cookie")) {
                        CookieManager manager = CookieManager.getInstance();
                        // Only the name=value part is stored, under the site's base URL, so the
                        // WebView sends it on later requests.
                        manager.setCookie(Api.getActionBowlingUrl(), header.getValue().split(";")[0]);
                        CookieSyncManager.getInstance().sync();

                        webview.loadUrl(HOME_URL);
                    }
                }
            }
        };

        // The request carries the app's session token and the bowler id for the site to check.
        ABTokenRequest req = new ABTokenRequest();
        req.setSessionToken(RolltechApplication.getSessionManager().getKeyToken());
        req.setUserId(RolltechApplication.getSessionManager().getBowlerId());

        new ActionBowlingServices().tokenLogin(req, tokenCallback);
    }

    /**
     * Clears redirect before loading, so the sign-in page is not swapped for another tokenLogin
     * right away.
     */
    private void loadLogin() {
        redirect = false;
        webview.loadUrl(LOGIN_URL);
    }

    private boolean loadCurrentPage() {
        String url = DataStore.getString(getActivity(), CURRENT_PAGE_KEY);
        boolean loaded = false;
        // Sign-in, token-login and registration pages, matched anywhere in the URL, and the exact
        // exit URL are never resumed, since they would restart login or close the screen.
        if(webview != null && url != null && !(url.contains("/signIn") || url.contains("/tokenlogin") || url.contains("/addActionBowling") || url.equals(EXIT_URL))) {
            webview.loadUrl(url);
            loaded = true;
        }

        return loaded;
    }

    private void savePage(String url) {
        // Overwrites the single saved entry, so only the most recent finished page is kept.
        DataStore.putString(getActivity(), CURRENT_PAGE_KEY, url);
    }

    /**
     * Picks images only, and the result goes to the activity under PHOTO_REQUEST_CODE.
     */
    private void pickFile() {
        Intent chooserIntent = new Intent(Intent.ACTION_GET_CONTENT);
        chooserIntent.setType("image/*");
        getActivity().startActivityForResult(chooserIntent, PHOTO_REQUEST_CODE);
    }
}
