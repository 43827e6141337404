// Adventure's Services0 (package-private in the served jar): only what the Services copy calls.
package it.jalvedex.check;

import java.util.ServiceLoader;

final class ServiceLoaders {
    private ServiceLoaders() {
    }

    static <S> ServiceLoader<S> loader(Class<S> type) {
        return ServiceLoader.load(type, type.getClassLoader());
    }
}
