/*
 * Describes a page by path, title and a JSONObject of extras.
 */
package app.log;

import org.json.JSONObject;

public interface PageInfo {

    String path();

    String title();

    JSONObject getExtras();
}
