// Obfuscator reflection-name hook used by EnumAdapter: gives the name a field has in this build (names are kept here).
package it.jalvedex.check;

final class NameResolver {
    static String resolve(Class<?> owner, String name) {
        return name;
    }
}
