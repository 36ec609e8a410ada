package util;

import androidx.annotation.RecentlyNonNull;

import equality.Equality;

/**
 * Array utilities.
 */

public final class ArrayUtils {

	/**
	 * Returns true if array contains value.
	 * @param array Array to check.
	 * @param _value Value to search.
	 * @return True if array contains value, false otherwise.
	 */

	public static boolean containsInt(@RecentlyNonNull int[] array, int _value) {
		// A null array is treated as empty and yields false instead of throwing, despite the
		// annotation.
		if (array==null) {
			return false;
		}
		for (int value : array) {
			if (value==_value) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Check for value in given array.
	 * @param array Array to check for value.
	 * @param value Value to search in array.
	 * @return True if array contains value, false otherwise.
	 */

	public static <T> boolean containsObject(@RecentlyNonNull T[] array,
	                                         @RecentlyNonNull T value) {
		// A null array gives size zero, so the loop is skipped and false is returned.
		int size = array==null?0:array.length;
		for (int i=0;i<size;i++) {
			if ( Equality.equal( array[i], value ) ) {
				return i>=0;
			}
		}
		return false;
	}

}
