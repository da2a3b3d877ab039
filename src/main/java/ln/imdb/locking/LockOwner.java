package ln.imdb.locking;

import ln.base_data.text.Name;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * represents an owner or potential owner of the lock.
 */
public final class LockOwner {

	/**
	 * Creates and returns a new exclusive lock owner with an identifying identifier which stores the lockname.<br>
	 * <br>
	 * Since the identifier is not null, owners with the same identifier, name and exclusivity are equal.
	 *
	 * @param lockName locking name
	 * @param identifier unique identifier
	 * @return exclusive lock owner
	 * @see #equals(Object)
	 */
	@NotNull
	public static LockOwner createIdentifierLockOwner(String lockName, String identifier) {
		return new LockOwner(lockName, true, identifier, false);
	}

	/**
	 * Creates and returns a new shared lock owner with an identifying identifier which stores the lockname.<br>
	 * <br>
	 * Since the identifier is not null, owners with the same identifier, name and exclusivity are equal.
	 *
	 * @param lockName locking name
	 * @param identifier unique identifier
	 * @return shared lock owner
	 * @see #equals(Object)
	 */
	public static LockOwner createSharedIdentifierLockOwner(String lockName, String identifier) {
		return new LockOwner(lockName, false, identifier, false);
	}

	/**
	 * Creates and returns a new exclusive lock owner without an identifying identifier which stores the lockname.<br>
	 * <br>
	 * Since the identifier is null, the lock owner is only equal to itself.
	 *
	 * @return exclusive lock owner
	 * @see #equals(Object)
	 */
	public static LockOwner createExclusiveLockOwner(String lockName) {
		return new LockOwner(lockName, true, null, false);
	}

	/**
	 * Creates and returns a new exclusive lock owner for a locking on files or directories without an identifying
	 * identifier which stores the lockname.
	 *
	 * @return exclusive lock owner
	 * @see #equals(Object)
	 */
	public static LockOwner createExclusiveFileLockOwner(String lockName) {
		// The only factory that sets fileLock; every other owner reports isFileLockOwner as false.
		return new LockOwner(lockName, true, null, true);
	}

	/**
	 * Creates and returns a new exclusive lock owner with the identifier retrieved from the given resource which stores
	 * the lockname.<br>
	 * <br>
	 * Since the identifier is not null, owners with the same identifier, name and exclusivity are equal.
	 *
	 * @param lockName locking name
	 * @param resource resource to load ID from
	 * @return exclusive lock owner
	 * @see #equals(Object)
	 */
	public static LockOwner createResourceLockOwner(String lockName, Text resource) {
		// The identifier is the resource's string value, so owners built from resources with equal
		// text and name are equal.
		return new LockOwner(lockName, true, resource.stringValue(), false);
	}

	/**
	 * Creates and returns a new shared lock owner without an identifying identifier which stores the lockname.<br>
	 * <br>
	 * Since the identifier is null, the lock owner is only equal to itself.
	 *
	 * @return shared lock owner
	 * @see #equals(Object)
	 */
	public static LockOwner createSharedLockOwner(String lockName) {
		return new LockOwner(lockName, false, null, false);
	}

	/**
	 * All fields are final; equals and hashCode depend on them never changing.
	 */
	private final boolean exclusive;
	@Nullable
	private final String identifier;
	private final boolean fileLock;
	private final String name;

	private LockOwner(String name, boolean exclusive, @Nullable String identifier, boolean fileLock) {
		this.name = name;
		this.exclusive = exclusive;
		this.identifier = identifier;
		this.fileLock = fileLock;
	}

	/**
	 * if an identifier is set, two owners are equal when their exclusivity, identifier and name are equal, else the
	 * behavior does not differ from {@link Object#equals(Object)}
	 *
	 * @see LockOwner
	 */
	@Override
	public boolean equals(Object obj) {
		// Without an identifier, equality is identity, so such an owner equals only itself.
		if (this.identifier == null) return super.equals(obj);

		if (this == obj) return true;
		if (!(obj instanceof LockOwner)) return false;
		LockOwner other = (LockOwner) obj;

		// fileLock is not compared; owners that differ only in it are equal when they have an
		// identifier.
		if (this.exclusive != other.exclusive) return false;

		// this.identifier is non-null here, so an owner without an identifier is unequal, matching
		// its own identity-based equals.
		if (!this.identifier.equals(other.identifier)) return false;

		// The name may be null; two null names count as equal.
		if (this.name != null ? !this.name.equals(other.name) : other.name != null) { return false; }

		return true;
	}

	/**
	 * if an identifier is set, a hashcode matching {@link #equals(Object)} is returned, else the identity hashcode is
	 * used
	 */
	@Override
	public int hashCode() {
		// Must mirror equals: the same three fields when an identifier is set, the identity hash
		// otherwise, or hashed collections lose owners.
		if (this.identifier != null) {
			// Exclusive starts at 1 and shared at 0. An exclusive owner hashes to (31 * 1 +
			// identifier hash) * 31 + name hash.
			int result = this.exclusive ? 1 : 0;
			result = 31 * result + this.identifier.hashCode();
			result = 31 * result + (this.name != null ? this.name.hashCode() : 0);
			return result;
		}

		return super.hashCode();
	}

	public String getName() {
		return name;
	}

	public Name getNameData() {
		return Name.valueOf(name);
	}

	public boolean isFileLockOwner() {
		return fileLock;
	}

	public boolean isExclusive() {
		return exclusive;
	}

	@Nullable
	public String getIdentifier() {
		return this.identifier;
	}
}
