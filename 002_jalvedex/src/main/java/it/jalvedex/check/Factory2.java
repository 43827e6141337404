/*
 * Declares how to make a Gson TypeAdapter for a given type token.
 */
package it.jalvedex.check;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;

public interface Factory2 {

    <T> TypeAdapter<T> create(Gson context, TypeToken<T> key);
}
