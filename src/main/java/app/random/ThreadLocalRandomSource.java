/*
 * Returns the object held by this instance's RandomHolder as the current Random.
 */
package app.random;

import java.util.Random;

public final class ThreadLocalRandomSource extends AbstractRandom {
	private final RandomHolder sourceHolder = new RandomHolder();

	@Override
	public Random getCurrent() {
		return (Random) sourceHolder.get();
	}
}
