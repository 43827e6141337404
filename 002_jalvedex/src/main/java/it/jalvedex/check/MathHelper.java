package it.jalvedex.check;

final class MathHelper {

	// Without markers only the sign of the comparison with the truncated value is returned.
	static int floor(final double n) {
		final Marker[] markers = MarkerRegistry.getMarkers();
		final int n2 = (int) n;
		int result = (n < n2) ? -1 : (n == n2) ? 0 : 1;
		if (markers != null) {
			result = (result < 0) ? (n2 - 1) : n2;
		}
		return result;
	}

	static int floor(final float n) {
		final Marker[] markers = MarkerRegistry.getMarkers();
		final int n2 = (int) n;
		int result = (n < n2) ? -1 : (n == n2) ? 0 : 1;
		if (markers != null) {
			result = (result < 0) ? (n2 - 1) : n2;
		}
		return result;
	}

	private MathHelper() {
		super();
	}

	private static final long seed;

	static {
		seed = 33104487941989L;
	}
}
