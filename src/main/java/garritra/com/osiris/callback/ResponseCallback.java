package garritra.com.osiris.callback;

/**
 * Answer of a RequestTask, delivered on the main thread.
 */
public interface ResponseCallback {

    // The response body, when the server sent one
    void onSuccess(String response);

    // No body: the request failed or the server answered with nothing
    void onEmpty();
}
