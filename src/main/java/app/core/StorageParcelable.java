/*
 * Wraps a ProtoMessage as a BaseStorage that CREATOR can rebuild from a Parcel. createFromParcel
 * first reads an int tag. Tag 0 is followed by a byte array that is parsed directly. Tag 1 hands
 * the parcel to ParcelDecoder with a StorageParcelableReader, which parses the bytes the same way.
 * Any other tag throws IllegalArgumentException.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

public final class StorageParcelable extends BaseStorage {
	public static final CompanionFactory Companion = new CompanionFactory(null);
	public static final Parcelable.Creator<StorageParcelable> CREATOR = new Parcelable.Creator() {
		@Override
		public BaseStorage[] newArray(int size) {
			return new StorageParcelable[size];
		}

		@Override
		public BaseStorage createFromParcel(Parcel parcel) {
			int flag = parcel.readInt();
			byte[] value;
			ProtoMessage proto;
			switch (flag) {
				case 0:
					value = parcel.createByteArray();
					// A null byte array under tag 0 yields a null storage rather than an
					// exception.
					if (value == null) {
						return null;
					} else {
						proto = ProtoMessage.parseFrom(value);
						return new StorageParcelable(proto);
					}
				case 1:
					return (BaseStorage) ParcelDecoder.INSTANCE.decode(parcel, new StorageParcelableReader());
				default:
					String message = "Unknown storage: " + flag;
					throw new IllegalArgumentException(message);
			}
		}
	};
	private final ProtoMessage proto;

	public StorageParcelable(ProtoMessage proto) {
		super();
		this.proto = proto;
	}

	@Override
	public ProtoMessage getProto() {
		return this.proto;
	}

	public static final class CompanionFactory {
		public CompanionFactory(ConstructorMarker constructorMarker) {
			this();
		}

		public CompanionFactory() {
		}
	}
}
