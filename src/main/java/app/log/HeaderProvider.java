/*
 * Builds a string-to-string header map for the RequestInfo it is given.
 */
package app.log;

import java.util.HashMap;

public interface HeaderProvider {

    HashMap<String, String> getHeaders(RequestInfo extra);

}
