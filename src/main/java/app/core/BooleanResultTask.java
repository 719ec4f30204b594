/*
 * Calls a static method set up by ReflectedMethodTask, passing the environment's context. It
 * records the Boolean outcome as a small integer code in the shared result builder.
 */
package app.core;

import java.lang.reflect.InvocationTargetException;

public final class BooleanResultTask extends ReflectedMethodTask {
    public BooleanResultTask(TaskEnvironment environment, String className, String methodName, ResultBuilder builder, int i, int unusedId) {
        super(environment,
              "PyZj3I+LGZvAhJ9n3OQrlENydgM2JwW0T6dRxf3as8iTDiIpqvAE/3692CSblz+3",
              "8lD2ezwwsI93agi51tjtw1sdZVRU2vHPSc7HynOlFDE=", builder, i, 73);
    }

    @Override
    public final void invokeAndRecord() throws IllegalAccessException {
        try {
            // The method is invoked statically, so the receiver is null. IllegalAccessException
            // propagates to the caller, while any exception thrown inside the invoked method
            // becomes code 3 below.
            Boolean bool = (Boolean) method.invoke(null, environment.getContext());

            // 2 = true, 1 = false, 3 = the invoked method threw.
            resultBuilder.setIntValue(true == bool.booleanValue() ? 2 : 1);
        } catch (InvocationTargetException e) {
            resultBuilder.setIntValue(3);
        }
    }
}
