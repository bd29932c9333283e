/*
 * Shows a message with a single OK button that just closes the dialog; back and outside taps are
 * ignored. The message is kept from the constructor and written into the view only in onCreate,
 * once the layout exists. It uses the same simple_message layout as DashboardMessageDialog but
 * takes no other action on OK.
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

public class MessageDialog extends Dialog implements
        View.OnClickListener {
    private TextView messageView;
    private Button okButton;
    private RelativeLayout layout;
    private String message;

    public MessageDialog(Context context, String message) {
        super(context);
        this.message = message;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.OkBUT) {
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
