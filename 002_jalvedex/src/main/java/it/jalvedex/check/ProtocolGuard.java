/*
 * Supplies the plugin's LPX API object. The constructor mixes a caller-supplied long with a static
 * seed to derive a separate key for each component it builds: server context, alert manager,
 * injector, async action, session holder, packet log handler and check loader. It then
 * reflectively starts an addon class with this object. Lifecycle, listener, packet-logging and
 * kick methods read the static cachedState array, which is null on the normal path and is replaced
 * by a one-element array in the constructor under one condition. Log texts and the addon's class
 * and method names come from string helpers that each link a MutableCallSite once, decrypt a table
 * entry on first use and then return the cached string.
 */
package it.jalvedex.check;

import io.netty.channel.Channel;

import it.jalvedex.lpx.api.LPX;
import it.jalvedex.lpx.api.LPXPlugin;
import it.jalvedex.lpx.api.check.abstraction.CheckManager;
import it.jalvedex.lpx.api.player.ProtocolPlayer;
import it.jalvedex.lpx.api.protocol.LPXInjector;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.logging.Level;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;

/**
 * Every component field is final and assigned once in the constructor; only updated and
 * firstJoinTime change afterwards, through their setters.
 */
public class ProtocolGuard implements LPX {

    /**
     * Owner of every listener registered here, and the plugin that gets disabled when the addon
     * fails to start.
     */
    private final LpxBootstrapPlugin plugin;

    private final LPXInjector injector;

    private final CheckManager checkManager;

    private final ServerContext context;

    private final AsyncAction config;
    private final SessionHolder sessions;
    private final PacketLogHandler logger;
    private final AlertManager scheduler;

    /**
     * Created empty and handed out as the live object by getPendingQueue; nothing in this class
     * adds to it.
     */
    private final ArrayDeque<CheckEntry> pendingQueue;
    private boolean updated;
    /**
     * Stays zero until setFirstJoinTime is called. On the normal path, zero makes
     * canPacketLogHeavy return false.
     */
    private long firstJoinTime;

    /**
     * Components receive this before the constructor finishes, so their constructors see null in
     * any field assigned after them; for example, AlertManager is built while injector is still
     * null.
     */
    public ProtocolGuard(long env, LpxBootstrapPlugin plugin) {
        try {
            // Every component key below depends on both the argument and the static seed, so the
            // same argument yields different keys under a different seed.
            env = seed ^ env;

            long contextKey = env ^ 0x00002DDB2DE0E571L;
            long schedulerKey = env ^ 0x0000341EDD23EE13L;
            long sessionsKey = env ^ 0x00004B4816FCDA57L;
            long logKey = env ^ 0x00003F43DFC00457L;
            long injectorKey = env ^ 0x00005AE0B51232C7L;
            long checkKey = env ^ 0x00001E798857785AL;

            // Splits checkKey into its top 32 bits, bits 16 to 31 and bits 0 to 15. For example,
            // 0x1122334455667788 gives 0x11223344, 0x5566 and 0x7788; the middle part fits a char
            // because it is exactly 16 bits.
            int checkKeyHigh = (int)(checkKey >>> 32);
            int checkKeyMid = (int)((checkKey << 32) >>> 48);
            int checkKeyLow = (int)((checkKey << 48) >>> 48);

            // New instances start with updated set to true.
            this.updated = true;
            int[] state = getCachedState();

            this.plugin = plugin;
            // Initialize the API singleton
            ApiAccess.getAPI().init();

            this.pendingQueue = new ArrayDeque<>();

            this.context = new ServerContext(plugin, contextKey);

            this.scheduler = new AlertManager(this, schedulerKey);

            this.injector = new LpxInjectorImpl(this, injectorKey);

            this.config = new AsyncAction(plugin);
            int[] stateCopy = state;

            this.sessions = new SessionHolder(this, sessionsKey);

            this.logger = new PacketLogHandler(logKey, this);

            // The three pieces of checkKey go in a separate order: high, middle as char, this,
            // then low.
            this.checkManager = new CheckLoader(checkKeyHigh, (char) checkKeyMid, this, checkKeyLow);

            // Instantiate the addon class with this API and invoke its entry method; on failure the plugin is disabled
            try {
                // The class name and the method name are resolved from ids and keys that mix in
                // env. The addon must declare a constructor taking one LPX and a no-argument entry
                // method, both reachable without setAccessible.
                Class<?> addonClass = Class.forName(classNameString(13737, 0x5D18DDC52566F683L ^ env));
                Method entryMethod = addonClass.getDeclaredMethod(methodNameString(10348, 0x1D9EB62B1A4F6B45L ^ env));
                entryMethod.invoke(addonClass.getDeclaredConstructor(LPX.class).newInstance(this));
            } catch (Exception e) {
                // The message key depends only on the seed, not on env, so this text comes out the
                // same whatever was passed in.
                this.getLogger().log(Level.WARNING, (Throwable)e, () -> {
                    return loadFailureMessage(12817, 0x287CACC80D6CE500L ^ (seed ^ 0xB88091DA246L));
                });
                // Disabling happens inside the catch, so construction still completes and every
                // field stays assigned.
                plugin.getServer().getPluginManager().disablePlugin(plugin);
            }

            try {
                // Only a positive env together with a non-null ErrorReporter.current() replaces
                // cachedState. That switches every later getCachedState check in this class to its
                // non-null branch.
                if (env > 0L && ErrorReporter.current() != null) {
                    setCachedState(new int[1]);
                }
            } catch (Exception e) {
                // wrapException hands back the same exception, so it is rethrown unchanged.
                throw wrapException(e);
            }
        } catch (Throwable thrown) {
            // Rethrows any throwable as is, including checked ones, without declaring them.
            throw sneakyThrow(thrown);
        }
    }

    // Lifecycle

    @Override
    public void disable(long env) {
        // This key is mixed with a constant but not with the seed, unlike the constructor's key.
        try {
            env = env ^ 0x000070EFF9607B86L;
            int[] state = getCachedState();

            try {
                // On the normal path, every online player is uninjected first and the API
                // singleton is cleared afterwards; with cachedState set, both steps are skipped.
                if (state == null) {
                    if (this.injector != null) {
                        Bukkit.getOnlinePlayers().forEach((player) -> {
                            // The uninject key comes from the seed alone, so it is the same for
                            // every player and for any env.
                            long uninjectKey = seed ^ 0x25FF57D8BAA4L;
                            this.injector.uninject(player, false, uninjectKey ^ 0x23AEE08D094BL);
                        });
                    }

                    // Clear the API singleton
                    ApiAccess.getAPI().terminate();
                }
                // Runs on both paths, after any uninjecting.
                this.scheduler.resetAlertCooldown(new Object[]{env});
            } catch (LpxException e) {
                throw wrapException(e);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Configuration reloading

    @Override
    public void reloadConfig(long env) {
        // The derived key travels to the context together with this, packed into one Object array.
        long reloadKey = env ^ 0x00001860FE41D477L;
        context.reload(new Object[]{this, reloadKey});
    }

    /**
     * args[0] must be a Listener; any other type throws ClassCastException.
     */
    public void registerListener(Object[] args) {
         Listener listener = (Listener)args[0];
         this.plugin.getServer().getPluginManager().registerEvents(listener, this.plugin);
    }

    /**
     * Expects args[0] to be a Long and args[1] a Listener array. On the normal path every listener
     * is registered in array order; with cachedState set, only the first one is registered before
     * the loop stops. An empty array registers nothing.
     */
    public void registerListeners(Object... args) {
       long key = (Long)args[0];
       Listener[] listeners = (Listener[])args[1];
       key = seed ^ key;
       int[] state = getCachedState();
       int count = listeners.length;

       for(int index = 0; index < count; ++index) {
          Listener listener = listeners[index];
          this.registerListener(new Object[]{listener});
          if (state != null) {
             break;
          }
       }
    }

    @Override
    public String getServer() {
       // Reads the name through the current settings object, so after a reload it reflects the
       // reloaded settings.
       return this.context.getSettings(new Object[0]).getServerName(new Object[0]);
    }

    // Accessors

    @Override
    public LPXPlugin getPlugin() {
       return this.plugin;
    }

    @Override
    public LPXInjector getInjector() {
       return this.injector;
    }

    @Override
    public CheckManager getCheckManager() {
       return this.checkManager;
    }

    /**
     * This and the following Object[] getters ignore their argument and return the field created
     * in the constructor.
     */
    public ServerContext getContext(Object[] args) {
       return this.context;
    }

    public AlertManager getScheduler(Object[] args) {
       return this.scheduler;
    }

    public PacketLogHandler getPacketLogger(Object[] args) {
       return this.logger;
    }

    @Override
    public boolean isUpdated() {
       return this.updated;
    }

    @Override
    public void setUpdated(boolean updated) {
       this.updated = updated;
    }

    public AsyncAction getConfig(Object[] args) {
       return this.config;
    }

    public SessionHolder getSessions(Object[] args) {
       return this.sessions;
    }

    /**
     * Returns the queue field itself as a raw Deque, so callers change this instance's queue
     * directly.
     */
    public Deque getPendingQueue(Object[] args) {
       return this.pendingQueue;
    }

    /**
     * The timestamp of the first player join, compared against the grace
     * period in {@link #canPacketLogHeavy(long)}.
     */
    @Override
    public long getFirstJoinTime() {
       return this.firstJoinTime;
    }

    @Override
    public void setFirstJoinTime(long firstJoinTime) {
       this.firstJoinTime = firstJoinTime;
    }
    // Packet logging

    @Override
    public boolean canPacketLogHeavy(long key) {
       try {
          int[] state = getCachedState();

          try {
             // Heavy packet logging is allowed once the grace period after the first join has passed
             int comparison = Long.compare(this.firstJoinTime, 0L);
             // Normal path with a non-negative key: zero firstJoinTime returns false. Otherwise,
             // with g as joinGraceMillis and the first join at T, a call at T+g compares equal and
             // returns false, while a call at T+g+1 returns true. With a negative key, only
             // firstJoinTime > 0 decides.
             if (key >= 0L && state == null) {
                if (comparison == 0) {
                   return false;
                }
                comparison = Long.compare(System.currentTimeMillis() - this.firstJoinTime, joinGraceMillis);
             }

             // Long.compare yields -1, 0 or 1, so the low bit is set for -1 and 1. This branch
             // therefore returns true exactly when firstJoinTime is not zero.
             if (state != null) {
                return (comparison & 1) != 0;
             }
             return comparison > 0;
          } catch (LpxException e) {
             throw wrapException(e);
          }
       } catch (Throwable thrown) {
          throw sneakyThrow(thrown);
       }
    }

    /**
     * Handles a failed pipeline injection: unless the settings ignore such
     * failures, logs the cause and kicks the player.
     */
    public void handleInjectionFailure(Object[] args) {
       try {
          Player player = (Player)args[0];
          Exception cause = (Exception)args[1];
          long key = (Long)args[2];
          // The kick key is derived from the seeded key, so callers pass the unseeded form.
          key = seed ^ key;
          long kickKey = key ^ 0x0000375A7BA5897CL;

          try {
             // When the settings ignore injection failures, the method returns before logging and
             // before any kick.
             if (this.context.getSettings(new Object[0]).isInjectionFailureIgnored(new Object[0])) {
                return;
             }
             // A null cause skips only the log entry; the player is still kicked.
             if (cause != null) {
                // The supplier runs only if WARNING is loggable, so the name lookup happens only
                // when the message is written.
                this.getLogger().log(Level.WARNING, (Throwable)cause, () -> {
                   long messageKey = seed ^ 0x000016950B003905L;
                   return injectionFailurePrefix(14199, 0x54D29F5E34367B22L ^ messageKey) + player.getPlayer().getName();
                });
             }
          } catch (LpxException e) {
             throw wrapException(e);
          }

          // Fetched outside the inner try, so an LpxException here goes straight to the outer
          // catch.
          String message = this.context.getMessages(new Object[0]).getInjectionFailureMessage(new Object[0]);
          this.kickPlayer(new Object[]{kickKey, player, message});
       } catch (Throwable thrown) {
          throw sneakyThrow(thrown);
       }
    }

    // Kick helpers

    /**
     * Kicks a player through its {@link ProtocolPlayer}; when none is
     * registered, the message is sent and the connection closed through
     * {@link #sendMessageAndClose} instead.
     */
    public void kickPlayer(Object[] args) {
       try {
          long key = (Long)args[0];
          Player player = (Player)args[1];
          String message = (String)args[2];
          // The caller's key is seeded here, and both keys passed on below are derived from it.
          key = seed ^ key;
          int[] state = getCachedState();
          Optional<ProtocolPlayer> found = this.injector.getPlayer(player);

          // break kick skips the direct kick and falls to the message-and-close fallback below the
          // block.
          kick: {
             try {
                Object target = found;
                if (state == null) {
                   if (!found.isPresent()) {
                      break kick;
                   }
                   target = found.get();
                }

                ((ProtocolPlayer)target).kick(message, key ^ 0x4F8488F23951L);
                // On the normal path, the method returns after the kick only when the seeded key
                // is positive. A zero or negative key also runs the fallback, so the player is
                // both kicked and sent the message with a channel close.
                if (key > 0L) {
                   if (state == null) {
                      return;
                   }

                   ErrorReporter.dispatch(new String[4]);
                }
             } catch (LpxException e) {
                throw wrapException(e);
             }
          }

          // Reached when no ProtocolPlayer is registered, or after a kick with a non-positive key.
          this.sendMessageAndClose(new Object[]{key ^ 0x58AABC6359EFL, player, message});
       } catch (Throwable thrown) {
          throw sneakyThrow(thrown);
       }
    }

    /**
     * Sends the legacy ampersand-formatted message to the player as a packet
     * and closes the player's channel. Failures while closing are logged.
     */
    public void sendMessageAndClose(Object[] args) {
       long key = (Long)args[0];
       Player player = (Player)args[1];
       String message = (String)args[2];
       // The caller's key is seeded here, even though nothing below reads it.
       key = seed ^ key;
       int[] state = getCachedState();
       ClientSession session = ApiAccess.getAPI().getPlayerManager().getUser(player);
       // The chat packet is sent before the session is checked, so it goes out even when getUser
       // returns null. Sending it before the close keeps the message ahead of the disconnect.
       ApiAccess.getAPI().getPlayerManager().sendPacket(player, new ChatPacket(LegacyTextSerializer.legacyAmpersand().deserialize(message)));

       try {
          Object target = session;
          // On the normal path, a missing session returns without closing anything.
          if (state == null) {
             if (target == null) {
                return;
             }
             target = session.getChannel();
          }

          Channel channel = (Channel)target;
          NbtHelper.closeChannel(new Object[]{channel});
       } catch (Exception e) {
          this.getLogger().log(Level.SEVERE, e, () -> {
             long messageKey = seed ^ 0x54DE2268B2BL;
             return closeFailurePrefix(17035, 0x54EA73A8AD8FBCF4L ^ messageKey) + player.getName();
          });
       }

    }

    /**
     * Static, so it switches the branch in every method of every instance at once; null selects
     * the normal paths.
     */
    public static void setCachedState(int[] state) {
      cachedState = state;
    }

    public static int[] getCachedState() {
      return cachedState;
    }

    /**
     * Holds up to five entries produced by the static initializer's first decryption pass.
     * decryptString turns each back into bytes with ISO-8859-1 and decrypts it again.
     */
    private static final String[] encryptedStrings;

    /**
     * Lazy cache indexed like encryptedStrings; a null slot means that entry has not been
     * decrypted yet.
     */
    private static final String[] decryptedStrings;
    /**
     * Maps a thread id to an Object[3] of cipher, key factory and IV, so each thread reuses its
     * own Cipher instance.
     */
    private static final Map threadCiphers;

   /**
    * Mixed into every component key, every log-message key and the static table key.
    */
   private static final long seed;
   /**
    * Grace period compared against elapsed time since the first join in canPacketLogHeavy; built
    * big-endian from an eight-byte decrypted block.
    */
   private static final long joinGraceMillis;
   private static int[] cachedState;

    static {
       try {
          // The seed must be assigned first, because the table key on the next lines is derived
          // from it.
          seed = 113124950226858L;
          threadCiphers = new HashMap(13);
          long key = seed ^ 0x00001FE1ECB042D6L;
          // Starts the class on the normal paths.
          setCachedState(null);
          Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
          SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
          byte[] keyBytes = new byte[8];
          // Spreads the key over eight bytes, most significant first. For example,
          // 0x0102030405060708 becomes the bytes 1, 2, 3, 4, 5, 6, 7, 8.
          keyBytes[0] = (byte)((int)(key >>> 56));

          for(int index = 1; index < 8; ++index) {
             keyBytes[index] = (byte)((int)((key << index * 8) >>> 56));
          }

          // Mode 2 is Cipher.DECRYPT_MODE.
          cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
          String[] decoded = new String[5];
          int count = 0;
          String packed = "";
          int packedLength = "".length();
          // Each chunk of the packed text is preceded by a char whose numeric value is the chunk's
          // length; offset always points at that length char before it is skipped.
          char chunkLength = '0';
          int offset = -1;

          unpack:
          while(true) {
             ++offset;
             String chunk = packed.substring(offset, offset + chunkLength);
             // -1 marks the first packed source and leads to the default branch; once that source
             // is exhausted, the code loads the second source with a fixed chunk length and sets
             // stage to 0.
             int stage = -1;

             while(true) {
                // Each chunk is decrypted, decoded as modified UTF-8 and interned before being
                // stored.
                String value = decodeModifiedUtf8(cipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
                switch(stage) {
                case 0:
                   decoded[count++] = value;
                   // In the second source, more input breaks out of the switch to read the next
                   // chunk; exhausting it ends the whole unpacking.
                   if ((offset += chunkLength) < packedLength) {
                      chunkLength = packed.charAt(offset);
                      break;
                   }
                   break unpack;
                default:
                   decoded[count++] = value;
                   if ((offset += chunkLength) < packedLength) {
                      chunkLength = packed.charAt(offset);
                      continue unpack;
                   }
                   packed = "";
                   packedLength = "".length();
                   chunkLength = '8';
                   offset = -1;
                   break;
                }

                ++offset;
                chunk = packed.substring(offset, offset + chunkLength);
                stage = 0;
             }
          }

          // At most five values fit; a sixth would overflow decoded with
          // ArrayIndexOutOfBoundsException.
          encryptedStrings = decoded;
          decryptedStrings = new String[5];
          // Uses the same key as the table, but without padding, so the decrypted output keeps its
          // raw length.
          Cipher rawCipher = Cipher.getInstance("DES/CBC/NoPadding");
          SecretKeyFactory rawKeyFactory = SecretKeyFactory.getInstance("DES");
          byte[] rawKeyBytes = new byte[8];
          rawKeyBytes[0] = (byte)((int)(key >>> 56));

          for(int index = 1; index < 8; ++index) {
             rawKeyBytes[index] = (byte)((int)((key << index * 8) >>> 56));
          }

          rawCipher.init(2, rawKeyFactory.generateSecret(new DESKeySpec(rawKeyBytes)), new IvParameterSpec(new byte[8]));
          long spareKey = -4149050772461293369L;
          byte[] graceBytes = rawCipher.doFinal(new byte[0]);
          // Packs bytes 0 through 7 big-endian. For example, six zero bytes followed by 0x03 and
          // 0xE8 give 1000.
          joinGraceMillis = (long)(graceBytes[0] & 255) << 56 | (long)(graceBytes[1] & 255) << 48 | (long)(graceBytes[2] & 255) << 40 | (long)(graceBytes[3] & 255) << 32 | (long)(graceBytes[4] & 255) << 24 | (long)(graceBytes[5] & 255) << 16 | (long)(graceBytes[6] & 255) << 8 | (long)(graceBytes[7] & 255) << 0;
       } catch (Throwable thrown) {
          // A throwable here fails class initialization, and no ProtocolGuard can be used
          // afterwards.
          throw sneakyThrow(thrown);
       }
    }

   /**
    * Returns its argument unchanged; callers write throw around it.
    */
   private static Exception wrapException(Exception e) {
      return e;
   }

   /**
    * Bytes below 0xC0 map one-to-one to chars. A lead byte from 0xC0 to 0xDF takes five bits plus
    * six from the next byte: C3 A9 gives (3<<6)|0x29 = 233, 'é'. From 0xE0 up, four plus six plus
    * six bits are used, but only when two more bytes remain; otherwise the lead byte is dropped.
    * Output never exceeds the input length.
    */
   private static String decodeModifiedUtf8(byte[] bytes) {
      int count = 0;
      int length;
      char[] chars = new char[length = bytes.length];

      for(int index = 0; index < length; ++index) {
         int first;
         if ((first = 255 & bytes[index]) < 192) {
            chars[count++] = (char)first;
         } else if (first < 224) {
            char value = (char)((char)(first & 31) << 6);
            ++index;
            value = (char)(value | (char)(bytes[index] & 63));
            chars[count++] = value;
         } else if (index < length - 2) {
            char value = (char)((char)(first & 15) << 12);
            ++index;
            value = (char)(value | (char)(bytes[index] & 63) << 6);
            ++index;
            value = (char)(value | (char)(bytes[index] & 63));
            chars[count++] = value;
         }
      }

      return new String(chars, 0, count);
   }

   private static String decryptString(int id, long key) {
      try {
         // The id, the low 15 bits of the key and a constant must combine to an index from 0 to 4;
         // any other result throws ArrayIndexOutOfBoundsException.
         int index = id ^ (int)(key & 32767L) ^ 17150;
         if (decryptedStrings[index] == null) {
            Object[] ciphers;
            try {
               Long threadId = Thread.currentThread().getId();
               ciphers = (Object[])threadCiphers.get(threadId);
               if (ciphers == null) {
                  ciphers = new Object[3];
                  ciphers[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                  ciphers[1] = SecretKeyFactory.getInstance("DES");
                  ciphers[2] = new IvParameterSpec(new byte[8]);
                  threadCiphers.put(threadId, ciphers);
               }
            } catch (Exception e) {
               // Failure to create the per-thread cipher objects is wrapped with an empty message.
               throw new RuntimeException("", e);
            }

            byte[] keyBytes = new byte[8];
            // The DES key comes from the same long, spread big-endian exactly as in the static
            // initializer.
            keyBytes[0] = (byte)((int)(key >>> 56));

            for(int position = 1; position < 8; ++position) {
               keyBytes[position] = (byte)((int)((key << position * 8) >>> 56));
            }

            DESKeySpec spec = new DESKeySpec(keyBytes);
            SecretKey secretKey = ((SecretKeyFactory)ciphers[1]).generateSecret(spec);
            ((Cipher)ciphers[0]).init(2, secretKey, (IvParameterSpec)ciphers[2]);
            byte[] encrypted = encryptedStrings[index].getBytes("ISO-8859-1");
            decryptedStrings[index] = decodeModifiedUtf8(((Cipher)ciphers[0]).doFinal(encrypted));
         }

         return decryptedStrings[index];
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * args holds the int id and the long key. The first call decrypts and returns the string
    * directly, then rebinds the site to a constant that ignores both arguments, so later calls
    * never reach decryptString.
    */
   private static Object bootstrapConstant(MethodHandles.Lookup lookup, MutableCallSite site, String name, Object[] args) {
      String value = decryptString((Integer)args[0], (Long)args[1]);
      site.setTarget(MethodHandles.dropArguments(MethodHandles.constant(String.class, value), 0, int.class, long.class));
      return value;
   }

   private static CallSite bootstrapSite(MethodHandles.Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         // The initial target collects all call arguments into an Object array, prepends lookup,
         // site and name, calls the constant bootstrap handle and casts its Object result to the
         // site's return type.
         site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(constantBootstrapHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name), type));
         return site;
      } catch (Exception e) {
         throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
      }
   }

   /**
    * The unchecked cast to T is erased, so a checked throwable escapes without a throws clause.
    * The RuntimeException return type only lets callers write throw sneakyThrow(t); the method
    * never returns.
    */
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   private static String classNameString(int id, long key) {
      // Cell 0 holds this helper's call site. The first call builds it, and compareAndSet keeps
      // only the first stored entry when threads race.
      Linkage linked = (Linkage)Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = Linkage.keep(0, Linkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
         } catch (LinkageError linkageError) {
            // A LinkageError is stored too, so every later call rethrows the same error instead of
            // retrying.
            linked = Linkage.keep(0, (Object)null, linkageError);
         }
      }

      try {
         CallSite callSite = (CallSite)linked.get();
         MethodHandle target = callSite.getTarget();
         // invokeExact needs the exact (int, long) String shape, which the String cast and the
         // primitive arguments provide.
         return (String)target.invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodHandle stringBootstrapHandle() {
      // Cell 1 caches the handle of the static method with the bootstrapSite shape, shared by all
      // five string helpers.
      Linkage linked = (Linkage)Linkage.cells.get(1);
      if (linked == null) {
         try {
            MethodHandle handle = MethodHandles.lookup().findStatic(ProtocolGuard.class, "", siteBootstrapType());
            linked = Linkage.keep(1, (Object)handle, (LinkageError)null);
         } catch (ReflectiveOperationException e) {
            // Reflective failures are turned into a LinkageError and cached like any other linkage
            // error.
            linked = Linkage.keep(1, (Object)null, Linkage.failure(e));
         } catch (LinkageError linkageError) {
            linked = Linkage.keep(1, (Object)null, linkageError);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType siteBootstrapType() {
      Class[] param = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      // Lookup, String and MethodType returning CallSite, the same shape as bootstrapSite.
      return MethodType.methodType(CallSite.class, param);
   }

   private static MethodType stringSiteType() {
      Class[] param = new Class[]{Integer.TYPE, Long.TYPE};
      // (int, long) String, the shape every string helper invokes exactly.
      return MethodType.methodType(String.class, param);
   }

   private static String methodNameString(int id, long key) {
      // Works like classNameString but owns cell 2, so it caches its own string separately.
      Linkage linked = (Linkage)Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keep(2, Linkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
         } catch (LinkageError linkageError) {
            linked = Linkage.keep(2, (Object)null, linkageError);
         }
      }

      try {
         CallSite callSite = (CallSite)linked.get();
         MethodHandle target = callSite.getTarget();
         return (String)target.invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String loadFailureMessage(int id, long key) {
      // Works like classNameString with cell 3.
      Linkage linked = (Linkage)Linkage.cells.get(3);
      if (linked == null) {
         try {
            linked = Linkage.keep(3, Linkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
         } catch (LinkageError linkageError) {
            linked = Linkage.keep(3, (Object)null, linkageError);
         }
      }

      try {
         CallSite callSite = (CallSite)linked.get();
         MethodHandle target = callSite.getTarget();
         return (String)target.invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String injectionFailurePrefix(int id, long key) {
      // Works like classNameString with cell 4.
      Linkage linked = (Linkage)Linkage.cells.get(4);
      if (linked == null) {
         try {
            linked = Linkage.keep(4, Linkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
         } catch (LinkageError linkageError) {
            linked = Linkage.keep(4, (Object)null, linkageError);
         }
      }

      try {
         CallSite callSite = (CallSite)linked.get();
         MethodHandle target = callSite.getTarget();
         return (String)target.invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String closeFailurePrefix(int id, long key) {
      // Works like classNameString with cell 5.
      Linkage linked = (Linkage)Linkage.cells.get(5);
      if (linked == null) {
         try {
            linked = Linkage.keep(5, Linkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
         } catch (LinkageError linkageError) {
            linked = Linkage.keep(5, (Object)null, linkageError);
         }
      }

      try {
         CallSite callSite = (CallSite)linked.get();
         MethodHandle target = callSite.getTarget();
         return (String)target.invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodHandle constantBootstrapHandle() {
      // Cell 6 caches the handle of the static method with the bootstrapConstant shape, used by
      // every site that bootstrapSite builds.
      Linkage linked = (Linkage)Linkage.cells.get(6);
      if (linked == null) {
         try {
            MethodHandle handle = MethodHandles.lookup().findStatic(ProtocolGuard.class, "", constantBootstrapType());
            linked = Linkage.keep(6, (Object)handle, (LinkageError)null);
         } catch (ReflectiveOperationException e) {
            linked = Linkage.keep(6, (Object)null, Linkage.failure(e));
         } catch (LinkageError linkageError) {
            linked = Linkage.keep(6, (Object)null, linkageError);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType constantBootstrapType() {
      Class[] param = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class};
      // Lookup, MutableCallSite, String and Object[] returning Object, matching bootstrapConstant.
      return MethodType.methodType(Object.class, param);
   }

   /**
    * Seven cells, indexed 0 to 6, each set at most once and holding either a value or the error
    * that stopped it from being built.
    */
   private static final class Linkage {
      static final AtomicReferenceArray cells = new AtomicReferenceArray(7);
      final Object value;
      final LinkageError error;

      Linkage(Object object, LinkageError linkageError) {
         this.value = object;
         this.error = linkageError;
      }

      static Linkage keep(int cell, Object object, LinkageError linkageError) {
         cells.compareAndSet(cell, (Object)null, new Linkage(object, linkageError));
         // Returns whatever the cell holds after the attempt, which may be another thread's entry.
         return (Linkage)cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * args[2] is the expected MethodType. The result must be a CallSite whose target has exactly
       * that type; other Errors pass through unchanged, and any other throwable is wrapped in
       * BootstrapMethodError.
       */
      static Object site(MethodHandle boot, Object... args) {
         try {
            Object result = boot.invokeWithArguments(args);
            if (!(result instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)result).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            } else {
               return result;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Accepts only a bootstrap handle with at least two parameters whose first is a Lookup. The
       * identity handle of the Class in args[2] checks the result's type before returning it.
       */
      static Object constant(MethodHandle boot, Object... args) {
         try {
            if (boot.type().parameterCount() >= 2 && boot.type().parameterType(0) == MethodHandles.Lookup.class) {
               Object result = boot.invokeWithArguments(args);
               return MethodHandles.identity((Class)args[2]).invoke(result);
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * A LinkageError cause is returned directly. Otherwise the exception type selects
       * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
       * IncompatibleClassChangeError as the default. The new error's cause is the original cause,
       * or the exception itself when there is none.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
            Object error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
               error = new IllegalAccessError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(thrown.getMessage());
            }

            ((LinkageError)error).initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return (LinkageError)error;
         }
      }

      /**
       * Same unchecked rethrow as sneakyThrow, used when a linked call site throws.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
