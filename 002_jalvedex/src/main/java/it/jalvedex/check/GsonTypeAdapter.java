/*
 * Lets code written against Gson's serialization and deserialization context interfaces reuse the
 * Gson instance of one JsonManager: each method forwards straight to owner.gson, which is read at
 * call time.
 */
package it.jalvedex.check;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;

import java.lang.reflect.Type;

/**
 * A redirect for the {@link JsonSerializationContext} and {@link JsonDeserializationContext} interfaces
 * @see JsonSerializationContext
 * @see JsonDeserializationContext
 */
final class GsonTypeAdapter implements JsonSerializationContext, JsonDeserializationContext {
	final JsonManager owner;

	GsonTypeAdapter(JsonManager caller)
	{
		this.owner = caller;
	}

	@Override
	public JsonElement serialize(Object src) {

		return (owner.gson.toJsonTree(src));
	}

	@Override
	public JsonElement serialize(Object src, Type typeOfSrc) {

		return (owner.gson.toJsonTree(src,typeOfSrc));
	}

	/**
	 * R is inferred at the call site, so a value that does not match typeOfT surfaces as a
	 * ClassCastException where the caller uses it, not here.
	 */
	@Override
	public <R> R deserialize(JsonElement json, Type typeOfT) throws JsonParseException {
		return owner.gson.fromJson(json,typeOfT);
	}
}
