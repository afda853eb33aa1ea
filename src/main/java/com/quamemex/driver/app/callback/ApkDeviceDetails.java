/*
 * Callback interface with one method that hands a JSON object to its implementer.
 */
package com.quamemex.driver.app.callback;

import org.json.JSONObject;

public interface ApkDeviceDetails {
    public void handleRegValidation(JSONObject jsonObject);
}
