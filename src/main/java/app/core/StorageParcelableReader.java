/*
 * Parses a byte array into a ProtoMessage and wraps it in a StorageParcelable; invoke casts its
 * argument to byte[].
 */
package app.core;

public final class StorageParcelableReader extends FunctionBase implements CompletionHandler {
	public StorageParcelableReader() {
		super(1);
	}

	public final BaseStorage read(byte[] it) {
		ProtoMessage proto = ProtoMessage.parseFrom(it);
		return new StorageParcelable(proto);
	}

	@Override
	public Object invoke(Object value) {
		return this.read((byte[]) value);
	}
}
