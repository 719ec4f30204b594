/*
 * Implements RandomSource's int methods by delegating to the java.util.Random that a subclass
 * supplies through getRandom.
 */
package app.core;

import java.util.Random;

import app.core.tg0;

public abstract class RandomIntGenerator extends RandomSource {

    public abstract Random getRandom();


    @Override
    public int nextIntBounded(int bound) {
        // Random.nextInt throws IllegalArgumentException when bound is not positive.
        return getRandom().nextInt(bound);
    }


    @Override
    public int nextIntMasked(int mask) {
        // The raw random int and the mask are passed together to tg0.ˎ.
        return tg0.ˎ(getRandom().nextInt(), mask);
    }

    @Override
    public int nextInt() {
        return getRandom().nextInt();
    }

}
