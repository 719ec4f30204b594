/*
 * Reorders or drops channels of interleaved two-byte samples. setIndices stages a mapping,
 * configure checks it against the input format, onFlush makes it active, and queueInput writes,
 * for each input frame, the sample of each listed input channel in list order. reset clears both
 * mappings.
 */
package app.core;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class ShuffleAudioProcessor extends AudioProcessorBase {
	public int[] pendingIndices;
	public int[] activeIndices;

	public final void setIndices(int[] indices) {
		this.pendingIndices = indices;
	}

	@Override
	public final StreamFormat configure(StreamFormat inputAudioFormat) throws UnhandledFormatException {
		int[] indices = this.pendingIndices;
		if (indices == null) {
			return StreamFormat.NOT_SET;
		} else {
			if (inputAudioFormat.encoding != 2) {
				throw new UnhandledFormatException("Unhandled input format:", inputAudioFormat);
			}

			boolean outputChannelCountChanged = inputAudioFormat.channelCount != indices.length;

			for (int i = 0; i < indices.length; ++i) {
				int indexInInputs = indices[i];
				if (indexInInputs >= inputAudioFormat.channelCount) {
					throw new UnhandledFormatException("Unhandled input format:", inputAudioFormat);
				}

				outputChannelCountChanged |= indexInInputs != i;
			}

			// The identity mapping yields NOT_SET; for example, stereo with {1,0} yields a new
			// two-channel format with the channels swapped, while {0,1} yields NOT_SET.
			return outputChannelCountChanged ? new StreamFormat(inputAudioFormat.sampleRate, indices.length, 2) : StreamFormat.NOT_SET;
		}
	}

	@Override
	public final void queueInput(ByteBuffer buf) {
		int[] outputIndices = this.activeIndices;
		outputIndices.getClass();
		int position = buf.position();
		int limit = buf.limit();
		ByteBuffer outputBuffer = this.replaceOutputBuffer((limit - position) / this.inputAudioFormat.bytesPerFrame * this.outputAudioFormat.bytesPerFrame);

		for (; position < limit; position += this.inputAudioFormat.bytesPerFrame) {
			int[] indices = outputIndices;
			int length = outputIndices.length;

			for (int i = 0; i < length; ++i) {
				int indicesItem = indices[i];
				// Each channel's sample sits 2*index bytes into the frame, so index 1 in a frame
				// starting at byte 8 reads bytes 10-11.
				int source = position + indicesItem + indicesItem;

				outputBuffer.putShort(buf.getShort(source));
			}
		}

		((Buffer) buf).position(limit);
		((Buffer) outputBuffer).flip();
	}

	@Override
	public final void onFlush() {
		this.activeIndices = this.pendingIndices;
	}

	@Override
	public final void reset() {
		this.activeIndices = null;
		this.pendingIndices = null;
	}
}
