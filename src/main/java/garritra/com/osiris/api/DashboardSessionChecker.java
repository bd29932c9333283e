/*
 * Builds a token-login URL from stored preferences and sends it through RequestTask as soon as an
 * instance is constructed. The JSON reply becomes a call on the dashboard activity and, for most
 * failure codes, a MessageDialog. Because the constructor starts the request, setDashboardActivity
 * must be called before the response callback runs. Every reply path except onEmpty and code 212
 * dereferences dashboardActivity. A 200 reply goes through saveUserData, which copies account
 * fields into AppPreferences before reporting. The stored session token that the request sends is
 * the same one a 200 reply overwrites, so each successful check replaces it for the next call.
 */
package garritra.com.osiris.api;

import android.content.Context;
import android.text.TextUtils;

import garritra.com.osiris.OsirisApplication;
import garritra.com.osiris.R;
import garritra.com.osiris.activity.DashBoardActivity;
import garritra.com.osiris.config.ApiConfig;
import garritra.com.osiris.config.AppPreferences;
import garritra.com.osiris.callback.ResponseCallback;
import garritra.com.osiris.network.RequestTask;
import garritra.com.osiris.view.MessageDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Re-checks the stored login session from the dashboard and reports the result to
 * DashBoardActivity through onLoginResult or logoutWithData.
 */
public class DashboardSessionChecker {

    private Context context;
    private DashBoardActivity dashboardActivity;
    /**
     * Rebuilt on every request, and package-private unlike the other fields.
     */
    String requestUrl="";
    private AppPreferences prefs;

    /**
     * Issues the network request immediately with no separate start call, so creating a second
     * instance sends a second request.
     */
    public DashboardSessionChecker(Context context){
        this.context=context;
        prefs=new AppPreferences(context);
        sendLoginRequest();
    }

    public void setDashboardActivity(DashBoardActivity dashboardActivity) {
        this.dashboardActivity = dashboardActivity;
    }


    private void sendLoginRequest(){
  // A null or empty stored domain falls back to ApiConfig.apiBaseUrl. Both branches append the
  // same path and the same apikey, sessiontoken, deviceuniqueid and userid parameters, so only the
  // host prefix differs.
  if (TextUtils.isEmpty(prefs.getApiStaticDomain())) {
            //use the default domain
            requestUrl=ApiConfig.apiBaseUrl + ApiConfig.tokenLoginPath +
                    "&apikey=" + ApiConfig.apiKey +
                    "&sessiontoken="+prefs.getLoginSessionToken()
                    +"&deviceuniqueid="+prefs.getDeviceId()
                    +"&userid="+prefs.getUserId();
        } else {
            //use the stored domain
            requestUrl=prefs.getApiStaticDomain() + ApiConfig.tokenLoginPath +
                    "&apikey=" + ApiConfig.apiKey +
                    "&sessiontoken="+prefs.getLoginSessionToken()
                    +"&deviceuniqueid="+prefs.getDeviceId()
                    +"&userid="+prefs.getUserId();
        }
        new RequestTask(requestUrl, context, new ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                // Runs for every reply that reaches onSuccess, before parsing, so the temp token
                // is copied even when the body is not valid JSON or carries an error code.
                prefs.setTempSessionTokenDuringLogin(prefs.getTempSessionToken());
                try {
                    JSONObject obj = new JSONObject(response);
                    // optString yields an empty string for a missing Responsecode, which matches
                    // none of the codes and lands in the final else. For example,
                    // {"Responsecode":"214"} reports ("","214") and then shows the
                    // accountlocked_login dialog.
                    if (obj.optString("Responsecode").equals("200")) {
                        //save details to prefs
                        saveUserData(obj);

                    } else if (obj.optString("Responsecode").equals("201")) {
                        // Only an explicit true counts, because optBoolean returns false for a
                        // missing key. This path calls logoutWithData with the sessionId instead
                        // of onLoginResult.
                        if (obj.optBoolean("passwordexpired")) { //password expired
                            dashboardActivity.logoutWithData(obj.optString("sessionId"));
                        } else {
                            dashboardActivity.onLoginResult("", "201");
                        }
                    } else if (obj.optString("Responsecode").equals("202")) {
                        // Among the non-200 codes, 202 is the one that passes the full reply to
                        // the activity; the others pass an empty data string.
                        dashboardActivity.onLoginResult(obj.toString(),"202");
                    } else if (obj.optString("Responsecode").equals("304")) {


                        // For 304, registerDevice(true) is called on the application object, and
                        // then the dialog is shown before the result is reported. The other error
                        // codes report first and show the dialog second.
                        OsirisApplication app = (OsirisApplication) context.getApplicationContext();
                        app.registerDevice(true);

                        new MessageDialog(context, context.getResources().getString(R.string.serverError)).show();
                        dashboardActivity.onLoginResult("","304");
                    } else if (obj.optString("Responsecode").equals("211")) {
                        dashboardActivity.onLoginResult("","211");
                        new MessageDialog(context, context.getResources().getString(R.string.serverError)).show();
                    } else if (obj.optString("Responsecode").equals("212")) {
                        // nothing to do for 212
                    } else if (obj.optString("Responsecode").equals("213")) {
                        dashboardActivity.onLoginResult("","213");
                        new MessageDialog(context, context.getResources().getString(R.string.activationNeeded_login)).show();
                    } else if (obj.optString("Responsecode").equals("214")) {
                        dashboardActivity.onLoginResult("","214");
                        new MessageDialog(context, context.getResources().getString(R.string.accountlocked_login)).show();
                    } else if (obj.optString("Responsecode").equals("215")) {
                        dashboardActivity.onLoginResult("","215");
                        new MessageDialog(context, context.getResources().getString(R.string.accountlocked_bysupport_login)).show();
                    } else if (obj.optString("Responsecode").equals("216")) {
                        dashboardActivity.onLoginResult("","216");
                        new MessageDialog(context, context.getResources().getString(R.string.anonymousmc_login)).show();
                    } else if (obj.optString("Responsecode").equals("299")) {
                        dashboardActivity.onLoginResult("","299");
                        new MessageDialog(context, context.getResources().getString(R.string.serverError)).show();
                    } else if(obj.optString("Responsecode").equals("403")) {
                        dashboardActivity.onLoginResult("","403");
                        new MessageDialog(context, context.getResources().getString(R.string.serverError)).show();

                    }
                    else if(obj.optString("Responsecode").equals("0")) {
                        dashboardActivity.onLoginResult("","0");
                        new MessageDialog(context, context.getResources().getString(R.string.serverError)).show();
                    }
                    else{
                        // Any other code, including a missing one, is reported with an empty code
                        // string.
                        dashboardActivity.onLoginResult("","");
                        new MessageDialog(context, context.getResources().getString(R.string.serverError)).show();
                    }

                } catch (JSONException e) {
                    // A body that is not JSON is reported the same way as an unknown code, with
                    // empty data and an empty code.
                    dashboardActivity.onLoginResult("","");
                    new MessageDialog(context, context.getResources().getString(R.string.serverError)).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onEmpty() {
                // An empty reply only shows a dialog; the activity receives no onLoginResult call
                // on this path.
                new MessageDialog(context, context.getResources().getString(R.string.serverError)).show();
            }
        });
    }

    /**
     * If userData is missing, only the first name is left as it was. The response is saved and 200
     * is reported.
     */
    private void saveUserData(JSONObject object) {
        // This local AppPreferences shadows the field, and the field is used again below to store
        // the raw response.
        AppPreferences prefs = new AppPreferences(context);
        try {
            // Parses a fresh copy from the string form, so the reads below work on a separate
            // object from the one later passed to the activity.
            JSONObject jsonmain = new JSONObject(object.toString());
            JSONObject userData = jsonmain.optJSONObject("userData");
            if (userData != null) {
                prefs.setFirstName(userData.optString("firstname"));
            }
            // optString returns an empty string for missing keys, so a 200 reply lacking a field
            // overwrites the stored value with empty text.
            prefs.setAccountBalance(jsonmain.optString("accountBalance"));
            prefs.setOpenBets(jsonmain.optString("accountBalance"));
            prefs.setUserId(jsonmain.optString("userid"));
            prefs.setCurrency(jsonmain.optString("currency"));
            // The returned sessiontoken replaces the one sent in this request, so the next check
            // sends whatever this reply carried.
            prefs.setLoginSessionToken(jsonmain.optString("sessiontoken"));
            prefs.setLastDeposit(jsonmain.optString("lastDeposit"));
            prefs.setLastWithdraw(jsonmain.optString("lastWithdraw"));
            prefs.setOpenBets(jsonmain.optString("openBets"));
            prefs.setSessionId(jsonmain.optString("sessionId"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.prefs.setLoginResponse(object.toString());

        dashboardActivity.onLoginResult(object.toString(), "200");

    }
}
