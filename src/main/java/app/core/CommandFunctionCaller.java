/*
 * Resolves a name in a script scope and invokes it as a function with the given argument list.
 */
package app.core;

import java.util.List;

public final class CommandFunctionCaller extends CommandHandler {
    @Override
    public final ScriptValue callFunction(String str, ScriptScope scope, List list) {
        // A null, empty or undefined name is reported as "Command not found".
        if (str != null && !str.isEmpty() && scope.has(str)) {
            ScriptValue value = scope.get(str);
            if (value instanceof ScriptFunction) {
                return ((ScriptFunction) value).invoke(scope, list);
            }
            // The name is bound in the scope, but its value is not a ScriptFunction.
            throw new IllegalArgumentException(String.format("Function %s is not defined", str));
        }
        throw new IllegalArgumentException(String.format("Command not found: %s", str));
    }
}
