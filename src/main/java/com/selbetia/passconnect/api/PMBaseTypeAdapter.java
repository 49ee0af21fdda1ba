package com.selbetia.passconnect.api;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.selbetia.passconnect.api.constants.PMTypes;

import java.io.IOException;

/**
 * Reads a PMTypes enum from its JSON int id and writes it back as that id. Null stays null, and an
 * id with no constant reads as null.
 */
abstract class PMBaseTypeAdapter<T extends PMTypes.BaseType> extends TypeAdapter<T> {

    protected abstract T getType(int id);

    @Override
    public T read(JsonReader reader) throws IOException {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return null;
        }
        return getType(reader.nextInt());
    }

    @Override
    public void write(JsonWriter writer, T value) throws IOException {
        if (value == null) {
            writer.nullValue();
        } else {
            writer.value(value.getId());
        }
    }
}
