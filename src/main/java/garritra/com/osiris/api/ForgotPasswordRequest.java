/*
 * Sends a password-reset request for an e-mail address as soon as it is constructed, and turns the
 * server's Responsecode into a call to dashboard.onForgotPasswordResult and a message dialog. Only
 * code 200 reports true, and it uses a DashboardMessageDialog wired to the dashboard. The other
 * handled codes report false with a code-specific or generic message. Code 304 also asks the
 * application to register the device again, and code 212 ends with no callback or dialog.
 * setDashboard must be called before the reply arrives, because the other callback paths use
 * dashboard.
 */
package garritra.com.osiris.api;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;

import garritra.com.osiris.OsirisApplication;
import garritra.com.osiris.R;
import garritra.com.osiris.activity.DashBoardActivity;
import garritra.com.osiris.callback.ResponseCallback;
import garritra.com.osiris.config.ApiConfig;
import garritra.com.osiris.config.AppPreferences;
import garritra.com.osiris.network.RequestTask;
import garritra.com.osiris.view.DashboardMessageDialog;
import garritra.com.osiris.view.MessageDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordRequest {

    private Context context;
    private AppPreferences settings;
    private String email, deviceId;
    private DashBoardActivity dashboard;

    public ForgotPasswordRequest(Context context, String email, String deviceId) {
        this.context = context;
        this.email = email;
        this.deviceId = deviceId;
        settings = new AppPreferences(context);
        requestReset();
    }

    private void requestReset() {

        // Starts empty so that, if URL encoding throws, the check below skips the request and no
        // callback ever runs.
        String requestUrl = "";
        boolean staticDomainEmpty = TextUtils.isEmpty(settings.getApiStaticDomain());
        try {

            if (staticDomainEmpty) {

                // Only the e-mail is URL-encoded; deviceId and the stored base URL are appended as
                // they are. When a static domain is stored, it replaces ApiConfig.apiBaseUrl.
                requestUrl = new StringBuilder().append(ApiConfig.apiBaseUrl)
                                                .append(ApiConfig.forgotPasswordPath)
                                                .append("apikey=").append(ApiConfig.apiKey)
                                                .append("&deviceuniqueid=").append(deviceId)
                                                .append("&domain=").append(settings.getBaseUrl())
                                                .append("&email=").append(URLEncoder.encode(email, "UTF-8")).toString();

            } else {
                requestUrl = new StringBuilder().append(settings.getApiStaticDomain())
                                                .append(ApiConfig.forgotPasswordPath)
                                                .append("apikey=").append(ApiConfig.apiKey)
                                                .append("&deviceuniqueid=").append(deviceId)
                                                .append("&domain=").append(settings.getBaseUrl())
                                                .append("&email=").append(URLEncoder.encode(email, "UTF-8")).toString();

            }

        }catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        if (!TextUtils.isEmpty(requestUrl)) {


            new RequestTask(requestUrl, this.context, new ResponseCallback() {
                @Override
                public void onSuccess(String response) {

                    try{

                        JSONObject resp = new JSONObject(response);
                        String responseCode = resp.optString("Responsecode");
                        // Each branch that reaches the single show call below assigns this. Code
                        // 304 shows its own dialog and returns, and 212 returns with none.
                        Dialog dialog;
                        if (responseCode.equals("200")) {
                            dashboard.onForgotPasswordResult(true);

                            // This dialog type is given the dashboard through setDashboard, unlike
                            // the plain MessageDialog used for the failure codes.
                            DashboardMessageDialog dialogMessage = new DashboardMessageDialog(context, context.getResources().getString(R.string.forgot_password_success));
                            dialogMessage.setDashboard(dashboard);
                            dialog =  dialogMessage;
                        } else if(responseCode.equals("201")) {
                            dashboard.onForgotPasswordResult(false);
                            String message = resp.optString("Responsedetails");
                            // Uses the server's Responsedetails text when present; a missing or
                            // empty field falls back to the generic server error.
                            if(!TextUtils.isEmpty(message)) {
                                dialog = new MessageDialog(context, message);
                            } else {
                                dialog = new MessageDialog(context, context.getResources().getString(R.string.serverError));
                            }
                        } else if(responseCode.equals("304")) {
                            // The application context is cast to OsirisApplication to register the
                            // device again; the user sees the generic error and the result is
                            // false.
                            final OsirisApplication app = (OsirisApplication) context.getApplicationContext();
                            app.registerDevice(true);
                            new MessageDialog(context, context.getResources().getString(R.string.serverError)).show();
                            dashboard.onForgotPasswordResult(false);
                            return;

                        }else if(responseCode.equals("211")) {
                            dashboard.onForgotPasswordResult(false);
                            dialog = new MessageDialog(context, context.getResources().getString(R.string.invalidUserNameOrPassword));

                        }else if(responseCode.equals("212")) {
                            // No dashboard callback and no dialog for this code, so the dashboard
                            // gets no onForgotPasswordResult call for this reply.
                            return;

                        }else if(responseCode.equals("213")) {
                            dashboard.onForgotPasswordResult(false);
                            dialog = new MessageDialog(context, context.getResources().getString(R.string.activationNeeded_login));

                        }else if(responseCode.equals("214")) {
                            dashboard.onForgotPasswordResult(false);
                            dialog = new MessageDialog(context, context.getResources().getString(R.string.accountlocked_login));

                        }else if(responseCode.equals("215")) {
                            dashboard.onForgotPasswordResult(false);
                            dialog = new MessageDialog(context, context.getResources().getString(R.string.accountlocked_bysupport_login));

                        }else if(responseCode.equals("216")) {
                            dashboard.onForgotPasswordResult(false);
                            dialog = new MessageDialog(context, context.getResources().getString(R.string.anonymousmc_login));

                        }else if(responseCode.equals("299")) {
                            // Codes 299 and 403 and any unlisted code all report false with the
                            // same generic server error.
                            dashboard.onForgotPasswordResult(false);
                            dialog = new MessageDialog(context, context.getResources().getString(R.string.serverError));

                        }else if(responseCode.equals("403")) {
                            dashboard.onForgotPasswordResult(false);
                            dialog = new MessageDialog(context, context.getResources().getString(R.string.serverError));

                        }else {
                            dashboard.onForgotPasswordResult(false);
                            dialog = new MessageDialog(context, context.getResources().getString(R.string.serverError));

                        }
                        dialog.show();

                    }catch (JSONException e){
                        // A reply that is not JSON is reported as a failure with the generic
                        // message, the same as an empty reply below.
                        dashboard.onForgotPasswordResult(false);
                        new MessageDialog(context, context.getResources().getString(R.string.serverError)).show();
                        e.printStackTrace();
                    }
                }

                @Override
                public void onEmpty() {
                    dashboard.onForgotPasswordResult(false);
                    new MessageDialog(context, context.getResources().getString(R.string.serverError)).show();
                }
            });
        }

    }

    public void setDashboard(DashBoardActivity dashboard) {
        this.dashboard = dashboard;
    }
}
