/*
 * Drives the page in the dashboard's WebView by running JavaScript calls on its window.nativeapp
 * object and reacting to their asynchronous completion. Most notify methods show the dashboard's
 * progress view, call one nativeapp function and hide the view again in the completion callback;
 * some also close popups. Before any of this the page must expose nativeapp. pollNow starts a
 * check repeated each second on the handler, and once it succeeds the stored login is sent to the
 * page, or tab 3 is opened directly. nativeAppReady and polling are the shared state between the
 * poll task and the evaluation callbacks.
 */
package garritra.com.osiris.config;

import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.ValueCallback;

import garritra.com.osiris.activity.DashBoardActivity;

public class WebViewBridge {

    private DashBoardActivity dashBoard;
    /**
     * A Handler created without a looper argument binds to the constructing thread's looper, so
     * the poll task runs on that thread.
     */
    private Handler handler = new Handler();
    private boolean nativeAppReady;
    private boolean polling = false;

    // Re-checks every second until the page exposes window.nativeapp
    private Runnable pollTask = new Runnable() {
        @Override
        public void run() {

            // checkNativeAppReady returns the answer from the previous check, because evaluation
            // is asynchronous. The first run sends a query and sees false, the callback then
            // stores true, and the run one second later proceeds. Readiness is therefore acted on
            // one tick after the page reports it.
            if (checkNativeAppReady()) {
                polling = false;
                stopPolling();
                // The stored login response is inserted as raw JavaScript by callNativeLogin, so
                // it must be a valid expression such as a JSON object.
                if (dashBoard.settings.isLoggedIn()) {
                    callNativeLogin(dashBoard.settings.getLoginResponse());
                } else {
                    dashBoard.openTab(3);
                }
            } else {
                polling = true;
                handler.postDelayed(pollTask, 1000);
            }
        }
    };

    public WebViewBridge(DashBoardActivity newDashBoard) {
        dashBoard = newDashBoard;
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal
    private static String escapeJsString(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first, so the backslashes added for quotes and line breaks are
        // not doubled again. For example, it's becomes it\'s and a\b becomes a\\b. A null value is
        // returned as null, which concatenation into the call turns into the text null.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    private void callNativeLogin(String json) {
        // The JSON is placed unquoted as the argument, so the page receives it as an object
        // literal. Tab 3 opens once the call returns, whatever the page answers.
        String jsCode = "nativeapp.login(" + json + ");";
        dashBoard.contentWebView.evaluateJavascript(jsCode, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String result) {
                dashBoard.openTab(3);
            }
        });
    }

    private boolean checkNativeAppReady() {
        String jsCode = "(function() { return typeof window.nativeapp === 'object'; })()";
        dashBoard.contentWebView.evaluateJavascript(jsCode, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                try {
                    // The evaluation result is the JSON text true or false; anything else,
                    // including null, parses as false.
                    setNativeAppReady(Boolean.parseBoolean(s));
                } catch (Exception ex) {
                    setNativeAppReady(false);
                }
            }
        });
        return isNativeAppReady();
    }

    private void setNativeAppReady(boolean value) {
        nativeAppReady = value;
    }

    public void pollNow() {
        // While a delayed check is queued, polling is true and a second call does nothing, so only
        // one chain of checks runs at a time.
        if (pollTask != null && !polling) {
            pollTask.run();
        }
    }

    /**
     * Removes queued re-checks and clears the polling flag, so pollNow can start again.
     */
    public void stopPolling() {
        if (pollTask != null && handler != null) {
            handler.removeCallbacks(pollTask);
        }
        polling = false;
    }

    public void notifyBalanceClicked() {
        dashBoard.webProgress.setVisibility(View.VISIBLE);
        dashBoard.contentWebView.evaluateJavascript("nativeapp.onBalanceClicked();", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                dashBoard.webProgress.setVisibility(View.GONE);
            }
        });
    }

    public void notifyLogout() {
        dashBoard.contentWebView.evaluateJavascript("nativeapp.logout();", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                dashBoard.webProgress.setVisibility(View.GONE);
                // After logout the page is shown again through reloadHome, and then the
                // home tab is shown.
                dashBoard.reloadHome();
                dashBoard.navigator.showHomeTab();
            }
        });
    }

    public void notifyHomeClicked() {
        dashBoard.webProgress.setVisibility(View.GONE);
        dashBoard.webProgress.setVisibility(View.VISIBLE);
        dashBoard.contentWebView.evaluateJavascript("nativeapp.onHomeButtonClicked();", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                dashBoard.webProgress.setVisibility(View.GONE);
            }
        });
    }

    public void notifyMyBetsClicked() {
        dashBoard.hidePopup();
        dashBoard.webProgress.setVisibility(View.VISIBLE);
        dashBoard.contentWebView.evaluateJavascript("nativeapp.onMyBetsButtonClicked();", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                dashBoard.webProgress.setVisibility(View.GONE);
            }
        });
    }

    public void notifyTicketScan(String encryptedCode) {
        dashBoard.webProgress.setVisibility(View.VISIBLE);
        // The scanned code goes in escaped inside single quotes; popups close only after the page
        // has handled it.
        dashBoard.contentWebView.evaluateJavascript("nativeapp.ticketScan ('" + escapeJsString(encryptedCode) + "');", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                dashBoard.webProgress.setVisibility(View.GONE);
                dashBoard.hidePopup();
                dashBoard.closeLoginPopup();
            }
        });
    }

    public void notifyQrCodeScan(String decryptedCode) {
        dashBoard.webProgress.setVisibility(View.VISIBLE);
        dashBoard.contentWebView.evaluateJavascript("nativeapp.qrCodeScan ('" + escapeJsString(decryptedCode) + "');", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                dashBoard.webProgress.setVisibility(View.GONE);
                dashBoard.hidePopup();
                dashBoard.closeLoginPopup();
            }
        });
    }

    public void notifyNavigate(String item) {
        dashBoard.webProgress.setVisibility(View.VISIBLE);
        dashBoard.contentWebView.evaluateJavascript("nativeapp.navigate ('" + escapeJsString(item) + "');", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                dashBoard.webProgress.setVisibility(View.GONE);
            }
        });
        // Unlike the scan calls, the login popup is closed at once, without waiting for the page
        // to answer.
        dashBoard.closeLoginPopup();
    }

    public void notifyBetslipClicked() {
        dashBoard.webProgress.setVisibility(View.VISIBLE);
        dashBoard.contentWebView.evaluateJavascript("nativeapp.onBetslipClick();", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                dashBoard.webProgress.setVisibility(View.GONE);
            }
        });
    }

    public void notifyLanguageChanged(String locale) {
        dashBoard.contentWebView.evaluateJavascript("nativeapp.changeLanguage('" + escapeJsString(locale) + "');", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                // The page's return value is only printed to standard output.
                System.out.println("Value" + s);
            }
        });
    }

    public void notifyDialogFooterMenu(String menu) {
        dashBoard.webProgress.setVisibility(View.VISIBLE);
        dashBoard.contentWebView.evaluateJavascript("nativeapp.dialogFooterMenu  ('" + escapeJsString(menu) + "');", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                dashBoard.webProgress.setVisibility(View.GONE);
            }
        });
        dashBoard.closeLoginPopup();
    }

    public void notifyPasswordExpired(String sessionId) {
        // The session id is escaped like the other string arguments; the page's answer is only
        // logged under the PasswordExpired tag.
        dashBoard.contentWebView.evaluateJavascript("nativeapp.onPasswordExpired ('" + escapeJsString(sessionId) + "');", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                Log.d("PasswordExpired","PasswordExpiredCallbackValue:" + s);
            }
        });
    }

    public void notifySearch() {
        dashBoard.webProgress.setVisibility(View.VISIBLE);
        dashBoard.contentWebView.evaluateJavascript("nativeapp.search();", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                dashBoard.webProgress.setVisibility(View.GONE);
            }
        });
    }

    public void notifyLogoClick() {
        dashBoard.webProgress.setVisibility(View.VISIBLE);
        dashBoard.contentWebView.evaluateJavascript("nativeapp.onLogoClick();", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                dashBoard.webProgress.setVisibility(View.GONE);
            }
        });
    }

    public void logToConsole(String text) {
        // Quotes, newlines, tabs and carriage returns are removed rather than escaped, so it's is
        // logged as its. Backslashes are doubled, so each one is logged as itself.
        String fixedText = text.replace("\\", "\\\\").replace("\n", "").replace("'", "").replace("\t", "");
        fixedText = fixedText.replace("\r", "");
        dashBoard.contentWebView.evaluateJavascript("console.log('" + fixedText + "');", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                dashBoard.webProgress.setVisibility(View.GONE);
            }
        });
    }

    public boolean isNativeAppReady() {
        return nativeAppReady;
    }

    /**
     * Sends the same call as the one made after polling, but with the progress view shown and no
     * tab change afterwards.
     */
    public void notifyLogin(String json) {
        dashBoard.webProgress.setVisibility(View.VISIBLE);
        String jsCode = "nativeapp.login(" + json + ");";
        dashBoard.contentWebView.evaluateJavascript(jsCode, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                dashBoard.webProgress.setVisibility(View.GONE);
            }
        });
    }
}
