package app.core;

import java.io.BufferedReader;
import java.io.CharConversionException;
import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.io.UTFDataFormatException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.MalformedInputException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.ResourceBundle;
import java.util.zip.ZipException;

/**
 * Reads CSV records from a character stream. Physical lines are joined into
 * one record for as long as the parser reports a pending quoted field.
 */
public class CsvReader implements Closeable, Iterable<String[]>{

    /** Exception types that {@link #isClosed()} rethrows instead of treating them as end of input. */
    public static final List nonRecoverableExceptions = Collections.unmodifiableList(Arrays.asList(new Class<?>[] {
            CharacterCodingException.class,
            CharConversionException.class,
            UnsupportedEncodingException.class,
            UTFDataFormatException.class,
            ZipException.class,
            FileNotFoundException.class,
            MalformedInputException.class
    }));

    /** The buffered source all lines are read from. */
    public BufferedReader reader;

    /** Reads the physical lines from {@link #reader}. */
    public LineReader lineReader;

    /** The number of lines to skip before the first record. */
    public int linesToSkip;

    /** Whether the skipped leading lines have already been consumed. */
    public boolean skipped;

    /** The parser that splits lines into fields. */
    public CsvParser parser;

    /** Flag passed on to the {@link LineReader}. */
    public boolean strictQuotes;

    /** Whether {@link #isClosed()} peeks at the stream to detect its end. */
    public boolean eofCheckEnabled;

    /** Whether further lines may be available. */
    public boolean hasNext = true;

    /** The maximum number of physical lines of one record; 0 means no limit. */
    public int multilineLimit = 0;

    /** The locale used for messages and by the iterator. */
    public Locale locale;

    /** The number of physical lines read so far. */
    public long linesRead = 0;

    /** The number of records returned so far. */
    public long linesConsumed = 0;

    /** The fields of the record currently being assembled. */
    public String[] pendingRecord = null;

    /** The physical lines of the current record, each with the line number the record starts at. */
    public final Queue pendingEntries = new LinkedList<>();

    /** Receives each assembled record. */
    public final RecordSink recordSink;

    /** Receives each physical line of a record. */
    public final StringSink stringSink;

    /**
     * Creates a reader over the given source.
     *
     * @param reader The reader to an underlying CSV source.
     * @param skipLines The number of lines to skip before reading starts.
     * @param parser The parser to use to parse input lines.
     * @param strictQuotes Flag passed on to the {@link LineReader}.
     * @param ignoreLeadingWhiteSpace Whether {@link #isClosed()} checks the stream for its end.
     * @param multilineLimit The maximum number of physical lines of one record, 0 for no limit.
     * @param locale The locale for messages; the default locale if {@code null}.
     */
    public CsvReader(Reader reader, int skipLines, CsvParser parser, boolean strictQuotes, boolean ignoreLeadingWhiteSpace, int multilineLimit, Locale locale, StringSink stringSink, RecordSink recordSink, ErrorPolicy errorPolicy) {
        // An existing BufferedReader is used as is, so its buffered data is kept; isClosed() needs
        // the mark/reset support this type provides.
        BufferedReader bufferedReader = reader instanceof BufferedReader
                ? (BufferedReader)reader : new BufferedReader(reader);
        this.reader = bufferedReader;
        // The line reader shares the same buffered reader, so a peek in isClosed() and the lines
        // read here see one stream position.
        this.lineReader = new LineReader(bufferedReader, strictQuotes);
        this.linesToSkip = skipLines;
        this.parser = parser;
        this.strictQuotes = strictQuotes;
        this.eofCheckEnabled = ignoreLeadingWhiteSpace;
        this.multilineLimit = multilineLimit;
        this.locale = Defaults.orDefault(locale, Locale.getDefault());
        this.stringSink = stringSink;
        this.recordSink = recordSink;
    }

    /**
     * Constructs a reader using a comma for the separator.
     *
     * @param reader
     *            The reader to an underlying CSV source.
     */

    public CsvReader(Reader reader) {
        this(reader, 0, new DefaultCsvParser(',',
                        '\"', '\\', false, true, false,
                        CsvParser.DEFAULT_NULL_FIELD_INDICATOR, Locale.getDefault()), false,
                true, 0, Locale.getDefault(), new StringSink(), new RecordSink(), null);
    }


    /**
     * Closes the underlying reader.
     *
     * @throws IOException if the close fails
     */

    @Override
    public void close() throws IOException {
        reader.close();
    }

    /**
     * Checks whether the underlying reader has no more input.
     *
     * @return -  {@code true} if the end of the stream has been reached or the
     *           stream cannot be read, {@code false} otherwise.
     */

    public boolean isClosed() {
        // With the check off, end of input is noticed only when the line reader returns null.
        if(!eofCheckEnabled) {
            return false;
        }
        try {
            // A read-ahead limit of 2 covers the single character read, so the reset puts it back
            // and the next line still starts with it.
            reader.mark(2);
            int read = reader.read();
            reader.reset();

            return read == -1;
        }
        catch (IOException e) {
            // The match is on the exact class, so a subclass of a listed type is not rethrown and
            // counts as end of input.
            if (nonRecoverableExceptions.contains(e.getClass()))
                throw sneakyThrow(e);
            // Any other read failure ends reading quietly instead of failing the caller.
            return true;
        }
    }

    /**
     * Returns an iterator over the records of this reader.
     *
     * @return
     * An iterator of the String array type.
     */
    @Override
    public Iterator<String[]> iterator() {
        Iterator iterator = null;
        // Iterable.iterator() cannot declare checked exceptions, so a failure while building the
        // iterator is wrapped unchecked.
        try {
            RecordIterator recordIterator = new RecordIterator(this);
            recordIterator.setLocale(locale);
            iterator = recordIterator;
        } catch (IOException | RecordValidationException e) {
            throw new RuntimeException(e);
        }

        return iterator;
    }

    /**
     * Concatenates the two string arrays.
     *
     * @param A -  First array.
     * @param B -  Second array.
     * @return Concatenated result.
     */
    public String[] concat(String[] A, String[] B) {
        // Example: {"a","b"} and {"c"} give {"a","b","c"}; the inputs are left unchanged.
        String[] concatenatedStringArray = new String[A.length + B.length];
        System.arraycopy(A, 0, concatenatedStringArray, 0, A.length);
        System.arraycopy(B, 0, concatenatedStringArray, A.length, B.length);
        return concatenatedStringArray;
    }

    /**
     * Merges the values from the supplied lines together in a single array.
     *
     * @param stripTrailing -  {@code true} if the stored values should not be
     *                                       left in the pending queue
     * @param applySink     - {@code true} if the {@link StringSink} and
     *                                       {@link RecordSink} should be invoked
     * @return the CSV row assembled from the pending lines
     */
    public final String[] drainRecord(boolean stripTrailing, boolean applySink) {
        // Input is read only when nothing is pending, so a call that keeps the record and then a
        // later call return the same record without reading further.
        if (pendingEntries.isEmpty()) {
            fillPending();
        }

        if (applySink) {
            // Each physical line goes to the string sink in read order, before the record sink
            // runs.
            Iterator entries = pendingEntries.iterator();
            while (entries.hasNext()) {
                TimestampedValue<String> remaining = (TimestampedValue<String>)entries.next();
                emitValue(remaining.getTimestamp(), remaining.getValue());
            }
            // Record-sink failures carry linesRead, the record's last physical line, while
            // string-sink failures carry its first line.
            emitRecord(pendingRecord, linesRead);
        }

        String[] result = pendingRecord;
        // Clearing both is what lets the next call read a new record; only non-null records are
        // counted in linesConsumed.
        if (stripTrailing) {
            pendingEntries.clear();
            pendingRecord = null;
            if (result != null) {
                linesConsumed++;
            }
        }

        return result;
    }

    /**
     * Reads the next line from the buffer and converts to a string array.
     *
     * @return
     * A string array with each comma-separated element as a separate entry, or
     * {@code null} when no further record is available.
     */
    public String[] readNextRecord() {
        // At end of input this returns null, after the string sink has received the queued null
        // line.
        return drainRecord(true, true);
    }

    /**
     * Passes the delivered value to the configured {@link StringSink}.
     *
     * @param timestamp - the line number the record of the value starts at
     * @param value - the value
     */
    public final void emitValue(long timestamp, String value) {
        try {
            stringSink.accept(value);
        } catch (RecordValidationException e) {
            // The line number is attached before the exception leaves undeclared.
            e.setLineNumber(timestamp);
            throw sneakyThrow(e);
        }
    }

    /**
     * Reads the next physical line, skipping the leading lines on the first call.
     *     @return the next physical line read from the source, or {@code null}
     *             once the stream has been exhausted
     */

    public String readLine() {
        // This check runs before skipping, so on input that is already at its end the leading
        // lines stay unskipped and skipped stays false.
        if (isClosed()) {
            hasNext = false;
            return null;
        }

        if(!skipped) {
            // Skipped lines count in linesRead, so reported line numbers refer to positions in the
            // source.
            for (int i = 0; i < linesToSkip; ) {
                lineReader.readLine();
                linesRead++;
                i++;
            }
            skipped = true;
        }
        String nextLine = lineReader.readLine();
        if (nextLine == null) {
            hasNext = false;
        } else {
            linesRead++;
        }
        // Once the line reader returns null, hasNext stays false and null is returned.
        return hasNext ? nextLine : null;
    }

    /**
     * Passes the logical record to {@link RecordSink}, re-throwing
     * any {@link RecordValidationException} with the provided line number.
     *
     * @param record the assembled record, may be {@code null} at end of input
     * @param lineNumber the line number attached to a validation failure
     */
    public void emitRecord(String[] record, long lineNumber) {
        if (record != null) {
            try {
                recordSink.accept(record);

            } catch (RecordValidationException e) {
                e.setLineNumber(lineNumber);
                throw sneakyThrow(e);
            }
        }
    }

    /**
     * Pulls physical lines from the reader until the parser reports that the
     * current record is closed, leaving the assembled fields in the pending
     * state for later consumption.
     */
    public final void fillPending() {
        try {
            long startingLineNumber = linesRead + 1;
            String nextLine;
            int subsequentLineCount = 0;
            do {
                nextLine = readLine();
                // The null line at end of input is queued as well.
                pendingEntries.add(new TimestampedValue<>(startingLineNumber, nextLine));
                subsequentLineCount++;

                if (!hasNext) {
                    // The message shows the pending text abbreviated to 100 characters, while the
                    // exception keeps the full text.
                    if (parser.isPending()) {
                        throw new MalformedQuoteException(String.format(ResourceBundle.getBundle("opencsv", locale)
                                .getString("unterminated.quote"),
                                TextUtil.abbreviate(parser.getPendingText(), 100)),
                                startingLineNumber,
                                parser.getPendingText());
                    }
                    break;
                }
                // The count rises before this check and before parsing, so with a limit of 2 the
                // third physical line of one record throws without being parsed.
                if (multilineLimit > 0 && subsequentLineCount > multilineLimit) {
                    // This is the record index (records returned plus one), not a physical line
                    // number.
                    long endingLineNumber = linesConsumed + 1;
                    String pendingLine = parser.getPendingText();
                    if (pendingLine.length() > 100) {
                        pendingLine = pendingLine.substring(0, 100);
                    }
                    throw new MultilineLimitException(
                            String.format(locale, ResourceBundle
                                    .getBundle("opencsv", locale)
                                    .getString("multiline.limit.broken"),
                                    multilineLimit, endingLineNumber, pendingLine),
                            endingLineNumber,
                            parser.getPendingText(),
                            multilineLimit);
                }
                String[] r = parser.parseLine(nextLine);
                // A line that yields no fields leaves the pending record unchanged; later fields
                // are appended after earlier ones.
                if (r.length > 0) {
                    if (pendingRecord == null) {
                        pendingRecord = r;
                    } else {
                        pendingRecord = concat(pendingRecord, r);
                    }
                }
            } while (parser.isPending());
        } catch (Throwable t) {
            // Checked exceptions also leave without being declared or wrapped, keeping their
            // original type.
            throw sneakyThrow(t);
        }
    }

    /** Rethrows any throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original throwable propagates as is; the return
        // type only lets callers write throw.
        throw (T) thrown;
    }
}
