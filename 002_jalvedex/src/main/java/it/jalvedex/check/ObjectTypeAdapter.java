package it.jalvedex.check;

final class ObjectTypeAdapter extends TypeToken<Object> {
}
