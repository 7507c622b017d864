package matrix.util;

/**
 * Stand-in for the kernel's Pair: two values, shown as Pair[first=..., second=...].
 */
public record Pair<A, B>(A first, B second) {

	public static <A, B> Pair<A, B> make(A first, B second) {
		return new Pair<>(first, second);
	}
}
