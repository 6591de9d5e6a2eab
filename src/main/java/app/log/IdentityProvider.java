/*
 * Source of a user id and a device id, both strings.
 */
package app.log;

public interface IdentityProvider {

    String getUserId();

    String getDeviceId();

}
