/*
 * Maps Java field names to JSON keys for Gson. A @SerializedName value wins; otherwise one leading
 * "m" or "p" is stripped, so mPassDetails becomes "PassDetails".
 */
package com.selbetia.passconnect.api;

import com.google.gson.FieldNamingStrategy;
import com.google.gson.annotations.SerializedName;
import com.selbetia.toolkit.utils.iM3Logger;

import java.lang.reflect.Field;
import java.util.regex.Pattern;

public class PMFieldNamingStrategy implements FieldNamingStrategy{

    /**
     * Anchored and used with replaceFirst, so it removes at most one letter: "mode" would become
     * "ode".
     */
    private static final Pattern PATTERN = Pattern.compile("^[mp]");

    public PMFieldNamingStrategy() {

    }

    @Override
    public String translateName(Field f) {

        String name;

        if (f.isAnnotationPresent(SerializedName.class)) {
            name = f.getAnnotation( SerializedName.class ).value();
            iM3Logger.debug("Annotation name: " + name);
        }
        else{
            name = PATTERN.matcher(f.getName()).replaceFirst("");
        }

        return name;
    }
}
