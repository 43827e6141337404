// Owner of GsonTypeAdapter (gson's TreeTypeAdapter, whose gson field is package-private there): only the field it reads.
package it.jalvedex.check;

import com.google.gson.Gson;

final class JsonManager {
    final Gson gson;

    JsonManager(Gson gson) {
        this.gson = gson;
    }
}
