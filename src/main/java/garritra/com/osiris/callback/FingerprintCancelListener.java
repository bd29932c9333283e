package garritra.com.osiris.callback;

/**
 * A single no-argument callback that its holder calls on cancellation.
 */
public interface FingerprintCancelListener {

    void onCancel();
}
