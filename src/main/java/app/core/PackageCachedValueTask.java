/*
 * Calls a reflected static method and writes its encoded string result into the result builder.
 * The call's result is kept in a static cache, so later tasks for the same package name reuse it.
 * Before the call the builder holds "E", and any failure leaves that marker in place.
 */
package app.core;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicReference;

public final class PackageCachedValueTask extends ReflectedMethodTask {
    /**
     * Static, so every instance shares it and cached values outlive any single task.
     */
    public static final PackageValueCache helper = new PackageValueCache();
    public final Context context;

    public PackageCachedValueTask(TaskEnvironment environment, String className, String methodName, ResultBuilder builder, int i, int unusedId, Context context) {
        super(environment,
              "F0+pSvx9GtXcjR12oFzzp5apK08MRky74IYez805WxvZBZTjFs672zxMax8w5kp9",
              "69psxaRqrIVZzPpt4pN0wGmA/kc6O8gjOJlblyEzW1E=", builder, i, 29);
        this.context = context;
    }

    @Override
    public final void invokeAndRecord() throws IllegalAccessException, InvocationTargetException {
        // Written first so the builder still holds this marker if the invocation below throws.
        resultBuilder.setStringValue("E");
        Context context2 = this.context;

        // Resolved once per package name and cached.
        AtomicReference reference = helper.referenceFor(context2.getPackageName());
        // The read outside the lock skips locking once a value exists. The second check inside the
        // lock stops two threads that both saw null from each invoking the method.
        if (reference.get() == null) {
            synchronized (reference) {
                if (reference.get() == null) {
                    reference.set((String) method.invoke(null, this.context));
                }
            }
        }
        String str = (String) reference.get();
        // Holds the builder's monitor during the write, so it is ordered with any other code that
        // synchronizes on the same builder.
        synchronized (this.resultBuilder) {
            this.resultBuilder.setStringValue(ByteEncoder.encode(str.getBytes(), true));
        }
    }
}
