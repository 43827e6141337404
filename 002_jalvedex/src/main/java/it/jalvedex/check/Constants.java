/*
 * Computes seven int flags once at class load. A packed string is read 8 chars at a time, each
 * block is packed big-endian into a long and XORed with a fixed seed, and reading then continues
 * from a second packed string. The decoded longs are cast to int and assigned to the flags in a
 * non-sequential order, while FLAG_ONE is a plain constant.
 */
package it.jalvedex.check;

final class Constants {
	
	static final int flagI;
	static final int flagE;
	static final int flagF;
	static final int flagD;
	static final int flagEb;
	static final int flagK;
	static final int flagZ;
	
	static final int FLAG_ONE = 1;
	
	static {
		try {
			String key = "";
			long seed = 114127782701312L;
			long[] decodedValues = new long[7];

			int i = 0;
			int j = 0;
			int l = key.length();
			boolean secondBlock = false;
			
			while (true) {
				String keyN = key.substring(j, j += 8);
				byte[] bytes = keyN.getBytes("");

				long keyV = (bytes[0] & 0xFFl) << 56 | (bytes[1] & 0xFFl) << 48 | (bytes[2] & 0xFFl) << 40 | (bytes[3] & 0xFFl) << 32 | (bytes[4] & 0xFFl) << 24 | (bytes[5] & 0xFFl) << 16 | (bytes[6] & 0xFFl) << 8 | (bytes[7] & 0xFFl);
				// XORing with the seed is the whole decode; no cipher is used here.
				keyV ^= seed;
				
				decodedValues[i++] = keyV;

				if (j >= l) {
					if (secondBlock) {
						break;
					}
					// the remaining values come from a second packed string
					key = "";
					l = key.length();
					j = 0;
					secondBlock = true;
				}
			}
			

			// Casting to int keeps only the low 32 bits of each decoded long.
			flagE = (int) decodedValues[0];
			flagEb = (int) decodedValues[1];
			flagK = (int) decodedValues[6];
			flagZ = (int) decodedValues[3];
			flagI = (int) decodedValues[2];
			flagD = (int) decodedValues[4];
			flagF = (int) decodedValues[5];

		} catch (Throwable throwable) {
			// Rethrows unwrapped, so class initialization fails with the original throwable.
			throw rethrow(throwable);
		}
	}
	
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T) t;
	}
	
}
