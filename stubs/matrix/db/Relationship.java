package matrix.db;

import java.util.Arrays;
import java.util.List;

import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Stand-in for the kernel's Relationship: a relationship of the session, found by its id or its
 * physical id; its "from" and "to" select values hold the ids of its ends.
 */
public class Relationship {

	private final String id;
	private BusinessObject from;

	public Relationship(String id) {
		this.id = id;
	}

	public static boolean exists(Context context, String id) {
		return context.find(true, id) != null;
	}

	public boolean exists(Context context) {
		return exists(context, id);
	}

	public String select(Context context, String select) throws MatrixException {
		return context.select(true, id, select);
	}

	/**
	 * Reads the ends of the relationship.
	 */
	public void open(Context context) throws MatrixException {
		from = new BusinessObject(select(context, "from"));
	}

	/**
	 * Lets go of the ends read by open.
	 */
	public void close(Context context) {
		from = null;
	}

	public BusinessObject getFrom() {
		return from;
	}

	public static RelationshipWithSelectList getSelectRelationshipData(Context context, String[] ids,
			StringList selects) throws MatrixException {
		return getSelectRelationshipData(context, Arrays.asList(ids), selects);
	}

	public static RelationshipWithSelectList getSelectRelationshipData(Context context, List<String> ids,
			List<String> selects) throws MatrixException {
		RelationshipWithSelectList list = new RelationshipWithSelectList();
		for (String id : ids) {
			list.add(new RelationshipWithSelect(context.selectData(true, id, selects)));
		}
		return list;
	}
}
