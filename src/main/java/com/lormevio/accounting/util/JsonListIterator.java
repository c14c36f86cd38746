package com.lormevio.accounting.util;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Streams the elements of the array stored under a top-level key of a JSON object file, one
 * element at a time. An absent key, or a value that is not an array, gives an empty iterator. The
 * file is closed once the last element has been read.
 */
public class JsonListIterator<T> implements Iterator<T> {
    private final Gson gson;
    private final Class<T> type;
    private JsonReader reader;

    public JsonListIterator(File file, String key, Gson gson, Class<T> type) throws IOException {
        this.gson = gson;
        this.type = type;
        reader = new JsonReader(new FileReader(file));
        reader.beginObject();
        while (reader.hasNext()) {
            if (key.equals(reader.nextName()) && reader.peek() == JsonToken.BEGIN_ARRAY) {
                reader.beginArray();
                return;
            }
            reader.skipValue();
        }
        close();
    }

    @Override
    public boolean hasNext() {
        try {
            if (reader != null && !reader.hasNext()) {
                close();
            }
            return reader != null;
        } catch (IOException e) {
            close();
            throw new RuntimeException(e);
        }
    }

    @Override
    public T next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return gson.fromJson(reader, type);
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    private void close() {
        AppUtils.closeQuietly(reader);
        reader = null;
    }
}
