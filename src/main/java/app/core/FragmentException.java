/*
 * Base runtime exception that carries the Fragment it concerns. The constructor rejects a null
 * fragment with Kotlin's null-parameter check once the message is set.
 */
package app.core;

import androidx.fragment.app.Fragment;

import kotlin.jvm.internal.Intrinsics;

public abstract class FragmentException extends RuntimeException {

    private final Fragment fragment;

    public FragmentException(Fragment fragment, String message) {
        super(message);

        Intrinsics.checkNotNullParameter(fragment, "fragment");
        this.fragment = fragment;
    }

    public final Fragment getFragment() {
        return this.fragment;
    }
}
