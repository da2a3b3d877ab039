/*
 * Serializable metadata for one transaction in the transaction file. Class, name, state name, id,
 * revision, start and last-change times, and last LNID are fixed at construction, while the byte
 * size is set later. Equality and hash code use only the id, so records with the same id are equal
 * whatever their other fields hold.
 */
package ln.imdb.util;

import java.io.Serializable;

/**
 * metadata for transactions in transaction file
 */
public final class TransactionMetaData implements Serializable {

	private final String name;
	private final String transactionState;
	private final int id;
	private final String className;
	private final int revisionID;
	private final long startTime;
	private final long lastChangeTime;
	private final int lastLNID;
	
	/**
	 * size in bytes
	 */
	private long sizeInTransactionFileInBytes;
	
	/**
	 * is not serialized
	 */
	private final transient boolean skipData;
	
	/**
	 * The byte size is not a constructor parameter and stays 0 until
	 * setSizeInTransactionFileInBytes is called.
	 */
	public TransactionMetaData(final String className, final String name, final String transactionStateName,
			final int id, final int revisionID, final long startTime, final long lastChangeTime, final int lastLNID, final boolean skipData) {
		this.className = className;
		this.name = name;
		this.transactionState = transactionStateName;
		this.id = id;
		this.revisionID = revisionID;
		this.startTime = startTime;
		this.lastChangeTime = lastChangeTime;
		this.lastLNID = lastLNID;
		this.skipData = skipData;
	}

	public String getName() {
		return name;
	}

	public String getTransactionState() {
		return transactionState;
	}

	public int getId() {
		return id;
	}

	public String getClassName() {
		return className;
	}
	
	public int getRevisionID() {
		return revisionID;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getLastChangeTime() {
		return lastChangeTime;
	}

	public long getSizeInTransactionFileInBytes() {
		return sizeInTransactionFileInBytes;
	}

	public void setSizeInTransactionFileInBytes(final long sizeInTransactionFileInBytes) {
		this.sizeInTransactionFileInBytes = sizeInTransactionFileInBytes;
	}

	public int getLastLNID() {
		return lastLNID;
	}

	/**
	 * Because skipData is transient, a Java-deserialized instance reads false here regardless of
	 * the value originally passed.
	 */
	public boolean isSkipData() {
		return skipData;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		final TransactionMetaData that = (TransactionMetaData) o;
		return id == that.id;
	}

	@Override
	public int hashCode() {
		// Matches equals by using the id alone, so records can serve as map or set keys by
		// transaction id.
		return id;
	}
	
}
