/*
 * Shows the new-feature layout in a dialog that closes through its OK button or, since it is
 * cancelable, through back or an outside tap. The caller is told nothing when it closes.
 */
package garritra.com.osiris.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import garritra.com.osiris.R;

public class NewFeatureDialog extends Dialog implements
        View.OnClickListener {
    Context context;
    private Button okButton;

    public NewFeatureDialog(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Clicks from any view other than OK are ignored.
     */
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
        setCancelable(true);
        setContentView(R.layout.new_feature_dialog);
        okButton = findViewById(R.id.OkBUT);
        okButton.setOnClickListener(this);

    }
}
