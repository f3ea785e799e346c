/*
 * Holds the Gson that serialize and deserialize share; after setGson, every later call reads and
 * writes with the new one.
 */
package hu.meldalio.futotarsbackend;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * The Gson instance the ApiClient reads and writes bodies with.
 */
public class JSON {
    private Gson gson;

    public JSON() {
        gson = new Gson();
    }

    public Gson getGson() {
        return gson;
    }

    public void setGson(Gson gson) {
        this.gson = gson;
    }

    public String serialize(Object obj) {
        return gson.toJson(obj);
    }

    /**
     * Takes a Type rather than a Class, so a generic list type built with a TypeToken can be read.
     */
    public <T> T deserialize(String body, Type returnType) {
        return gson.fromJson(body, returnType);
    }
}
