/*
 * Adds nothing to JsonObjectCallback; subclasses still implement onSuccess.
 */
package com.zenvetia.core.net.http.callback;

public abstract class JsonResponseCallback extends JsonObjectCallback {
}
