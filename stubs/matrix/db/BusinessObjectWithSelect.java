package matrix.db;

import java.util.Map;

/**
 * Stand-in for the kernel's BusinessObjectWithSelect: the select values read from a business
 * object.
 */
public class BusinessObjectWithSelect extends ObjectWithSelect {

	BusinessObjectWithSelect(Map<String, String> selectData) {
		super(selectData);
	}

	public String getObjectId(Context context) {
		return getSelectData().get("id");
	}
}
