/*
 * A Gson factory that returns a SubtypeAdapter for any requested type whose raw class is clazz or
 * a subclass of it, and null otherwise so Gson tries other factories. The static initializer
 * DES-decrypts length-prefixed chunks of a packed string into strings. decodeString then decrypts
 * an entry again, with a key taken from its long argument, and caches the result for toString.
 * Each thread's Cipher objects are kept in threadCache, keyed by thread id.
 */
package it.jalvedex.check;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

final class SubtypeAdapterFactory implements Factory2 {
    final Class clazz;
    final TypeAdapter typeAdapter;
    
    /**
     * Base value XORed with per-method constants to form DES keys.
     */
    private static final long key = 2336906491908L;
    
    /**
     * First-stage results from the static initializer; stringCache holds the second-stage results
     * by the same index.
     */
    private static final String[] strings = new String[2];
    private static final String[] stringCache = new String[2];
    
    private static final Map threadCache = new HashMap(13);
    
    static {
    	try {
    		long _seed = key ^ 0x34609a7479eL;
    		
    		Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("DES");

			byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte) (_seed >>> 56);
    		for (int i = 1; i < 8; i++) {
    			keyBytes[i] = (byte) (_seed << (i * 8) >>> 56);
    		}
    		
    		SecretKey secretKey = secretKeyFactory.generateSecret(new DESKeySpec(keyBytes));
			// Mode 2 is Cipher.DECRYPT_MODE.
			cipher.init(2, secretKey, new IvParameterSpec(new byte[8]));
    		
    		String packed = "";

			int i = 0;
			int l = packed.length();
		
			// each entry is prefixed by its length character
			int f = -1;
			// c starts as ' ' (32), so the first chunk is chars 0 to 31. After that, f lands on a
			// length char, whose value sets the next chunk's size and which the next ++f skips:
			// f=32, c=charAt(32), next chunk from 33 to 33+c.
			char c = ' ';
			while(true) {
				String chunk = packed.substring(++f, f + c);
				
				// PKCS5 padding is removed by doFinal, so the output length can differ from the
				// chunk length.
				byte[] decoded = cipher.doFinal(chunk.getBytes("ISO-8859-1"));
				String mystring = decodeUtf8(decoded);
				mystring = mystring.intern();

				strings[i++] = mystring;
				
				// Moves f to the next length char and stops once it passes the end.
				if ((f += c) >= l) {
					break;
				}
				c = packed.charAt(f);
			}

    	} catch (Throwable t) {
    		throw rethrow(t);
    	}
    }

    SubtypeAdapterFactory(Class clazz, TypeAdapter typeAdapter) {
        this.clazz = clazz;
        this.typeAdapter = typeAdapter;
    }

    @Override
    public <T2> TypeAdapter<T2> create(Gson context, TypeToken<T2> type) {
    	long _key = key ^ 0x78d2172e8f53L;
        final Class<? super T2> rawType = type.getRawType();
        if (!this.clazz.isAssignableFrom(rawType)) {
            return null;
        }

        return new SubtypeAdapter(this, rawType);
    }

    @Override
    public String toString() {
    	long _key = key ^ 0x118847c4ba2L;
    	
        // Two decoded strings bracket the class name, the adapter's own toString comes next, and a
        // closing bracket ends the text.
        return decodeString(3412, 0x742886343921ce09L ^ _key) + this.clazz.getName() + decodeString(9191, 0x3001f7f340ab60bbL ^ _key) + this.typeAdapter + "]";
    }
    
    /**
     * Decodes UTF-8 style sequences of up to three bytes into chars. A lead byte's high nibble
     * picks 1, 2 or 3 bytes, and nibbles 8 to 11 fall through and are copied as their raw value.
     * For example, 0xC3 0xA9 gives (0x03<<6)|0x29 = 0xE9.
     */
    private static String decodeUtf8(byte[] bytearr) {
        char[] out = new char[bytearr.length];
        int i = 0, j = 0, c;
        int c2, c3;
        while (i < bytearr.length) {
        	c = 0xFF & bytearr[i];
            switch (c >> 4) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    // il carattere vale su 7 bit
                    break;
                case 12:
                case 13:
                    // il carattere vale su 11 bit
                    c2 = bytearr[++i] & 0xFF;
                    int a = (c & 0x1F) << 6;
                    int b = c2 & 0x3F;
                    c = (char)(a |  b);
                    break;
                case 14:
                case 15:
                	// A 3-byte lead with fewer than two bytes after it is dropped, with no char
                	// output.
                	if (i >= bytearr.length - 2) {
                		i++;
                		continue;
                	}
                    int a1 = (c & 0x0F) << 12;
                    c2 = ((bytearr[++i] & 0x3F));
                    int b1 = (c2) << 6;
                    c3 = bytearr[++i] & 0x3F;
                    
                    c = (char)(a1 | b1 | c3);
                    break;
            }
            out[j++] = (char) c;
            i++;
        }

        // Only the j chars written are used, which can be fewer than the input length.
        return new String(out, 0, j);
    }
    
    /**
     * The slot is maxKeyLength XOR the low 15 bits of key XOR 12538. The DES key bytes are key
     * split big-endian, the same way as in the static initializer.
     */
    private static String decodeString(int maxKeyLength, long key) {
    	try {
			int index = maxKeyLength ^ (int) (key & 	0x7fff) ^ 12538;
			
			// Each slot is decrypted once, and later calls return the cached string.
			if (stringCache[index] == null) {
				Object[] cached;
		    	
				try {
					Long threadId =  Thread.currentThread().getId();
					cached = (Object[]) threadCache.get(threadId);
					
					if (cached == null) {
						cached = new Object[3];
						
						cached[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
				    	cached[1] = SecretKeyFactory.getInstance("DES");
				    	cached[2] = new IvParameterSpec(new byte[8]);
						
						threadCache.put(threadId, cached);
					}
				} catch (Exception e) {
					throw new RuntimeException("", e);
				}
				
				byte[] keyBytes = new byte[8];
				keyBytes[0] = (byte) (key >>> 56);
		    	
				for (int i = 1; i < 8; i++) {
					keyBytes[i] = (byte) (key << (i * 8) >>> 56);
				}
		    	
				DESKeySpec spec = new DESKeySpec(keyBytes);
				SecretKey secretKey = ((SecretKeyFactory) cached[1]).generateSecret(spec);
				
				Cipher cipher = (Cipher) cached[0];
				cipher.init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec) cached[2]);
				
				// ISO-8859-1 turns the first-stage chars back into one byte each before the second
				// decryption.
				byte[] bb = strings[index].getBytes("ISO-8859-1");
				stringCache[index] = (decodeUtf8(cipher.doFinal(bb)));
			}
			
			return stringCache[index];
    	} catch (Throwable t) {
    		throw rethrow(t);
    	}
	}
    
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    	throw (T) thrown;
    }
}
