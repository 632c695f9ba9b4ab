/*
 * Contract for objects that supply request parameters as a name-to-value map.
 */
package com.renrafen.lib.net.params;

import java.util.Map;

public interface IHttpRequestParams {
    Map<String, String> getParams();
}
