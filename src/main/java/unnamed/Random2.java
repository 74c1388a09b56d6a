package unnamed;

import java.util.Random;

/** Random numbers from one shared generator. */
public class Random2 {
	private static final Random random = new Random(System.currentTimeMillis());

	/** Uniform in [0, n); 0 when n <= 0. */
	public static int nextInt(int n) {
		// n <= 0 gives 0 rather than the exception Random.nextInt throws.
		return n > 0 ? random.nextInt(n) : 0;
	}

	/** True with probability 1/n. */
	public static boolean chance(int n) {
		return nextInt(n) == 0;
	}

	/** Uniform in [-n, n]. */
	public static int signedRandom(int n) {
		// signedRandom(2) is nextInt(5) - 2, so one of -2..2.
		return nextInt(2 * n + 1) - n;
	}

	/** Shuffles a[from..to], both ends inclusive. */
	public static void shuffle(int[] a, int from, int to) {
		// From the top end down, each slot swaps with a random slot at or below it; from >= to
		// leaves the array unchanged.
		for (int i = to; i > from; i--) {
			int j = from + nextInt(i - from + 1);
			int t = a[i];
			a[i] = a[j];
			a[j] = t;
		}
	}

	/**
	 * The step {dx, dy} of length speed from (x, y) toward (tx, ty); the whole way when the
	 * target is that close.
	 */
	public static int[] steer(int tx, int ty, int x, int y, int speed) {
		int dx = tx - x, dy = ty - y;
		// The distance is truncated. For dx 3, dy 4 and speed 2, d = 5 and the step is (1, 1)
		// after integer division.
		int d = (int) Math.sqrt((double) dx * dx + (double) dy * dy);
		// A target at distance 0 takes this branch, so d is never 0 in the division.
		return d <= speed ? new int[]{dx, dy} : new int[]{dx * speed / d, dy * speed / d};
	}
}
