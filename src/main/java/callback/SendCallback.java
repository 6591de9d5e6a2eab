package callback;

/**
 * Told whether sendEvent or sendEventAsync delivered the event.
 */
public interface SendCallback {

    void onSuccess(String response);

    void onFailure(String reason);
}
