/*
 * Adds nothing; subclasses implement onSuccess and may override onFailure.
 */
package com.zenvetia.core.net.request.callback;

public abstract class JsonObjectResultCallback extends JsonObjectCallback {
}
