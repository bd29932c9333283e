/*
 * Shows a full-screen notice, using the platform Theme style, that the fingerprint attempt limit
 * has been reached. It reports its closing through a FingerprintCancelListener. The dialog cannot
 * be cancelled, so OK is the only way out.
 */
package garritra.com.osiris.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import garritra.com.osiris.R;
import garritra.com.osiris.callback.FingerprintCancelListener;

public class MaxAttemptDialog extends Dialog implements View.OnClickListener {
    /**
     * Public so callers can change the message text. It stays null until onCreate has inflated the
     * layout.
     */
    public TextView messageView;
    FingerprintCancelListener cancelListener;
    Context context;
    private Button okButton;

    /**
     * cancelListener must not be null, since the OK click calls it without a check.
     */
    public MaxAttemptDialog(Context context, FingerprintCancelListener cancelListener) {
        super(context, android.R.style.Theme);
        this.context = context;
        this.cancelListener = cancelListener;
    }

    @Override
    public void onClick(View view) {
        // Only the OK button closes this non-cancelable dialog. It is dismissed first and then
        // onCancel fires.
        if (view.getId() == R.id.OkBUT) {
            dismiss();
            cancelListener.onCancel();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(false);
        setContentView(R.layout.fingerprint_dialog);
        messageView = findViewById(R.id.max_attempt_exceed_TV);
        okButton = findViewById(R.id.OkBUT);
        okButton.setOnClickListener(this);

    }
}
