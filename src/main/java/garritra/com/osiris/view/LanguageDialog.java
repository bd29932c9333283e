/*
 * Lets the user pick the app language from a list, in a dialog that can only be left by choosing
 * an entry. languages and flagIds go to LanguageAdapter to draw the rows. A tap stores the chosen
 * language code in AppPreferences, marks the first-launch language prompt as done and the language
 * as changed, then restarts the dashboard. The context must be a DashBoardActivity, since the
 * click handler casts it to call restartActivity.
 */
package garritra.com.osiris.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;

import garritra.com.osiris.R;
import garritra.com.osiris.activity.DashBoardActivity;
import garritra.com.osiris.adapter.LanguageAdapter;
import garritra.com.osiris.config.AppPreferences;
import garritra.com.osiris.model.LanguageItem;

import java.util.ArrayList;

public class LanguageDialog extends Dialog implements
        AdapterView.OnItemClickListener {
    private AppPreferences preferences;
    private Context context;
    private WebView webView;
    private ArrayList<Integer> flagIds = new ArrayList<>();
    private ArrayList<LanguageItem> languages = new ArrayList<>();

    public LanguageDialog(Context context, AppPreferences preferences, WebView webView, ArrayList<LanguageItem> languages, ArrayList<Integer> flagIds) {
        super(context);
        this.context = context;
        this.webView = webView;
        this.flagIds = flagIds;
        this.languages = languages;
        this.preferences = preferences;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(false);
        setContentView(R.layout.first_installation_language_dialog);
        ListView languageList = findViewById(R.id.first_installation_language_listView);
        languageList.setOnItemClickListener(this);
        LanguageAdapter languageAdapter = new LanguageAdapter(context, 0, languages, flagIds);
        languageList.setAdapter(languageAdapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        dismiss();
        webView.setVisibility(View.VISIBLE);
        // All three preference writes happen before restartActivity, so they are already stored
        // when the restart begins.
        preferences.setUserInstallAppFirstTimeLangPopup(Boolean.FALSE);
        preferences.setLanguageId(languages.get(position).getCode());
        preferences.setLanguageChanged("true");
        ((DashBoardActivity) context).restartActivity();
    }

}
