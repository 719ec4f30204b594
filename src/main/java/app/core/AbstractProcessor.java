/*
 * Parses a message from a source and rejects results that are not complete. invoke runs
 * executeCore, which reads a message from a new input and requires the last tag to be 0, then
 * passes the result to checkResult. Any ParseException raised along the way is given the result
 * that was already read.
 */
package app.core;

import app.core.t7;

public abstract class AbstractProcessor implements SuspendCall {

    public static final t7 defaultOptions = t7.ˊ();

    public final ParseResult checkResult(final ParseResult result) throws ParseException {
        // A null result is returned unchanged; only a non-null result that is not complete throws.
        if(result != null && !result.isComplete()) {
            throw wrapResult(result).toParseException().withResult(result);
        }
        return result;
    }

    public final ParseResultWrapper wrapResult(final ParseResult result) {
        // A ParseResultHolder builds its own wrapper; any other result, null included, gets a
        // plain ParseResultWrapper.
        if(result instanceof ParseResultHolder) {
            return ((ParseResultHolder)result).createWrapper();
        }
        return new ParseResultWrapper(result);
    }


    @Override
    public ParseResult invoke(ParseSource source, t7 options) throws ParseException {
        return checkResult(executeCore(source, options));
    }

    public ParseResult executeCore(final ParseSource source, final t7 options) throws ParseException {
        final ParseInput input = source.newInput();
        final ParseResult result = (ParseResult)readMessage(input, options);
        try {
            // Requires the last tag read to be 0; if it is not, the exception is rethrown with the
            // result already read attached.
            input.checkLastTag(0);
            return result;
        } catch(final ParseException ex) {
            throw ex.withResult(result);
        }
    }
}
