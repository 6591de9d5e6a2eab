/*
 * Single callback receiving a state string and a Throwable.
 */
package app.log;

public interface ErrorCallback {

    void onError(String state, Throwable throwable);

}
