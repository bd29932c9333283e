/*
 * Shows a fixed server-error message with a retry button, in a dialog that cannot be cancelled.
 * Pressing retry only calls the RetryListener and leaves the dialog open. The class never
 * dismisses itself, so only code holding a reference to it can close it.
 */
package garritra.com.osiris.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import garritra.com.osiris.R;
import garritra.com.osiris.callback.RetryListener;

public class WebCallErrorDialog extends Dialog implements
        View.OnClickListener {
    Context context;
    private RetryListener retryListener;

    public WebCallErrorDialog(Context context,
                              RetryListener retryListener) {
        super(context);
        this.retryListener = retryListener;
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.retryerrorBUT) {
            retryListener.onRetry();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(false);
        // The message text comes from the serverError string resource, not from the caller.
        setContentView(R.layout.webcallerror);
        ((TextView) findViewById(R.id.logout_dialogTEXT)).setText(context
                .getString(R.string.serverError));
        findViewById(R.id.retryerrorBUT).setOnClickListener(this);

    }
}
