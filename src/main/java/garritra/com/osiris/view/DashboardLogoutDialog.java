/*
 * Shows the logout confirmation layout in a dialog that back and outside taps cannot close, so its
 * two buttons are the only way out. Cancel just closes the dialog; OK closes it and calls onLogout
 * on the dashboard. setDashboard must be called before the user can press OK, since the click
 * handler reads that field without a check.
 */
package garritra.com.osiris.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import garritra.com.osiris.R;
import garritra.com.osiris.activity.DashBoardActivity;

public class DashboardLogoutDialog extends Dialog implements View.OnClickListener {

    private Context context;

    public DashboardLogoutDialog(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Must run after setContentView, because findViewById only finds the buttons in the inflated
     * layout.
     */
    private void bindButtons() {
        findViewById(R.id.logout_dialogCancelBUT).setOnClickListener(this);
        findViewById(R.id.logout_dialogOkBUT).setOnClickListener(this);
    }

    DashBoardActivity dashboard;

    public void setDashboard(DashBoardActivity dashboard) {
        this.dashboard = dashboard;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.logout_dialogCancelBUT:
                dismiss();
                break;
            case R.id.logout_dialogOkBUT:
                // Dismisses first, then asks the dashboard to log out with true.
                // Cancel only dismisses.
                dismiss();
                dashboard.onLogout(true);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.logout_dialog);
        setCancelable(false);
        bindButtons();
    }
}
