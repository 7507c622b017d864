package matrix.db;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import matrix.util.MatrixException;

/**
 * Stand-in for the kernel's Context, the session. It holds what the kernel would: the env
 * variables, the business objects and relationships with their select values, the lines of the
 * current transaction report, the stash and the messages reported to the user. The host's part
 * fills it.
 */
public class Context {

	private final Session session = new Session();
	private final Map<String, String> env = new HashMap<>();
	private final Map<String, Map<String, String>> businessObjects = new HashMap<>();
	private final Map<String, Map<String, String>> relationships = new HashMap<>();
	private final List<String> transactionReport = new ArrayList<>();
	private final List<String> messages = new ArrayList<>();
	private final Map<String, List<ObjectWithSelect>> stashedObjects = new HashMap<>();

	/**
	 * The kernel session behind the context.
	 */
	public static final class Session {

		private final String sessionId = UUID.randomUUID().toString();

		public String getSessionId() {
			return sessionId;
		}
	}

	public Session getSession() {
		return session;
	}

	/**
	 * The env variables, by name.
	 */
	public Map<String, String> getEnv() {
		return env;
	}

	/**
	 * The lines of the current transaction report, "kind|id|type|event|...".
	 */
	public List<String> getTransactionReport() {
		return transactionReport;
	}

	/**
	 * The messages reported to the user, each followed by its details.
	 */
	public List<String> getMessages() {
		return messages;
	}

	/**
	 * Adds a business object with its select values ("type", "name", "vault", "physicalid",
	 * "attribute[X].value"...); its "id" is added to them.
	 */
	public void addBusinessObject(String id, Map<String, String> selects) {
		businessObjects.put(id, withId(id, selects));
	}

	/**
	 * Adds a relationship with its select values; "from" and "to" hold the ids of its ends.
	 */
	public void addRelationship(String id, Map<String, String> selects) {
		relationships.put(id, withId(id, selects));
	}

	private static Map<String, String> withId(String id, Map<String, String> selects) {
		Map<String, String> data = new HashMap<>(selects);
		data.put("id", id);
		return data;
	}

	/**
	 * Appends the holder to the list stashed under the id.
	 */
	public void stash(String id, ObjectWithSelect holder) {
		stashedObjects.computeIfAbsent(id, k -> new ArrayList<>()).add(holder);
	}

	public Map<String, List<ObjectWithSelect>> getStashedObjectList() {
		return stashedObjects;
	}

	/**
	 * The select values of the object with this id or physical id, or null when there is none.
	 */
	Map<String, String> find(boolean relationship, String idOrPhysicalId) {
		Map<String, Map<String, String>> objects = relationship ? relationships : businessObjects;
		Map<String, String> data = objects.get(idOrPhysicalId);
		if (data == null && idOrPhysicalId != null) {
			data = objects.values().stream().filter(o -> idOrPhysicalId.equals(o.get("physicalid"))).findFirst()
					.orElse(null);
		}
		return data;
	}

	private Map<String, String> get(boolean relationship, String id) throws MatrixException {
		Map<String, String> data = find(relationship, id);
		if (data == null) {
			throw new MatrixException("no such " + (relationship ? "relationship" : "business object") + " : " + id);
		}
		return data;
	}

	/**
	 * The value of one select on an object: "to.X" and "from.X" give X of the object at that end,
	 * a select the object lacks gives "". A missing object throws.
	 */
	String select(boolean relationship, String id, String select) throws MatrixException {
		Map<String, String> data = get(relationship, id);
		int dot = select.indexOf('.');
		if (select.startsWith("to.") || select.startsWith("from.")) {
			return select(false, data.get(select.substring(0, dot)), select.substring(dot + 1));
		}
		return data.getOrDefault(select, "");
	}

	/**
	 * The values of the selects on an object; "attribute[].value" gives each "attribute[X].value".
	 */
	Map<String, String> selectData(boolean relationship, String id, List<String> selects) throws MatrixException {
		Map<String, String> data = get(relationship, id);
		Map<String, String> result = new HashMap<>();
		for (String select : selects) {
			if (select.equals("attribute[].value")) {
				data.forEach((k, v) -> {
					if (k.startsWith("attribute[")) {
						result.put(k, v);
					}
				});
			} else {
				result.put(select, select(relationship, id, select));
			}
		}
		return result;
	}
}
