package app.random;

import java.io.Serializable;

import app.suppressed.RandomSourceFactory;

/**
 * Gives access to the platform's default random source.
 */
public abstract class RandomSource {
	/**
	 * DEFAULT keeps no generator state and forwards every call, so a serialized copy still uses
	 * the platform source.
	 */
	public static final DefaultSource DEFAULT = new DefaultSource();

	private static final RandomSource instance = RandomSourceFactory.FACTORY.createPlatformDefault();

	public static final RandomSource getInstance() {
		return instance;
	}

	public abstract int nextBits();

	// Delegates every call to the platform instance.
	public static final class DefaultSource extends RandomSource implements Serializable {

		private DefaultSource() {}

		@Override
		public int nextBits() {
			// instance is looked up at call time, so initializing DEFAULT before instance is
			// harmless.
			return RandomSource.getInstance().nextBits();
		}
	}
}
