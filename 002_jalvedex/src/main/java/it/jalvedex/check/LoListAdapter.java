/*
 * Gson TypeToken subclass that keeps the List of Component type available at runtime.
 */
package it.jalvedex.check;

import java.util.List;
import com.google.gson.reflect.TypeToken;
import it.jalvedex.lpx.lib.kyori.adventure.text.Component;

class LoListAdapter extends TypeToken<List<Component>> {
}
