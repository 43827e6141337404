package it.jalvedex.anticheat;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.net.ssl.HttpsURLConnection;

public class Probes {
   private final String url;
   private final List<FieldBuilder> pages = new ArrayList<>();
   private String serverName;
   private String playerName;
   private String worldName;
   private boolean flagged;
   private String response;
   private static int[] buffer;
   private static final long seed;
   private static final String[] encryptedStrings;
   private static final String[] decryptedStrings;
   private static final Map stringCiphers;
   private static final long[] encryptedInts;
   private static final Integer[] decryptedInts;
   private static final Map intCiphers;

   // Decrypts the string and number tables used by the call sites below.
   static {
      try {
         seed = 41469526160354L;
         stringCiphers = new HashMap<>(13);
         long key = seed ^ 0x24dbacf3046L;
         setBuffer(null);
         Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) (int) (key >>> 56);
         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
         }
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         String[] strings = new String[29];
         int count = 0;
         String data = "";
         int length = ""
               .length();
         char chunkLength = '\u0010';
         int offset = -1;
         chunks: while (true) {
            offset++;
            String chunk = data.substring(offset, offset + chunkLength);
            int stage = -1;
            while (true) {
               String decrypted = decode(cipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
               switch (stage) {
                  case 0: {
                     strings[count++] = decrypted;
                     if ((offset += chunkLength) < length) {
                        chunkLength = data.charAt(offset);
                        break;
                     }
                     encryptedStrings = strings;
                     decryptedStrings = new String[29];
                     intCiphers = new HashMap<>(13);
                     Cipher intCipher = Cipher.getInstance("DES/CBC/NoPadding");
                     SecretKeyFactory intKeyFactory = SecretKeyFactory.getInstance("DES");
                     byte[] intKeyBytes = new byte[8];
                     intKeyBytes[0] = (byte) (int) (key >>> 56);
                     for (int i = 1; i < 8; i++) {
                        intKeyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
                     }
                     intCipher.init(2, intKeyFactory.generateSecret(new DESKeySpec(intKeyBytes)),
                           new IvParameterSpec(new byte[8]));
                     long[] values = new long[2];
                     int valueCount = 0;
                     String intData = "";
                     int intLength = ""
                           .length();
                     int end = 0;
                     do {
                        int start = end;
                        end += 8;
                        byte[] bytes = intData.substring(start, end).getBytes("ISO-8859-1");
                        int slot = valueCount++;
                        long encrypted = (bytes[0] & 0xffL) << 56 | (bytes[1] & 0xffL) << 48
                              | (bytes[2] & 0xffL) << 40 | (bytes[3] & 0xffL) << 32
                              | (bytes[4] & 0xffL) << 24 | (bytes[5] & 0xffL) << 16
                              | (bytes[6] & 0xffL) << 8 | bytes[7] & 0xffL;
                        byte[] block = intCipher.doFinal(new byte[]{});
                        values[slot] = (block[0] & 0xffL) << 56 | (block[1] & 0xffL) << 48 | (block[2] & 0xffL) << 40
                              | (block[3] & 0xffL) << 32 | (block[4] & 0xffL) << 24 | (block[5] & 0xffL) << 16
                              | (block[6] & 0xffL) << 8 | block[7] & 0xffL;
                     } while (end < intLength);
                     encryptedInts = values;
                     decryptedInts = new Integer[2];
                     break chunks;
                  }
                  default:
                     strings[count++] = decrypted;
                     if ((offset += chunkLength) < length) {
                        chunkLength = data.charAt(offset);
                        continue chunks;
                     }
                     data = "";
                     length = ""
                           .length();
                     chunkLength = '\u0018';
                     offset = -1;
                     break;
               }
               offset++;
               chunk = data.substring(offset, offset + chunkLength);
               stage = 0;
            }
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   public Probes(String url) {
      this.url = url;
   }

   public void setServerName(Object[] args) {
      String value = (String)args[0];
      this.serverName = value;
   }

   public void setPlayerName(Object[] args) {
      String value = (String)args[0];
      this.playerName = value;
   }

   public void setWorldName(Object[] args) {
      String value = (String)args[0];
      this.worldName = value;
   }

   public void setFlagged(Object[] args) {
      boolean value = (Boolean)args[0];
      this.flagged = value;
   }

   public void add(Object[] args) {
      FieldBuilder page = (FieldBuilder)args[0];
      this.pages.add(page);
   }

   public void send(Object[] args) throws IOException {
      long key = (Long)args[0];
      key = seed ^ key;
      long storeKey = key ^ 0x6946821bde43L;
      int[] flags = current();
      validated: {
         Probes target;
         checkPages: {
            IOException failure;
            try {
               if (false) {
                  throw (IOException) null;
               }
               target = this;
               if (flags != null) {
                  break checkPages;
               }
               if (target.serverName != null) {
                  break validated;
               }
            } catch (IOException caught) {
               try {
                  throw identity(caught);
               } catch (IOException rethrown) {
                  failure = rethrown;
                  throw identity(failure);
               }
            }
            try {
               if (false) {
                  throw (IOException) null;
               }
               target = this;
               break checkPages;
            } catch (IOException caught) {
               failure = caught;
            }
            throw identity(failure);
         }
         try {
            if (false) {
               throw (IOException) null;
            }
            if (target.pages.isEmpty()) {
               throw new IllegalArgumentException(stringSite(0, 23014, 0x1e8638744210e4fcL ^ key));
            }
         } catch (IOException caught) {
            throw identity(caught);
         }
      }

      PropertyMap payload = new PropertyMap();
      String serverNameField = stringSite(2, 10045, 0x25d1f243b6961a2eL ^ key);
      String serverNameValue = this.serverName;
      payload.store(new Object[]{serverNameField, serverNameValue, storeKey});
      String playerNameField = stringSite(3, 25485, 0x76829316c6bade85L ^ key);
      String playerNameValue = this.playerName;
      payload.store(new Object[]{playerNameField, playerNameValue, storeKey});
      String worldNameField = stringSite(4, 30553, 0x4caf8c30ce22ca4dL ^ key);
      String worldNameValue = this.worldName;
      payload.store(new Object[]{worldNameField, worldNameValue, storeKey});
      String flaggedField = stringSite(5, 11644, 0x51833be052601065L ^ key);
      Boolean flaggedValue = this.flagged;
      payload.store(new Object[]{flaggedField, flaggedValue, storeKey});
      if (!this.pages.isEmpty()) {
         List<PropertyMap> pageMaps = new ArrayList<>();
         Iterator iterator = this.pages.iterator();
         pagesLoop: while (true) {
            Object current = null;
            int stage;
            if (iterator.hasNext()) {
               current = iterator.next();
               stage = 0;
            } else {
               stage = 1;
            }
            while (true) {
               if (stage == 0) {
                  FieldBuilder page = (FieldBuilder)current;
                  PropertyMap pageMap = new PropertyMap();
                  FieldBuilder source;
                  colorDone: {
                     IOException failure;
                     try {
                        if (false) {
                           throw (IOException) null;
                        }
                        String nameField = stringSite(6, 11061, 0x6c8b1fd905859637L ^ key);
                        String name = page.getName(new Object[0]);
                        pageMap.store(new Object[]{nameField, name, storeKey});
                        String identifierField = stringSite(7, 18659, 0x2d0117d28989f5edL ^ key);
                        String identifier = page.getIdentifier(new Object[0]);
                        pageMap.store(new Object[]{identifierField, identifier, storeKey});
                        String valueField = stringSite(8, 9804, 0x28cb7826c2741b5aL ^ key);
                        String value = page.getValue(new Object[0]);
                        pageMap.store(new Object[]{valueField, value, storeKey});
                        String dateField = stringSite(9, 24782, 0x39564dbb5d31ddd0L ^ key);
                        String date = page.getDate(new Object[0]);
                        pageMap.store(new Object[]{dateField, date, storeKey});
                        if (flags != null) {
                           break pagesLoop;
                        }
                        source = page;
                        if (flags != null) {
                           break colorDone;
                        }
                     } catch (IOException caught) {
                        try {
                           throw identity(caught);
                        } catch (IOException rethrown) {
                           failure = rethrown;
                           throw identity(failure);
                        }
                     }
                     noColor: {
                        try {
                           if (false) {
                              throw (IOException) null;
                           }
                           if (source.getColor(new Object[0]) == null) {
                              break noColor;
                           }
                        } catch (IOException caught) {
                           failure = caught;
                           throw identity(failure);
                        }
                        Color color = page.getColor(new Object[0]);
                        int rgb = color.getRed();
                        rgb = (rgb << intSite(10, 6744, 0x569bef880e5cd0daL ^ key)) + color.getGreen();
                        rgb = (rgb << intSite(12, 12773, 0x46cac88a4497fb66L ^ key)) + color.getBlue();
                        String colorField = stringSite(13, 17711, 0x6c6db05ffff67837L ^ key);
                        Integer colorValue = rgb;
                        pageMap.store(new Object[]{colorField, colorValue, storeKey});
                     }
                     source = page;
                  }

                  StringPair header = source.getHeader(new Object[0]);
                  LabelHolder slot = page.getSlot(new Object[0]);
                  ValueHolder label = page.getLabel(new Object[0]);
                  NameTriple spec = page.getSpec(new Object[0]);
                  List<CheckInfo> entries = page.getEntries(new Object[0]);
                  if (header != null) {
                     PropertyMap headerMap = new PropertyMap();
                     String firstField = stringSite(14, 13882, 0x12dc3f20c81b8b25L ^ key);
                     String first = header.getFirst(new Object[0]);
                     headerMap.store(new Object[]{firstField, first, storeKey});
                     String secondField = stringSite(15, 32146, 0x549ab18914d14097L ^ key);
                     String second = header.getSecond(new Object[0]);
                     headerMap.store(new Object[]{secondField, second, storeKey});
                     String headerField = stringSite(16, 28680, 0x3dd6c622932c4d13L ^ key);
                     pageMap.store(new Object[]{headerField, headerMap, storeKey});
                  }

                  if (slot != null) {
                     PropertyMap slotMap = new PropertyMap();
                     String slotLabelField = stringSite(17, 25442, 0x521ad66c70715e65L ^ key);
                     String slotLabel = slot.getLabel(new Object[0]);
                     slotMap.store(new Object[]{slotLabelField, slotLabel, storeKey});
                     String slotField = stringSite(18, 26054, 0x57af1ebebce958c9L ^ key);
                     pageMap.store(new Object[]{slotField, slotMap, storeKey});
                  }

                  if (label != null) {
                     PropertyMap labelMap = new PropertyMap();
                     String labelValueField = stringSite(19, 25442, 0x521ad66c70715e65L ^ key);
                     String labelValue = label.getValue(new Object[0]);
                     labelMap.store(new Object[]{labelValueField, labelValue, storeKey});
                     String labelField = stringSite(20, 28975, 0x8f26e162566cc25L ^ key);
                     pageMap.store(new Object[]{labelField, labelMap, storeKey});
                  }

                  if (spec != null) {
                     PropertyMap specMap = new PropertyMap();
                     String firstNameField = stringSite(21, 22579, 0x568cd5868a056526L ^ key);
                     String firstName = spec.getFirstName(new Object[0]);
                     specMap.store(new Object[]{firstNameField, firstName, storeKey});
                     String secondNameField = stringSite(22, 25442, 0x521ad66c70715e65L ^ key);
                     String secondName = spec.getSecondName(new Object[0]);
                     specMap.store(new Object[]{secondNameField, secondName, storeKey});
                     String thirdNameField = stringSite(23, 31249, 0x6b7c152bda6bc718L ^ key);
                     String thirdName = spec.getThirdName(new Object[0]);
                     specMap.store(new Object[]{thirdNameField, thirdName, storeKey});
                     String specField = stringSite(24, 26912, 0x5cb66da76682d42cL ^ key);
                     pageMap.store(new Object[]{specField, specMap, storeKey});
                  }

                  List<PropertyMap> entryMaps = new ArrayList<>();
                  Iterator entryIterator = entries.iterator();
                  int[] snapshot;
                  entriesLoop: while (true) {
                     afterEntries: {
                        storeEntries: {
                           if (entryIterator.hasNext()) {
                              CheckInfo entry = (CheckInfo)entryIterator.next();
                              PropertyMap entryMap = new PropertyMap();
                              IOException failure;
                              try {
                                 if (false) {
                                    throw (IOException) null;
                                 }
                                 String entryNameField = stringSite(25, 16713, 0x33a1ce8c41437c4fL ^ key);
                                 String entryName = entry.getName(new Object[0]);
                                 entryMap.store(new Object[]{entryNameField, entryName, storeKey});
                                 String descriptionField = stringSite(26, 1772, 0x4b2a7d53eb3cbbe1L ^ key);
                                 String description = entry.getDescription(new Object[0]);
                                 entryMap.store(new Object[]{descriptionField, description, storeKey});
                                 String enabledField = stringSite(27, 30698, 0x1a8d843e8f6ecaf6L ^ key);
                                 Boolean enabled = entry.isEnabled(new Object[0]);
                                 entryMap.store(new Object[]{enabledField, enabled, storeKey});
                                 entryMaps.add(entryMap);
                              } catch (IOException caught) {
                                 failure = caught;
                                 throw identity(failure);
                              }
                              while (true) {
                                 try {
                                    if (false) {
                                       throw (IOException) null;
                                    }
                                    snapshot = flags;
                                    if (key < 0L) {
                                       break entriesLoop;
                                    }
                                    if (snapshot != null) {
                                       break afterEntries;
                                    }
                                    if (flags == null) {
                                       continue entriesLoop;
                                    }
                                 } catch (IOException caught) {
                                    failure = caught;
                                    break;
                                 }
                                 if (key > 0L) {
                                    PacketWrapper.JJ(new String[4]);
                                    break storeEntries;
                                 }
                              }
                              throw identity(failure);
                           }
                        }
                        String entriesField = stringSite(28, 29880, 0x7817536f515bc9b3L ^ key);
                        Object[] entryArray = entryMaps.toArray();
                        pageMap.store(new Object[]{entriesField, entryArray, storeKey});
                        pageMaps.add(pageMap);
                     }
                     snapshot = flags;
                     break;
                  }
                  if (snapshot != null) {
                     stage = 1;
                     continue;
                  }
                  break;
               }
               current = payload;
               if (key > 0L) {
                  String pagesField = stringSite(29, 27206, 0x25281feeb5b3575bL ^ key);
                  Object[] pageArray = pageMaps.toArray();
                  ((PropertyMap)current).store(new Object[]{pagesField, pageArray, storeKey});
                  break pagesLoop;
               }
               stage = 0;
            }
         }
      }

      URL endpoint = new URL(this.url);
      HttpsURLConnection connection = (HttpsURLConnection)endpoint.openConnection();
      connection.addRequestProperty(stringSite(30, 28377, 0x3e866743ae4d3d8L ^ key), stringSite(31, 14836, 0x20950623f15a04f4L ^ key));
      connection.addRequestProperty(stringSite(32, 1984, 0x1435ce8910f13ad7L ^ key), stringSite(33, 12875, 0x54265363b20f8f4fL ^ key));
      connection.setDoOutput(true);
      connection.setRequestMethod(stringSite(34, 32256, 0x6984bf710b6dc303L ^ key));
      OutputStream output = connection.getOutputStream();
      this.response = payload.toString();
      output.write(payload.toString().getBytes(StandardCharsets.UTF_8));
      output.flush();
      output.close();
      connection.getInputStream().close();
      connection.disconnect();
   }

   public String getTarget(Object[] args) {
      return this.response;
   }

   public static void setBuffer(int[] value) {
      buffer = value;
   }

   public static int[] current() {
      return buffer;
   }

   private static IOException identity(IOException exception) {
      return exception;
   }

   // Decodes modified UTF-8 bytes into a string.
   private static String decode(byte[] bytes) {
      int count = 0;
      int length = bytes.length;
      char[] chars = new char[length];

      for(int i = 0; i < length; ++i) {
         int lead = bytes[i] & 255;
         char high;
         if (lead < 192) {
            chars[count++] = (char)lead;
         } else if (lead < 224) {
            high = (char)((char)(lead & 31) << 6);
            ++i;
            chars[count++] = (char)(high | (char)(bytes[i] & 63));
         } else if (i < length - 2) {
            high = (char)((char)(lead & 15) << 12);
            ++i;
            high = (char)(high | (char)(bytes[i] & 63) << 6);
            ++i;
            chars[count++] = (char)(high | (char)(bytes[i] & 63));
         }
      }

      return new String(chars, 0, count);
   }

   private static String decryptString(int id, long key) {
      try {
         int index = id ^ (int)(key & 32767L) ^ 0xab7;
         if (decryptedStrings[index] == null) {
            Object[] cipherParts;
            try {
               Long threadId = Thread.currentThread().getId();
               cipherParts = (Object[])stringCiphers.get(threadId);
               if (cipherParts == null) {
                  cipherParts = new Object[3];
                  cipherParts[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                  cipherParts[1] = SecretKeyFactory.getInstance("DES");
                  cipherParts[2] = new IvParameterSpec(new byte[8]);
                  stringCiphers.put(threadId, cipherParts);
               }
            } catch (Exception exception) {
               throw new RuntimeException("", exception);
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(key >>> 56));

            for(int i = 1; i < 8; ++i) {
               keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
            }

            DESKeySpec spec = new DESKeySpec(keyBytes);
            SecretKey secretKey = ((SecretKeyFactory)cipherParts[1]).generateSecret(spec);
            ((Cipher)cipherParts[0]).init(2, secretKey, (IvParameterSpec)cipherParts[2]);
            byte[] encrypted = encryptedStrings[index].getBytes("ISO-8859-1");
            decryptedStrings[index] = decode(((Cipher)cipherParts[0]).doFinal(encrypted));
         }

         return decryptedStrings[index];
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   private static Object linkString(MethodHandles.Lookup lookup, MutableCallSite site, String name, Object[] args) {
      String value = decryptString(((Integer)args[0]).intValue(), ((Long)args[1]).longValue());
      site.setTarget(MethodHandles.dropArguments(MethodHandles.constant(String.class, value), 0, int.class, long.class));
      return value;
   }

   private static CallSite bootstrapString(MethodHandles.Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(stringLinker()
               .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name), type));
         return site;
      } catch (Exception exception) {
         throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name)
               .append(" : ").append(type.toString()).toString(), exception);
      }
   }

   private static int decryptInt(int id, long key) {
      int index = id ^ (int)(key & 32767L) ^ 32059;
      if (decryptedInts[index] == null) {
         byte[] keyBytes = new byte[0];
         long encrypted = encryptedInts[index];
         byte[] input = new byte[0];
         Long threadId = Thread.currentThread().getId();
         Object[] cipherParts = (Object[])intCiphers.get(threadId);
         byte[] output;
         try {
            if (cipherParts == null) {
               cipherParts = new Object[3];
               cipherParts[0] = Cipher.getInstance("DES/CBC/NoPadding");
               cipherParts[1] = SecretKeyFactory.getInstance("DES");
               cipherParts[2] = new IvParameterSpec(new byte[8]);
               intCiphers.put(threadId, cipherParts);
            }

            DESKeySpec spec = new DESKeySpec(keyBytes);
            SecretKey secretKey = ((SecretKeyFactory)cipherParts[1]).generateSecret(spec);
            Cipher cipher = (Cipher)cipherParts[0];
            cipher.init(2, secretKey, (IvParameterSpec)cipherParts[2]);
            output = cipher.doFinal(input);
         } catch (Exception exception) {
            throw new RuntimeException("", exception);
         }

         int value = (output[4] & 255) << 24 | (output[5] & 255) << 16 | (output[6] & 255) << 8 | output[7] & 255;
         decryptedInts[index] = value;
      }

      return decryptedInts[index];
   }

   private static int linkInt(MethodHandles.Lookup lookup, MutableCallSite site, String name, Object[] args) {
      int value = decryptInt(((Integer)args[0]).intValue(), ((Long)args[1]).longValue());
      site.setTarget(MethodHandles.dropArguments(MethodHandles.constant(int.class, Integer.valueOf(value)), 0, int.class, long.class));
      return value;
   }

   private static CallSite bootstrapInt(MethodHandles.Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(intLinker()
               .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name), type));
         return site;
      } catch (Exception exception) {
         throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name)
               .append(" : ").append(type.toString()).toString(), exception);
      }
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   // Resolves a decrypted string through the call site cached in the given cell.
   private static String stringSite(int cell, int id, long key) {
      Linkage linked = Linkage.cells.get(cell);
      if (linked == null) {
         try {
            linked = Linkage.keep(cell, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(cell, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   // Resolves a decrypted number through the call site cached in the given cell.
   private static int intSite(int cell, int id, long key) {
      Linkage linked = Linkage.cells.get(cell);
      if (linked == null) {
         try {
            linked = Linkage.keep(cell, Linkage.site(intBootstrap(), MethodHandles.lookup(), "", intSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(cell, null, error);
         }
      }
      try {
         return (int) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodHandle stringBootstrap() {
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(Probes.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   private static MethodHandle intBootstrap() {
      Linkage linked = Linkage.cells.get(11);
      if (linked == null) {
         try {
            linked = Linkage.keep(11, MethodHandles.lookup().findStatic(Probes.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(11, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(11, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   private static MethodHandle stringLinker() {
      Linkage linked = Linkage.cells.get(35);
      if (linked == null) {
         try {
            linked = Linkage.keep(35, MethodHandles.lookup().findStatic(Probes.class, "", stringLinkerType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(35, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(35, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   private static MethodHandle intLinker() {
      Linkage linked = Linkage.cells.get(36);
      if (linked == null) {
         try {
            linked = Linkage.keep(36, MethodHandles.lookup().findStatic(Probes.class, "", intLinkerType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(36, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(36, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType stringSiteType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   private static MethodType intSiteType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(int.class, parameters);
   }

   private static MethodType stringLinkerType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType intLinkerType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class};
      return MethodType.methodType(int.class, parameters);
   }

   // Holds each linked call site or handle, or the error raised while linking it.
   private static final class Linkage {
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(37);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (made instanceof CallSite) {
               if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                  throw new WrongMethodTypeException();
               } else {
                  return made;
               }
            } else {
               throw new ClassCastException();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
               error = new IllegalAccessError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(thrown.getMessage());
            }

            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
