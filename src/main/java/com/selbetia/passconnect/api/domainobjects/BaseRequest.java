/*
 * Serializes any subclass to JSON with Gson, which takes its fields from the runtime class of
 * this, using the package's type adapter factory and field naming strategy; a new Gson is built on
 * every call.
 */
package com.selbetia.passconnect.api.domainobjects;

import com.google.gson.GsonBuilder;
import com.selbetia.passconnect.api.PMFieldNamingStrategy;
import com.selbetia.passconnect.api.PMTypeAdapterFactory;

abstract class BaseRequest {
    public String toJson() {
        return new GsonBuilder()
                .serializeNulls() // Null fields are included in the JSON output.
                .registerTypeAdapterFactory(new PMTypeAdapterFactory())
                .setFieldNamingStrategy(new PMFieldNamingStrategy())
                .create()
                .toJson(this);
    }
}
