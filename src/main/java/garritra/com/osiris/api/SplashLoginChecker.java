/*
 * Checks the stored login session at startup by sending a token-login URL, built from
 * AppPreferences, through RequestTask. Each JSON reply code is handed to the SplashScreen as
 * openDashboardWithStatus, or as openDashboardWithMessage for an expired password. The request is
 * sent from the constructor, so setSplashScreen must be called before the reply arrives; every
 * reply path except onEmpty and code 212 uses splashScreen. A 200 reply passes through
 * saveUserData, which stores account fields and the raw response before forwarding it. The session
 * token sent here is replaced by the one a 200 reply carries.
 */
package garritra.com.osiris.api;

import android.content.Context;
import android.text.TextUtils;

import garritra.com.osiris.OsirisApplication;
import garritra.com.osiris.R;
import garritra.com.osiris.activity.SplashScreen;
import garritra.com.osiris.config.ApiConfig;
import garritra.com.osiris.config.AppPreferences;
import garritra.com.osiris.callback.ResponseCallback;
import garritra.com.osiris.network.RequestTask;
import garritra.com.osiris.view.MessageDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Exposes no result getter; the outcome is delivered as calls on SplashScreen and as writes to
 * AppPreferences.
 */
public class SplashLoginChecker {

    private Context context;
    private SplashScreen splashScreen;
    String requestUrl="";
    private AppPreferences prefs;

    /**
     * Creating an instance sends the request at once, so each new instance sends another request.
     */
    public SplashLoginChecker(Context context){
        this.context=context;
        prefs=new AppPreferences(context);
        sendLoginRequest();
    }

    public void setSplashScreen(SplashScreen splashScreen) {
        this.splashScreen = splashScreen;
    }


    private void sendLoginRequest(){
  // A null or empty stored domain falls back to ApiConfig.apiBaseUrl; the path and query
  // parameters are identical in both branches.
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
                // Copies the temp token before parsing, so it happens for every reply that reaches
                // onSuccess, including malformed JSON and error codes.
                prefs.setTempSessionTokenDuringLogin(prefs.getTempSessionToken());
                try {
                    JSONObject obj = new JSONObject(response);
                    // A missing Responsecode reads as an empty string and falls through to the
                    // last else. For example, {"Responsecode":"216"} opens the dashboard with
                    // ("","216") and then shows the anonymousmc_login dialog.
                    if (obj.optString("Responsecode").equals("200")) {
                        //save details to prefs
                        saveUserData(obj);

                    } else if (obj.optString("Responsecode").equals("201")) {
                        // optBoolean is false when passwordexpired is absent, so only an explicit
                        // true sends the sessionId through openDashboardWithMessage instead of a
                        // status.
                        if (obj.optBoolean("passwordexpired")) { //password expired
                            splashScreen.openDashboardWithMessage(obj.optString("sessionId"));
                        } else {
                            splashScreen.openDashboardWithStatus("", "201");
                        }
                    } else if (obj.optString("Responsecode").equals("202")) {
                        splashScreen.openDashboardWithStatus(obj.toString(),"202");
                    } else if (obj.optString("Responsecode").equals("304")) {


                        // For 304, the device registration and the dialog come before the status
                        // call. The other error codes call the SplashScreen first and show the
                        // dialog afterwards.
                        OsirisApplication app = (OsirisApplication) context.getApplicationContext();
                        app.registerDevice(true);

                        new MessageDialog(context, context.getResources().getString(R.string.serverError)).show();
                        splashScreen.openDashboardWithStatus("","304");
                    } else if (obj.optString("Responsecode").equals("211")) {
                        splashScreen.openDashboardWithStatus("","211");
                        new MessageDialog(context, context.getResources().getString(R.string.serverError)).show();
                    } else if (obj.optString("Responsecode").equals("212")) {
                        // nothing to do for 212
                    } else if (obj.optString("Responsecode").equals("213")) {
                        splashScreen.openDashboardWithStatus("","213");
                        new MessageDialog(context, context.getResources().getString(R.string.activationNeeded_login)).show();
                    } else if (obj.optString("Responsecode").equals("214")) {
                        splashScreen.openDashboardWithStatus("","214");
                        new MessageDialog(context, context.getResources().getString(R.string.accountlocked_login)).show();
                    } else if (obj.optString("Responsecode").equals("215")) {
                        splashScreen.openDashboardWithStatus("","215");
                        new MessageDialog(context, context.getResources().getString(R.string.accountlocked_bysupport_login)).show();
                    } else if (obj.optString("Responsecode").equals("216")) {
                        splashScreen.openDashboardWithStatus("","216");
                        new MessageDialog(context, context.getResources().getString(R.string.anonymousmc_login)).show();
                    } else if (obj.optString("Responsecode").equals("299")) {
                        splashScreen.openDashboardWithStatus("","299");
                        new MessageDialog(context, context.getResources().getString(R.string.serverError)).show();
                    } else if(obj.optString("Responsecode").equals("403")) {
                        splashScreen.openDashboardWithStatus("","403");
                        new MessageDialog(context, context.getResources().getString(R.string.serverError)).show();

                    }
                    else if(obj.optString("Responsecode").equals("0")) {
                        splashScreen.openDashboardWithStatus("","0");
                        new MessageDialog(context, context.getResources().getString(R.string.serverError)).show();
                    }
                    else{
                        splashScreen.openDashboardWithStatus("","");
                        new MessageDialog(context, context.getResources().getString(R.string.serverError)).show();
                    }

                } catch (JSONException e) {
                    // Unparseable JSON is reported like an unknown code, with empty data and an
                    // empty status.
                    splashScreen.openDashboardWithStatus("","");
                    new MessageDialog(context, context.getResources().getString(R.string.serverError)).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onEmpty() {
                // An empty reply only shows a dialog and never calls the SplashScreen.
                new MessageDialog(context, context.getResources().getString(R.string.serverError)).show();
            }
        });
  }
    private void saveUserData(JSONObject object) {
        // This local AppPreferences shadows the field of the same name, which is used again below
        // for the raw response; both wrap the same context.
        AppPreferences prefs = new AppPreferences(context);
        try {
            JSONObject jsonmain = new JSONObject(object.toString());
            // getJSONObject throws when userData is missing or is not an object. That exception
            // skips every setter below through the catch, while the raw response is still saved
            // and 200 is still forwarded.
            JSONObject userData = jsonmain.getJSONObject("userData");
            String firstname = userData.optString("firstname");
            if (firstname != null) {
                prefs.setFirstName(firstname);
            }
            // Missing keys give empty strings, so absent fields overwrite stored values with empty
            // text.
            prefs.setAccountBalance(jsonmain.optString("accountBalance"));
            prefs.setOpenBets(jsonmain.optString("accountBalance"));
            prefs.setUserId(jsonmain.optString("userid"));
            prefs.setCurrency(jsonmain.optString("currency"));
            // Replaces the token sent in this request, so the next login check sends this reply's
            // sessiontoken.
            prefs.setLoginSessionToken(jsonmain.optString("sessiontoken"));
            prefs.setLastDeposit(jsonmain.optString("lastDeposit"));
            prefs.setLastWithdraw(jsonmain.optString("lastWithdraw"));
            prefs.setOpenBets(jsonmain.optString("openBets"));
            prefs.setSessionId(jsonmain.optString("sessionId"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.prefs.setLoginResponse(object.toString());

        splashScreen.openDashboardWithStatus(object.toString(), "200");

    }
}
