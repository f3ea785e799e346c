/*
 * Gson adapter that writes a Date as a timezone-formatted string via RokoTimeTools and reads such
 * a string back into a Date from its parsed milliseconds.
 */
package com.fendavan.sdk.adapters;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.google.gson.TypeAdapter;
import com.fendavan.sdk.tools.RokoTimeTools;

import java.io.IOException;
import java.util.Date;

public class DateTypeAdapter extends TypeAdapter<Date> {

    @Override
    public void write(JsonWriter out, Date value) throws IOException {
        out.value(RokoTimeTools.toTZ(value.getTime()));
    }

    @Override
    public Date read(JsonReader in) throws IOException {
        return new Date(RokoTimeTools.parseTZ(in.nextString()));
    }

}
