// The kind of format code of the legacy serializer (LegacyComponentSerializerImpl.FormatCodeType upstream, not
// served), as SessionScope names it: only the type SessionScope stores.
package it.jalvedex.check;

enum ClientDatabase {
}
