/*
 * An empty subclass of Gson's TypeToken that fixes its type argument as Object.
 */
package it.jalvedex.check;

import com.google.gson.reflect.TypeToken;

final class ObjectTypeAdapter extends TypeToken<Object> {
}
