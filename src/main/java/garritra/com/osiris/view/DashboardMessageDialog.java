/*
 * Shows a given message with an OK button in a dialog that cannot be cancelled, and OK opens the
 * dashboard's login panel. The constructor stores the message, and it is written into the text
 * view only in onCreate, after the layout is inflated. setDashboard has to be called before OK is
 * pressed. The layout and ids are the same as in MessageDialog.
 */
package garritra.com.osiris.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import garritra.com.osiris.R;
import garritra.com.osiris.activity.DashBoardActivity;

public class DashboardMessageDialog extends Dialog implements
        View.OnClickListener {
    private TextView messageView;
    private Button okButton;
    private RelativeLayout layout;
    private String message;

    public DashboardMessageDialog(Context context, String message) {
        super(context);
        this.message = message;
    }

    /**
     * Package-private and set only through setDashboard. The OK click uses it without a null
     * check.
     */
    DashBoardActivity dashboard;

    public void setDashboard(DashBoardActivity dashboard) {
        this.dashboard = dashboard;
    }

    @Override
    public void onClick(View v) {
        // The login panel is shown before dismissing. This dialog cannot be cancelled, so OK is
        // the only way out.
        if (v.getId() == R.id.OkBUT) {
            dashboard.showLoginPanel();
            dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Dialog Settings
        setCancelable(false);
        setContentView(R.layout.simple_message);
        messageView = findViewById(R.id.logout_dialogTEXT);
        messageView.setText(message);
        okButton = findViewById(R.id.OkBUT);
        okButton.setOnClickListener(this);
        layout = findViewById(R.id.simplemsg_RL);
    }
}
