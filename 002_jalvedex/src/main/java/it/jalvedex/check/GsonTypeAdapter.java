package it.jalvedex.check;

import java.lang.reflect.Type;

/**
 * A redirect for the {@link ObjectSerializer} and {@link ObjectDeserializer} interfaces
 * @see ObjectSerializer
 * @see ObjectDeserializer
 */
final class GsonTypeAdapter implements ObjectSerializer, ObjectDeserializer {
	final JsonManager owner;

	private GsonTypeAdapter(JsonManager caller)
	{
		this.owner = caller;
	}

	@Override
	public JsonValue serialize(Object src) {

		return (owner.gson.toJsonTree(src));
	}

	@Override
	public JsonValue serialize(Object src, Type typeOfSrc) {

		return (owner.gson.toJsonTree(src,typeOfSrc));
	}

	@Override
	public <R> R deserialize(JsonValue json, Type typeOfT) throws JsonReadException {
		return owner.gson.fromJson(json,typeOfT);
	}
}
