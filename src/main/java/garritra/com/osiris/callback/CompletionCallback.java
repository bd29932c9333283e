package garritra.com.osiris.callback;

public interface CompletionCallback {

    void onComplete();
}
