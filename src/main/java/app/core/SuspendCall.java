/*
 * Declares two parse entry points, from ParseInput or ParseSource, each able to throw
 * ParseException.
 */
package app.core;

import app.core.t7;

public interface SuspendCall {
    Object invoke(ParseInput input, t7 extensionRegistry) throws ParseException;
    Object invokeSource(ParseSource parseSource, t7 extensionRegistry) throws ParseException;
}
