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
	 * Its object id: in the kernel a relationship has no name of its own and is known by its id.
	 */
	public String getName() {
		return getSelectData().get("id");
	}
}
