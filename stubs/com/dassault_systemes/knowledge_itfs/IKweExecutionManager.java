package com.dassault_systemes.knowledge_itfs;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import matrix.db.Context;

/**
 * Stand-in for the knowledgeware runtime's IKweExecutionManager: the rules registered by name and
 * their execution. A rule is a Java body run with what execute received.
 */
public final class IKweExecutionManager {

	/**
	 * A rule: returns its code.
	 */
	@FunctionalInterface
	public interface IKweScript {

		int run(Context context, List<IKweInstance> thisObjects, List<IKweInstance> evaluatedObjects,
				Map<String, Object> macros, Predicate<IKweInstance> predicate) throws Exception;
	}

	/**
	 * The end of a rule: its code, and the exception that it threw or null.
	 */
	public record Status(int hr, Exception exc) {
	}

	private final Map<String, IKweScript> scripts = new HashMap<>();

	/**
	 * Registers a rule under its name; the host's part calls it.
	 */
	public void registerScript(String name, IKweScript script) {
		scripts.put(name, script);
	}

	/**
	 * The rule of that name, or null.
	 */
	public IKweScript getScriptFromParameter(String event, String nameOrInput) {
		return scripts.get(nameOrInput);
	}

	/**
	 * Runs the rule; a rule that throws ends with -1 and the exception.
	 */
	public Status execute(Context context, List<IKweInstance> thisObjects, List<IKweInstance> evaluatedObjects,
			IKweScript script, Map<String, Object> macros, Predicate<IKweInstance> predicate) {
		try {
			return new Status(script.run(context, thisObjects, evaluatedObjects, macros, predicate), null);
		} catch (Exception e) {
			return new Status(-1, e);
		}
	}
}
