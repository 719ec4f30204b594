package app.core;

/**
 * The Processor of ComponentProvider's screens, over their Source.
 */
public class ProcessorImpl extends Processor {
    public final Source source;

    public ProcessorImpl(Source source) {
        this.source = source;
    }
}
