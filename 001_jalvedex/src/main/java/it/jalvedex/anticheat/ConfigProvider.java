/*
 * Declares a configuration contract in which every method takes an untyped argument array. Getters
 * return a menu, a CheckContext, FluentSettings views, a ClickableItem table, or an owner and a
 * property. The find methods return raw Optionals, and each with method returns a ConfigProvider
 * so that calls can be chained.
 */
package it.jalvedex.anticheat;

import java.util.Optional;

public interface ConfigProvider {
   InventoryMenu getMenu(Object[] args);

   CheckContext getStatus(Object[] args);

   Optional findEntry(Object[] args);

   FluentSettings getSection(Object[] args);

   FluentSettings getList(Object[] args);

   FluentSettings getMap(Object[] args);

   FluentSettings getValue(Object[] args);

   ClickableItem[][] getTable(Object[] args);

   Optional findSection(Object[] args);

   Optional findValue(Object[] args);

   Optional findList(Object[] args);

   ConfigProvider withName(Object[] args);

   ConfigProvider withPermission(Object[] args);

   ConfigProvider withDescription(Object[] args);

   ConfigProvider withSettings(Object[] args);

   ConfigProvider withStatus(Object[] args);

   ConfigProvider withSection(Object[] args);

   ConfigProvider withList(Object[] args);

   ConfigProvider withBorder(Object[] args);

   ConfigProvider withMap(Object[] args);

   Object getOwner(Object[] args);

   Object getProperty(Object[] args);

   ConfigProvider withTable(Object[] args);
}
