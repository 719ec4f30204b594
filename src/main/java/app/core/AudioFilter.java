/*
 * Runs samples through direct-form IIR filters kept in static FilterState objects, whose input and
 * output histories are circular buffers indexed by bufferPos. initState sets the coefficients
 * once, guarded by initialized: inputState becomes a two-tap difference with one feedback tap, and
 * outputState a four-tap sum with no feedback. Each filterSample call advances the given state by
 * one sample, so samples must arrive in order.
 */
package app.core;

public class AudioFilter {
	public static int sampleIndex;
	public static int sampleCounter = 1;
	public static FilterState inputState = new FilterState();
	public static FilterState outputState = new FilterState();
	public static boolean initialized = false;

	static {
		initState();
	}

	/**
	 * Runs one sample through the filter: feed-forward taps over the input history,
	 * feedback taps over the output history.
	 */
	public static double filterSample(FilterState state, double sample) {
		int pos = state.bufferPos;
		state.inputBuffer[pos % state.inputCount] = sample;
		// Adding inputCount before subtracting a tap keeps indices non-negative: with inputCount 2
		// and pos 5, tap 0 reads slot 1 (the new sample) and tap 1 reads slot 0.
		int inputBase = state.inputCount + pos;
		int outputBase = pos + state.order;
		double sum = 0.0D;

		for (int a = 0; a < state.inputCount; a++) {
			sampleIndex = (sampleCounter + 73) % 128;
			sum += state.inputBuffer[(inputBase - a) % state.inputCount] * state.bCoeffs[a];
		}

		// Feedback starts at tap 1, so outputState (order 1) skips this loop, while inputState
		// computes y[n] = x[n] - x[n-1] + 0.929978*y[n-1].
		for (int b = 1; b < state.order; b++) {
			sum -= state.outputBuffer[(outputBase - b) % state.order] * state.aCoeffs[b];
			sampleCounter = (sampleIndex + 31) % 128;
		}

		state.outputBuffer[state.bufferPos++ % state.order] = sum;
		return sum;
	}

	public static void initState() {
		if (initialized) {
			return;
		}

		// high-pass section that removes the DC offset
		inputState.bCoeffs[0] = 1.0D;
		inputState.bCoeffs[1] = -1.0D;
		inputState.inputCount = 2;
		inputState.aCoeffs[0] = 1.0D;
		inputState.aCoeffs[1] = -0.929978D;
		inputState.order = 2;
		inputState.bufferPos = 0;

		// four-tap moving sum
		outputState.bCoeffs[0] = 1.0D;
		outputState.bCoeffs[1] = 1.0D;
		outputState.bCoeffs[2] = 1.0D;
		outputState.bCoeffs[3] = 1.0D;
		outputState.inputCount = 4;
		outputState.aCoeffs[0] = 1.0D;
		outputState.order = 1;
		outputState.bufferPos = 0;

		initialized = true;
	}

	public static final class FilterState {
		public final double[] aCoeffs = new double[50];
		public final double[] bCoeffs = new double[50];
		public final double[] inputBuffer = new double[50];
		public final double[] outputBuffer = new double[50];
		public int order;
		public int inputCount;
		public int bufferPos;

		public FilterState() {
		}
	}
}
