/*
 * Builds a CMS menu request from stored preferences and starts it on construction. It hands the
 * dashboard the request URL, the raw reply and finally a list of value/content pairs tagged with
 * the contentKey given at construction. Every outcome ends in an onContentLoaded call. A failed
 * status, unparseable reply or empty reply also shows a server-error dialog and passes the current
 * items, which start empty. setDashboard must be called before the reply arrives, since the
 * callbacks use dashboard directly.
 */
package garritra.com.osiris.api;

import android.content.Context;
import android.text.TextUtils;

import garritra.com.osiris.R;
import garritra.com.osiris.activity.DashBoardActivity;
import garritra.com.osiris.callback.ResponseCallback;
import garritra.com.osiris.config.ApiConfig;
import garritra.com.osiris.config.AppPreferences;
import garritra.com.osiris.model.StringPair;
import garritra.com.osiris.network.RequestTask;
import garritra.com.osiris.view.MessageDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DashBoardContentLoader {

    String url;
    private Context context;
    private AppPreferences settings;
    String contentKey;

    /**
     * Holds the last parsed list. It is replaced only when parsing gets through the whole item
     * loop, so a failed parse reports whatever it held before.
     */
    ArrayList<StringPair> items = new ArrayList<>();

    private DashBoardActivity dashboard;


    public DashBoardContentLoader(Context context, String contentKey) {
        this.context = context;
        settings = new AppPreferences(context);
        this.contentKey = contentKey;
        loadContent();
    }

    private void loadContent() {
        // There are four URL forms. The base is the static domain if one is stored, else
        // ApiConfig.apiBaseUrl, and the slug is the logged-in or logged-out CMS menu id depending
        // on isLoggedIn. The language id is appended in all four.
        if (TextUtils.isEmpty(settings.getApiStaticDomain())) {

            if (!settings.isLoggedIn()) {

                url = new StringBuilder().append(ApiConfig.apiBaseUrl).append(ApiConfig.cmsMenuPath)
                        .append("&slug=").append(settings.getCmsLoggedOutMenuId())
                        .append("&language=").append(settings.getLanguageId()).toString();
            } else {
                url = new StringBuilder().append(ApiConfig.apiBaseUrl).append(ApiConfig.cmsMenuPath)
                        .append("&slug=").append(settings.getCmsLoggedInMenuId())
                        .append("&language=").append(settings.getLanguageId()).toString();
            }


        } else {

            if (!settings.isLoggedIn()) {

                url = new StringBuilder().append(settings.getApiStaticDomain()).append(ApiConfig.cmsMenuPath)
                        .append("&slug=").append(settings.getCmsLoggedOutMenuId())
                        .append("&language=").append(settings.getLanguageId()).toString();
            } else {
                url = new StringBuilder().append(settings.getApiStaticDomain()).append(ApiConfig.cmsMenuPath)
                        .append("&slug=").append(settings.getCmsLoggedInMenuId())
                        .append("&language=").append(settings.getLanguageId()).toString();
            }
        }


        new RequestTask(url, context, new ResponseCallback() {
            @Override
            public void onSuccess(String response) {

                try {
                    // The dashboard gets the URL and the raw reply before any parsing, so it sees
                    // them even when the status check or JSON parse fails.
                    dashboard.onApiRequest(url);
                    dashboard.onApiResult(response);
                    // The CMS sends its nested arrays as escaped JSON text, which parseContent reads
                    JSONObject contentResponse = new JSONObject(response);
                    String status = contentResponse.optString("status");

                    if(status.equals("success")) {
                        parseContent(contentResponse, contentKey);
                    } else {
                        dashboard.onContentLoaded(items, contentKey);
                        new MessageDialog(context, context.getResources().getString(R.string.serverError)).show();
                    }


                } catch (JSONException e) {
                    dashboard.onContentLoaded(items, contentKey);
                    new MessageDialog(context, context.getResources().getString(R.string.serverError)).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onEmpty() {
                dashboard.onApiRequest(url);
                dashboard.onContentLoaded(items, contentKey);
                new MessageDialog(context, context.getResources().getString(R.string.serverError)).show();
            }
        });
    }

    private void parseContent(JSONObject response, String contentKey) {
        try {
            JSONObject newJson = new JSONObject(response.toString());
            // CONTENT holds an array as text, so it is parsed a second time. The "0" key of its
            // first element again holds text of an array of {value, content} objects.
            JSONArray content = new JSONArray(newJson.optString("CONTENT"));
            if ((content != null) && (content.length() > 0)) {
                JSONObject itemObj = content.optJSONObject(0);
                // Example: if that "0" text decodes to [{"value":"home","content":"Home"}], items
                // becomes one pair with first "home" and second "Home".
                JSONArray itemsArr = new JSONArray(itemObj.optString("0"));

                ArrayList<StringPair> itemArr = new ArrayList<>();

                for (int i = 0; i < itemsArr.length(); i++) {
                    StringPair item = new StringPair();
                    JSONObject itemInfo = itemsArr.optJSONObject(i);
                    item.setFirst(itemInfo.optString("value"));
                    item.setSecond(itemInfo.optString("content"));
                    itemArr.add(item);
                }
                items = itemArr;

            }

        } catch (Exception e){
            e.printStackTrace();
        }

        dashboard.onContentLoaded(items, contentKey);

    }

    public void setDashboard(DashBoardActivity dashboard) {
        this.dashboard = dashboard;
    }
}
