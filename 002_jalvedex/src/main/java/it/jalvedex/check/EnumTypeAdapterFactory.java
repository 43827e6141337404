package it.jalvedex.check;

final class EnumTypeAdapterFactory implements Factory2 {
    private static final long seed;

    @Override
    public <T> Handle<T> create(final Context context, final Token<T> token) {
        final long mixedKey = EnumTypeAdapterFactory.seed ^ 0x209b5ec64fb5L;
        final String[] strings = StringTable.getStrings();
        Class<? super T> rawType = token.getRawType();
        if (strings != null && !Enum.class.isAssignableFrom(rawType)) {
            return null;
        }
        if (rawType == Enum.class) {
            return null;
        }
        if (strings != null && !rawType.isEnum()) {
            rawType = (Class) rawType.getSuperclass();
        }
        return new EnumTypeAdapter<>(rawType);
    }

    private static CheckException2 passThrough(final CheckException2 exception) {
        return exception;
    }

    static {
        seed = 99408420272354L;
    }
}
