/*
 * Sends the login request as soon as it is constructed and maps the server's Responsecode onto
 * DashBoardActivity callbacks and message dialogs. On code 200 the user's account fields and the
 * whole reply are saved to AppPreferences before onLoginResult reports "200". On code 201 with an
 * expired password, the session id goes to logoutWithData instead. The URL given to onApiRequest
 * has its password parameter removed. setDashboard must be called before the reply arrives,
 * because the callbacks use dashboard directly.
 */
package garritra.com.osiris.api;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import garritra.com.osiris.OsirisApplication;
import garritra.com.osiris.R;
import garritra.com.osiris.activity.DashBoardActivity;
import garritra.com.osiris.callback.ResponseCallback;
import garritra.com.osiris.config.ApiConfig;
import garritra.com.osiris.config.AppPreferences;
import garritra.com.osiris.network.RequestTask;
import garritra.com.osiris.view.MessageDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginRequest {

    private Context context;
    private AppPreferences settings;
    private String username, password, deviceId;
    private DashBoardActivity dashboard;
    /**
     * Kept as a field because both callbacks read it again to report the request, minus the
     * password, to the dashboard.
     */
    String requestUrl;

    public LoginRequest(Context context, String username, String password, String deviceId) {
        this.context = context;
        this.deviceId = deviceId;
        this.username = username;
        this.password = password;
        settings = new AppPreferences(context);
        sendLogin();
    }

    private void sendLogin() {

        boolean staticDomainEmpty = TextUtils.isEmpty(settings.getApiStaticDomain());
        try {

            if (staticDomainEmpty) {
                // Username and password are URL-encoded, so an "&" inside either becomes %26 and
                // can neither split the query nor cut the password stripping short. The remaining
                // values are appended as they are, and when a static domain is stored it replaces
                // ApiConfig.apiBaseUrl.
                requestUrl = new StringBuilder().append(ApiConfig.apiBaseUrl)
                        .append(ApiConfig.loginPath)
                        .append("username=").append(URLEncoder.encode(username, "UTF-8"))
                        .append("&password=").append(URLEncoder.encode(password, "UTF-8"))
                        .append("&os=android&devicetoken=").append(settings.getDeviceToken())
                        .append("&devicetype=").append(Build.DEVICE)
                        .append("&apikey=").append(ApiConfig.apiKey)
                        .append("&deviceuniqueid=").append(deviceId)
                        .append("&tempsessiontoken=").append(settings.getTempSessionToken())
                        .append("&domain=").append(settings.getBaseUrl())
                        .append("&app-version=").append(settings.getVersionName())
                        .append("&lang=").append(settings.getLanguageId()).toString();
            } else {
                requestUrl = new StringBuilder().append(settings.getApiStaticDomain())
                        .append(ApiConfig.loginPath)
                        .append("username=").append(URLEncoder.encode(username, "UTF-8"))
                        .append("&password=").append(URLEncoder.encode(password, "UTF-8"))
                        .append("&os=android&devicetoken=").append(settings.getDeviceToken())
                        .append("&devicetype=").append(Build.DEVICE)
                        .append("&apikey=").append(ApiConfig.apiKey)
                        .append("&deviceuniqueid=").append(deviceId)
                        .append("&tempsessiontoken=").append(settings.getTempSessionToken())
                        .append("&domain=").append(settings.getBaseUrl())
                        .append("&app-version=").append(settings.getVersionName())
                        .append("&lang=").append(settings.getLanguageId()).toString();
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        new RequestTask(requestUrl, this.context, new ResponseCallback() {

            @Override
            public void onSuccess(String response) {
                // Runs for every reply that reaches onSuccess, before parsing, so the temporary
                // session token used for this attempt is copied even when the reply is not JSON.
                settings.setTempSessionTokenDuringLogin(settings.getTempSessionToken());

                try {
                    // The pattern removes from "&password=" up to, but not including, the next
                    // "&". Example: "...username=bob&password=p%40ss&os=android..." is reported as
                    // "...username=bob&os=android...".
                    dashboard.onApiRequest(requestUrl.replaceAll("&password=[^&]*", ""));
                    dashboard.onApiResult(response);
                    JSONObject userResponse = new JSONObject(response);

                    String responseCode = userResponse.optString("Responsecode");

                    if (responseCode.equals("200")) {

                        saveUserData(userResponse);

                    } else if (responseCode.equals("201")) {

                        // optBoolean gives false when the field is missing, so only an explicit
                        // true takes the logout path. That path returns without onLoginResult or a
                        // dialog.
                        boolean passwordExpired = userResponse.optBoolean("passwordexpired");

                        if (passwordExpired) {
                            String sessionId = userResponse.optString("sessionId");
                            dashboard.logoutWithData(sessionId);
                            return;
                        }

                        dashboard.onLoginResult(userResponse.toString(), "201");
                        new MessageDialog(context, userResponse.optString("Responsedetails")).show();

                    } else if (responseCode.equals("202")) {
                        // Code 202 passes the full reply to the dashboard and shows nothing.
                        dashboard.onLoginResult(userResponse.toString(), "202");
                        return;
                    } else if (responseCode.equals("304")) {
                        final OsirisApplication app = (OsirisApplication) context.getApplicationContext();
                        // The application is asked to register the device again; the server's own
                        // message is shown and the dashboard gets "304" with no data.
                        app.registerDevice(true);
                        new MessageDialog(context, userResponse.optString("Responsedetails")).show();
                        dashboard.onLoginResult("", "304");
                        return;
                    }  else if(responseCode.equals("211")) {
                        dashboard.onLoginResult("", "211");
                        new MessageDialog(context, context.getResources().getString(R.string.invalidUserNameOrPassword)).show();

                    }else if(responseCode.equals("212")) {
                        // Code 212 shows the server's message but makes no onLoginResult call.
                        new MessageDialog(context, userResponse.optString("Responsedetails")).show();

                    }else if(responseCode.equals("213")) {
                        dashboard.onLoginResult("", "213");
                        new MessageDialog(context, context.getResources().getString(R.string.activationNeeded_login)).show();

                    }else if(responseCode.equals("214")) {
                        dashboard.onLoginResult("", "214");
                        new MessageDialog(context, context.getResources().getString(R.string.accountlocked_login)).show();

                    } else if(responseCode.equals("215")) {
                        dashboard.onLoginResult("", "215");
                        new MessageDialog(context, context.getResources().getString(R.string.accountlocked_bysupport_login)).show();

                    }else if(responseCode.equals("216")) {
                        dashboard.onLoginResult("", "216");
                        new MessageDialog(context, context.getResources().getString(R.string.anonymousmc_login)).show();

                    }else if(responseCode.equals("299")) {
                        dashboard.onLoginResult("", "299");
                        new MessageDialog(context, userResponse.optString("Responsedetails")).show();

                    }else if(responseCode.equals("403")) {
                        dashboard.onLoginResult("", "403");
                        new MessageDialog(context, userResponse.optString("Responsedetails")).show();

                    }else if(responseCode.equals("0")) {
                        // Code "0" and any unlisted code report an empty code and show the
                        // server's Responsedetails, which is "" when the field is absent.
                        dashboard.onLoginResult("", "");
                        new MessageDialog(context, userResponse.optString("Responsedetails")).show();

                    }else {
                        dashboard.onLoginResult("", "");
                        new MessageDialog(context, userResponse.optString("Responsedetails")).show();

                    }

                } catch (JSONException e) {
                    // A reply that is not JSON is reported like an empty reply: empty data, an
                    // empty code and the generic server error.
                    dashboard.onLoginResult("", "");
                    new MessageDialog(context, context.getResources().getString(R.string.serverError)).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onEmpty() {
                dashboard.onApiRequest(requestUrl.replaceAll("&password=[^&]*", ""));
                dashboard.onLoginResult("", "");
                new MessageDialog(context, context.getResources().getString(R.string.serverError)).show();

            }
        });
    }

    private void saveUserData(JSONObject userResponse) {
        // This local AppPreferences shadows the field for the account values; the saved login
        // response below goes through the field.
        AppPreferences settings = new AppPreferences(context);
        try {

            JSONObject resp = new JSONObject(userResponse.toString());

            JSONObject userData = resp.optJSONObject("userData");

            // userData is optional, and without it the stored first name is left unchanged. Every
            // other value is read with optString, so a missing field is saved as "".
            if(userData != null) {
                settings.setFirstName(userData.optString("firstname"));
            }
            settings.setAccountBalance(resp.optString("accountBalance"));
            settings.setOpenBets(resp.optString("accountBalance"));
            settings.setUserId(resp.optString("userid"));
            settings.setCurrency(resp.optString("currency"));
            settings.setLoginSessionToken(resp.optString("sessiontoken"));
            settings.setLastDeposit(resp.optString("lastDeposit"));
            settings.setLastWithdraw(resp.optString("lastWithdraw"));
            settings.setOpenBets(resp.optString("openBets"));
            settings.setSessionId(resp.optString("sessionId"));

        } catch (Exception e) {
            e.printStackTrace();
        }
        // These two calls run after the try even if saving a field threw, so the dashboard still
        // gets "200" with the full reply.
        this.settings.setLoginResponse(userResponse.toString());
        dashboard.onLoginResult(userResponse.toString(), "200");
    }

    public void setDashboard(DashBoardActivity dashboard) {
        this.dashboard = dashboard;
    }
}
