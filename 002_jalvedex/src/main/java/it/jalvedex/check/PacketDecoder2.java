/*
 * Passes each readable serverbound buffer to the packet library's handler and forwards the result
 * down the Netty pipeline. When a handler exception arrives, it logs it and, if the settings ask
 * for it, disconnects and kicks the player. The texts used for the kick and the warning are built
 * at runtime. A static initializer fills an encrypted string table, and four message methods each
 * link one call site through CallSiteLinker cells. The first call on a site decrypts its entry,
 * caches it and rebinds the site to a constant, so later calls return the same text without
 * decrypting again.
 */
package it.jalvedex.check;

import it.jalvedex.lpx.lib.com.github.retrooper.packetevents.injector.connection.ServerConnectionInitializer;
import it.jalvedex.lpx.lib.com.github.retrooper.packetevents.util.SpigotReflectionUtil;
import it.jalvedex.lpx.lib.com.github.retrooper.packetevents.util.folia.FoliaScheduler;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.PacketEvents;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.exception.PacketProcessException;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.ConnectionState;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.player.User;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.netty.buffer.ByteBufHelper;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.util.ExceptionUtil;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.util.PacketEventsImplHelper;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerDisconnect;
import it.jalvedex.lpx.lib.kyori.adventure.text.Component;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class PacketDecoder2
  extends MessageToMessageDecoder<ByteBuf>
{
  /**
   * User handed to the packet handler and used for the state check, the disconnect, closing the
   * connection and the player name in the warning.
   */
  public User connection;
  /**
   * May be null; exceptionCaught schedules the in-game kick only when this is set or the debug
   * flag is on.
   */
  public Player player;
  public boolean active;
  /**
   * Assigned once in the static initializer; each message call derives its seed by XORing it with
   * a fixed constant.
   */
  private static final long key;
  
  public PacketDecoder2(User connection)
  {
    this.connection = connection;
  }
  
  /**
   * Copies all three instance fields so a replacement decoder keeps the same user, player and
   * flag.
   */
  public PacketDecoder2(PacketDecoder2 that)
  {
    this.connection = that.connection;
    this.player = that.player;
    this.active = that.active;
  }
  
  /**
   * The handler returns the object to emit, which is retained before it goes into out because
   * MessageToMessageDecoder releases its input after decode returns.
   */
  public void read(ChannelHandlerContext ctx, ByteBuf in, List<Object> out)
    throws Exception
  {
    try
    {
      Object packet = PacketEventsImplHelper.handleServerBoundPacket(ctx.channel(), this.connection, this.player, in, true);
      out.add(ByteBufHelper.retain(packet));
    }
    catch (Exception e)
    {
      // The exception is rethrown after printing so Netty still routes it to exceptionCaught.
      e.printStackTrace();
      throw e;
    }
  }
  
  @Override
  public void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out)
    throws Exception
  {
    // An empty buffer adds nothing to out.
    if (in.isReadable()) {
      read(ctx, in, out);
    }
  }
  
  @Override
  public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause)
    throws Exception
  {
    long seed = key ^ 0x53b751d72097L;
    int debug = DebugFlags2.isDebug() ? 1 : 0;
    // The parent forwards the exception to the next handler before this handler decides whether to
    // react.
    super.exceptionCaught(ctx, cause);
    boolean skip = ExceptionUtil.isException(cause, PacketProcessException.class);
    // With debug off, only a PacketProcessException continues, and only while the server is not
    // debugging. With debug on, skip keeps the PacketProcessException test, so only other
    // exceptions continue.
    if (debug == 0)
    {
      if (!skip) {
        return;
      }
      skip = SpigotReflectionUtil.isMinecraftServerInstanceDebugging();
    }
    if (skip) {
      return;
    }
    if ((debug == 0) && (this.connection == null)) {
      return;
    }
    // Exceptions raised while the decoder is still in the handshake state are ignored.
    if (this.connection.getDecoderState() == ConnectionState.HANDSHAKING) {
      return;
    }
    if ((debug == 0) && (PacketEvents.getAPI().getSettings().isFullStackTraceEnabled())) {
      cause.printStackTrace();
    } else {
      PacketEvents.getAPI().getLogManager().warn(cause.getMessage());
    }
    if (PacketEvents.getAPI().getSettings().isKickOnPacketExceptionEnabled())
    {
      try
      {
        // Any exception from sending the disconnect packet is swallowed so that closeConnection
        // below still runs.
        this.connection.sendPacket(new WrapperPlayServerDisconnect(Component.text(kickMessage(19867, 0x57ce94f01ccb297fL ^ seed))));
      }
      catch (Exception e) {}
      this.connection.closeConnection();
      Player p = this.player;
      if ((debug != 0) || (p != null)) {
        // The kick runs on the player's entity scheduler with a delay of one tick, after the
        // connection has already been closed.
        FoliaScheduler.runTaskForEntity(this.player, (Plugin)PacketEvents.getAPI().getPlugin(), () -> {
          long reasonSeed = key ^ 0x6b3fd21ad562L;
          this.player.kickPlayer(kickReason(18305, 0x4f1f1fb01197d693L ^ reasonSeed));
        }, null, 1L);
      }
      PacketEvents.getAPI().getLogManager().warn(warnPrefix(14946, 0x669efb22c1c35e87L ^ seed) + this.connection
        .getProfile().getName() + warnSuffix(32205, 0x4ad4af22bf1992bL ^ seed));
    }
  }
  
  @Override
  public void userEventTriggered(ChannelHandlerContext ctx, Object evt)
    throws Exception
  {
    // Handlers are relocated only when relocation is on and the event is the very same object as
    // DebugFlags2.relocationEvent. Every event is still passed on.
    if (!DebugFlags2.isRelocationEnabled()) {
      return;
    }
    if ((DebugFlags2.relocationEvent != null) && (evt == DebugFlags2.relocationEvent))
    {
      ServerConnectionInitializer.relocateHandlers(ctx.channel(), this, this.connection);
      super.userEventTriggered(ctx, evt);
      return;
    }
    super.userEventTriggered(ctx, evt);
  }
  
  /**
   * Decodes one-, two- and three-byte forms by lead byte. For example, 0xC3 0xA9 gives (0x03 << 6)
   * | 0x29 = 0xE9, which is 'é'. The output never has more chars than there are input bytes, so a
   * char array of data.length is always large enough.
   */
  private static String decodeModifiedUtf8(byte[] data)
  {
    int len = 0;
    int length;
    char[] string = new char[length = data.length];
    for (int i = 0; i < length; i++)
    {
      int a = 0xFF & data[i];
      if (a < 192)
      {
        string[(len++)] = ((char)a);
      }
      else if (a < 224)
      {
        char high = (char)((char)(a & 0x1F) << 6);
        i++;
        string[(len++)] = (char)(high | (char)(data[i] & 0x3F));
      }
      else if (i < length - 2)
      {
        char high = (char)((char)(a & 0xF) << 12);
        i++;
        char middle = (char)(high | (char)(data[i] & 0x3F) << 6);
        i++;
        string[(len++)] = (char)(middle | (char)(data[i] & 0x3F));
      }
    }
    return new String(string, 0, len);
  }
  
  // Decrypts the length-prefixed chunks of both data strings into the string table.
  static
  {
    try
    {
      key = 70999366247133L;
      long seed = key ^ 0x53c4b6fad347L;
      Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
      byte[] desKey = new byte[8];
      // Splits seed into eight bytes, highest first, to form the DES key; k = 1 takes bits 55..48,
      // and so on.
      desKey[0] = ((byte)(int)(seed >>> 56));
      for (int k = 1; k < 8; k++) {
        desKey[k] = ((byte)(int)(seed << k * 8 >>> 56));
      }
      // Mode 2 is Cipher.DECRYPT_MODE; CBC uses an IV of eight zero bytes.
      cipher.init(2, keyFactory.generateSecret(new DESKeySpec(desKey)), new IvParameterSpec(new byte[8]));
      String[] splitS = new String[4];int i1 = 0;
      String s = "";
      int j = "".length();char c = '0';
      int i = -1;
      boolean secondPart = false;
      for (;;)
      {
        i++;
        // Each chunk's length is the char just before it, and i has already been moved past that
        // char.
        String str = s.substring(i, i + c);
        splitS[(i1++)] = decodeModifiedUtf8(cipher.doFinal(str.getBytes("ISO-8859-1"))).intern();
        if ((i += c) < j)
        {
          c = s.charAt(i);
          continue;
        }
        // When the first source runs out, the loop switches to the second one; it stops when the
        // second one runs out.
        if (secondPart) {
          break;
        }
        s = "";
        j = "".length();c = ' ';
        i = -1;
        secondPart = true;
      }
      strings = splitS;
      // Same size as strings; decryptString fills it lazily.
      cache = new String[4];
    }
    catch (Throwable localThrowable)
    {
      // Any failure is rethrown unchecked, which makes initialization of this class fail.
      throw sneakyThrow(localThrowable);
    }
  }
  
  private static final String[] strings;
  private static final String[] cache;
  
  /**
   * Because the generic cast is erased, a checked throwable is thrown without being declared; the
   * return type only lets callers write throw.
   */
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown)
    throws T
  {
    throw (T)thrown;
  }
  
  /**
   * Stores either a linked value or the LinkageError raised while linking, so a failed link is
   * thrown again on each later use instead of being retried.
   */
  private static final class CallSiteLinker
  {
    final Object value;
    final LinkageError error;
    
    CallSiteLinker(Object value, LinkageError error)
    {
      this.value = value;
      this.error = error;
    }
    
    Object get()
    {
      if (this.error != null) {
        throw this.error;
      }
      return this.value;
    }
    
    /**
     * Cells 0, 2, 3 and 4 hold call sites for the message methods; cells 1 and 5 hold bootstrap
     * method handles.
     */
    static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray(6);
    
    /**
     * Calls bootstrap with (lookup, name, type) and requires a CallSite whose target type equals
     * args[2]. Errors pass through unchanged and other throwables are wrapped in
     * BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... args)
    {
      try
      {
        Object made = bootstrap.invokeWithArguments(args);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite)made).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      }
      catch (Error e)
      {
        throw e;
      }
      catch (Throwable t)
      {
        throw new BootstrapMethodError(t);
      }
    }
    
    static Object constant(MethodHandle bootstrap, Object... args)
    {
      try
      {
        if ((bootstrap.type().parameterCount() < 2) || 
          (bootstrap.type().parameterType(0) != Lookup.class)) {
          throw new BootstrapMethodError();
        }
        // identity on the class in args[2] casts the bootstrap result to that type.
        return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
      }
      catch (Error e)
      {
        throw e;
      }
      catch (Throwable t)
      {
        throw new BootstrapMethodError(t);
      }
    }
    
    /**
     * Converts a reflective exception into the matching LinkageError subtype, or returns its cause
     * if that is already a LinkageError.
     */
    static LinkageError failure(ReflectiveOperationException e)
    {
      if ((e.getCause() instanceof LinkageError)) {
        return (LinkageError)e.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(e.getMessage());
      if ((e instanceof IllegalAccessException)) {
        error = new IllegalAccessError(e.getMessage());
      }
      if ((e instanceof NoSuchMethodException)) {
        error = new NoSuchMethodError(e.getMessage());
      }
      if ((e instanceof NoSuchFieldException)) {
        error = new NoSuchFieldError(e.getMessage());
      }
      error.initCause(e.getCause() == null ? e : e.getCause());
      return error;
    }
    
    static <T extends Throwable> RuntimeException pass(Throwable e)
      throws T
    {
      throw (T)e;
    }
    
    static CallSiteLinker keep(int n, Object value, LinkageError error)
    {
      // The first write wins, so threads racing on one slot all get the same linker.
      cells.compareAndSet(n, null, new CallSiteLinker(value, error));
      return (CallSiteLinker)cells.get(n);
    }
  }
  
  /**
   * Keyed by thread id; each entry holds a cipher, a key factory and a zero IV for that thread.
   */
  private static final Map threadCiphers = new HashMap(13);
  
  private static String decryptString(int b, long l)
  {
    try
    {
      // For example, b = 1 with the low 15 bits of l equal to 0x66AD gives 1 ^ 0x66AD ^ 0x66AC =
      // 0.
      int index = b ^ (int)(l & 0x7FFF) ^ 0x66AC;
      if (cache[index] == null)
      {
        SecretKey secretKey;
        DESKeySpec desKeySpec;
        Object[] middleByte = null;
        try
        {
          Long currentThreadId = Long.valueOf(Thread.currentThread().getId());
          middleByte = (Object[])threadCiphers.get(currentThreadId);
          if (middleByte == null)
          {
            middleByte = new Object[] { Cipher.getInstance("DES/CBC/PKCS5Padding"), 
              SecretKeyFactory.getInstance("DES"), 
              new IvParameterSpec(new byte[8]) };
            threadCiphers.put(currentThreadId, middleByte);
          }
        }
        catch (Exception e)
        {
          throw new RuntimeException("", e);
        }
        byte[] desKey = new byte[8];
        // The key bytes come from l, highest byte first, in the same way as in the static
        // initializer.
        desKey[0] = ((byte)(int)(l >>> 56));
        for (int i = 1; i < desKey.length; i++) {
          desKey[i] = ((byte)(int)(l << i * 8 >>> 56));
        }
        desKeySpec = new DESKeySpec(desKey);
        secretKey = ((SecretKeyFactory)middleByte[1]).generateSecret(desKeySpec);
        ((Cipher)middleByte[0]).init(2, secretKey, 
          (IvParameterSpec)middleByte[2]);
        byte[] encrypted = strings[index].getBytes("ISO-8859-1");
        cache[index] = decodeModifiedUtf8(((Cipher)middleByte[0]).doFinal(encrypted));
      }
      return cache[index];
    }
    catch (Throwable t)
    {
      throw sneakyThrow(t);
    }
  }
  
  private static MethodHandle bootstrapCallSiteHandle()
  {
    // Finds the bootstrap method once and keeps the result or the failure in cell 1.
    CallSiteLinker linker = (CallSiteLinker)CallSiteLinker.cells.get(1);
    if (linker == null)
    {
      try
      {
        linker = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(
          PacketDecoder2.class, 
          "", 
          bootstrapCallSiteType()), null);
      }
      catch (ReflectiveOperationException e)
      {
        linker = CallSiteLinker.keep(1, null, CallSiteLinker.failure(e));
      }
      catch (LinkageError e)
      {
        linker = CallSiteLinker.keep(1, null, e);
      }
    }
    return (MethodHandle)linker.get();
  }
  
  /**
   * The initial target gathers the call's arguments into an Object[] and calls bootstrapString
   * with the lookup, this site and the name already bound. explicitCastArguments adapts its Object
   * result to the site's type.
   */
  private static CallSite bootstrapCallSite(Lookup lookup, String name, MethodType type)
  {
    MutableCallSite newCallSite = new MutableCallSite(type);
    try
    {
      newCallSite.setTarget(
        MethodHandles.explicitCastArguments(
        MethodHandles.insertArguments(
        bootstrapStringHandle().asCollector(Object[].class, type.parameterCount()), 0, 
        new Object[] {lookup, newCallSite, name })
        , type));
      return newCallSite;
    }
    catch (Exception e)
    {
      throw new RuntimeException(
        "" + 
        "" + name + 
        "" + type.toString(), e);
    }
  }
  
  private static MethodType bootstrapCallSiteType()
  {
    return MethodType.methodType(CallSite.class, new Class[] { Lookup.class, String.class, MethodType.class });
  }
  
  private static MethodType decryptStringType()
  {
    return MethodType.methodType(String.class, new Class[] { Integer.TYPE, Long.TYPE });
  }
  
  /**
   * Decrypts on the first call, then rebinds the site to a constant that ignores the (int, long)
   * arguments, so later calls skip decryption entirely.
   */
  private static Object bootstrapString(Lookup lookup, MutableCallSite callSite, String name, Object[] args)
  {
    int id = ((Integer)args[0]).intValue();
    long seed = ((Long)args[1]).longValue();
    String decryptedString = decryptString(id, seed);
    MethodHandle target = MethodHandles.dropArguments(
      MethodHandles.constant(String.class, decryptedString), 0, new Class[] {Integer.TYPE, Long.TYPE });
    callSite.setTarget(target);
    return decryptedString;
  }
  
  private static MethodHandle bootstrapStringHandle()
  {
    // Cell 5 holds the handle for bootstrapString, found in the same way as cell 1.
    CallSiteLinker linker = (CallSiteLinker)CallSiteLinker.cells.get(5);
    if (linker == null)
    {
      try
      {
        linker = CallSiteLinker.keep(5, MethodHandles.lookup().findStatic(
          PacketDecoder2.class, 
          "", 
          bootstrapStringType()), null);
      }
      catch (ReflectiveOperationException e)
      {
        linker = CallSiteLinker.keep(5, null, CallSiteLinker.failure(e));
      }
      catch (LinkageError e)
      {
        linker = CallSiteLinker.keep(5, null, e);
      }
    }
    return (MethodHandle)linker.get();
  }
  
  private static MethodType bootstrapStringType()
  {
    return MethodType.methodType(Object.class, new Class[] { Lookup.class, MutableCallSite.class, String.class, Object[].class });
  }
  
  /**
   * Links cell 0 once through the bootstrap. invokeExact needs the exact (int, long) to String
   * shape, hence the cast. Throwables come back out unchecked through pass.
   */
  private static String kickMessage(int b, long polyKey)
  {
    CallSiteLinker linker = (CallSiteLinker)CallSiteLinker.cells
      .get(0);
    if (linker == null) {
      try
      {
        linker = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapCallSiteHandle(), 
          MethodHandles.lookup(), "", decryptStringType()), null);
      }
      catch (LinkageError err)
      {
        linker = CallSiteLinker.keep(0, null, err);
      }
    }
    try
    {
      return (String)((CallSite)linker.get()).getTarget().invokeExact(b, polyKey);
    }
    catch (Throwable t)
    {
      throw CallSiteLinker.pass(t);
    }
  }
  
  /**
   * Same scheme as kickMessage, using cell 2.
   */
  private static String kickReason(int b, long polyKey)
  {
    CallSiteLinker linker = (CallSiteLinker)CallSiteLinker.cells
      .get(2);
    if (linker == null) {
      try
      {
        linker = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapCallSiteHandle(), 
          MethodHandles.lookup(), "", decryptStringType()), null);
      }
      catch (LinkageError err)
      {
        linker = CallSiteLinker.keep(2, null, err);
      }
    }
    try
    {
      return (String)((CallSite)linker.get()).getTarget().invokeExact(b, polyKey);
    }
    catch (Throwable t)
    {
      throw CallSiteLinker.pass(t);
    }
  }
  
  /**
   * Same scheme as kickMessage, using cell 3.
   */
  private static String warnPrefix(int b, long polyKey)
  {
    CallSiteLinker linker = (CallSiteLinker)CallSiteLinker.cells
      .get(3);
    if (linker == null) {
      try
      {
        linker = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapCallSiteHandle(), 
          MethodHandles.lookup(), "", decryptStringType()), null);
      }
      catch (LinkageError err)
      {
        linker = CallSiteLinker.keep(3, null, err);
      }
    }
    try
    {
      return (String)((CallSite)linker.get()).getTarget().invokeExact(b, polyKey);
    }
    catch (Throwable t)
    {
      throw CallSiteLinker.pass(t);
    }
  }
  
  /**
   * Same scheme as kickMessage, using cell 4.
   */
  private static String warnSuffix(int b, long polyKey)
  {
    CallSiteLinker linker = (CallSiteLinker)CallSiteLinker.cells
      .get(4);
    if (linker == null) {
      try
      {
        linker = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapCallSiteHandle(), 
          MethodHandles.lookup(), "", decryptStringType()), null);
      }
      catch (LinkageError err)
      {
        linker = CallSiteLinker.keep(4, null, err);
      }
    }
    try
    {
      return (String)((CallSite)linker.get()).getTarget().invokeExact(b, polyKey);
    }
    catch (Throwable t)
    {
      throw CallSiteLinker.pass(t);
    }
  }
}
