/*
 * Holds a database's load behaviour and database type, which default to MANUAL and WRITE. It
 * converts both to and from a "Config" XML child element whose attributes carry the enum constant
 * names.
 */
package ln.imdb;

import static ln.imdb.DatabaseStates.LoadBehaviour.MANUAL;

import ln.imdb.DatabaseStates.LoadBehaviour;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

/**
 * Used to configure a database.
 */
public final class DatabaseConfig {
	private LoadBehaviour loadBehaviour;
	private DatabaseType databaseType;

	DatabaseConfig() {
		this(MANUAL, DatabaseType.WRITE);
	}

	DatabaseConfig(LoadBehaviour loadBehaviour, DatabaseType databaseType) {
		this.loadBehaviour = loadBehaviour;
		this.databaseType = databaseType;
	}

	DatabaseConfig(LNElement element) {
		this.readFromElement(element, true);
	}

	public LoadBehaviour getLoadBehaviour() {
		return this.loadBehaviour;
	}

	public DatabaseType getDatabaseType() {
		return this.databaseType;
	}

	/**
	 * @return the timeout duration in minutes
	 */
	public long getTimeoutInMinutes() {
		// Fixed at 60 minutes, whatever the configured values are.
		return 60;
	}

	public LNElement getXMLElement() {
		LNElement result = new LNElement("Config");
		result.setAttribute("loadBehaviour", this.loadBehaviour.name());
		result.setAttribute("databaseType", this.databaseType.name());
		return result;
	}

	void setLoadBehaviour(LoadBehaviour loadBehaviour) {
		this.loadBehaviour = loadBehaviour;
	}

	/**
	 * Reads the "Config" child of elem. loadBehaviour must name a LoadBehaviour constant, or
	 * valueOf throws. databaseType, with WRITE as its default, is read only when updateType is
	 * true; otherwise the current type is kept.
	 */
	void readFromElement(LNElement elem, boolean updateType) {
		LNElement element = elem.getChild("Config");
		this.loadBehaviour = LoadBehaviour.valueOf(XMLUtil.getString(element, "loadBehaviour"));
		if(updateType) {
			this.databaseType = DatabaseType.valueOf(XMLUtil.getString(element, "databaseType", DatabaseType.WRITE.name()));
		} else {
			assert this.databaseType != null;
		}

	}
}
