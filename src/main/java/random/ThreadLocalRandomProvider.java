/*
 * Supplies the calling thread's own ThreadLocalRandom as the provider's Random, so threads never
 * share one generator.
 */
package random;

import provider.RandomProvider;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public final class ThreadLocalRandomProvider extends RandomProvider {
   @Override
   public Random getRandom() {
      ThreadLocalRandom random = ThreadLocalRandom.current();
      return random;
   }
}
