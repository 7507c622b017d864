package matrix.db;

import java.util.Map;

/**
 * Stand-in for the kernel's ObjectWithSelect: the select values read from one object.
 */
public class ObjectWithSelect {

	private final Map<String, String> selectData;

	ObjectWithSelect(Map<String, String> selectData) {
		this.selectData = selectData;
	}

	/**
	 * Select to value.
	 */
	public Map<String, String> getSelectData() {
		return selectData;
	}

	/**
	 * What the session's stash keeps: this object with its select values.
	 */
	public ObjectWithSelect getSelectHolder() {
		return this;
	}

	public String getPhysicalId(Context context) {
		return selectData.get("physicalid");
	}

	@Override
	public String toString() {
		return selectData.toString();
	}
}
