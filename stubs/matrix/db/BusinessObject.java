package matrix.db;

import java.util.Arrays;
import java.util.List;

import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Stand-in for the kernel's BusinessObject: a business object of the session, found by its id or
 * its physical id.
 */
public class BusinessObject {

	private final String id;

	public BusinessObject(String id) {
		this.id = id;
	}

	public static boolean exists(Context context, String id) {
		return context.find(false, id) != null;
	}

	public boolean exists(Context context) {
		return exists(context, id);
	}

	public String select(Context context, String select) throws MatrixException {
		return context.select(false, id, select);
	}

	public String getVault(Context context) throws MatrixException {
		return select(context, "vault");
	}

	public static BusinessObjectWithSelectList getSelectBusinessObjectData(Context context, String[] ids,
			StringList selects) throws MatrixException {
		return getSelectBusinessObjectData(context, Arrays.asList(ids), selects, false);
	}

	/**
	 * The flag is not used by the stand-in.
	 */
	public static BusinessObjectWithSelectList getSelectBusinessObjectData(Context context, List<String> ids,
			List<String> selects, boolean flag) throws MatrixException {
		BusinessObjectWithSelectList list = new BusinessObjectWithSelectList();
		for (String id : ids) {
			list.add(new BusinessObjectWithSelect(context.selectData(false, id, selects)));
		}
		return list;
	}
}
