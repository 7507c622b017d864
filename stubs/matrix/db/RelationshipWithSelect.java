package matrix.db;

import java.util.Map;

/**
 * Stand-in for the kernel's RelationshipWithSelect: the select values read from a relationship.
 */
public class RelationshipWithSelect extends ObjectWithSelect {

	RelationshipWithSelect(Map<String, String> selectData) {
		super(selectData);
	}

	/**
	 * Its "name" select value.
	 */
	public String getName() {
		return getSelectData().get("name");
	}
}
