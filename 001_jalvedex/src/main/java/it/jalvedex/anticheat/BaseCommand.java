/*
 * Stores a command's fixed metadata (plugin context, name, permission, description, enabled flag
 * and usage text) for subclasses that implement execute. Each getter ignores its argument array
 * and returns the value given at construction. A static initialized flag is shared by all commands
 * rather than held per instance.
 */
package it.jalvedex.anticheat;

import org.bukkit.command.CommandSender;

public abstract class BaseCommand {
   protected final LpxPluginImpl context; private final String name;
   private final String permission;
   private final String description;
   private final boolean enabled;
   private final String usage; private static boolean initialized;

   protected BaseCommand(LpxPluginImpl context, String name, String permission, String description, boolean enabled) {
      // Usage defaults to an empty string, so getUsage returns a non-null value for commands built
      // through this constructor.
      this(context, name, permission, description, enabled, "");
   }

   protected BaseCommand(LpxPluginImpl context, String name, String permission, String description, boolean enabled, String usage) {
      this.context = context;
      this.name = name;
      this.permission = permission;
      this.description = description;
      this.enabled = enabled;
      this.usage = usage;
   }

   public abstract void execute(Object[] args);

   public String getName(Object[] args) {
      return this.name;
   }

   public String getPermission(Object[] args) {
      return this.permission;
   }

   public String getDescription(Object[] args) {
      return this.description;
   }

   public boolean isEnabled(Object[] args) {
      return this.enabled;
   }

   public String getUsage(Object[] args) {
      return this.usage;
   }

   public void sendHelp(Object[] args) {
      // args must be non-empty with a CommandSender first, or the index or the cast throws.
      CommandSender sender = (CommandSender) args[0];
      sender.sendMessage(this.context.getConfigHolder(new Object[0]).getMessages(new Object[0]).getHelpMessage(new Object[0]));
   }

   public static void setInitialized(boolean holdInit) {
      initialized = holdInit;
   }

   public static boolean isInitialized() {
      return initialized;
   }

   public static boolean needsInit() {
      // Returns the inverse of the flag; the catch only passes any RuntimeException on unchanged
      // through unwrap.
      boolean current = isInitialized();

      try {
         if (!current) {
            return true;
         }

         return false;
      } catch (RuntimeException e) {
         throw unwrap(e);
      }
   }

   private static RuntimeException unwrap(RuntimeException e) {
      return e;
   }

   static {
      // Sets the flag only when needsInit returns false, which means the flag is already true.
      if (!needsInit()) {
         setInitialized(true);
      }

   }
}
