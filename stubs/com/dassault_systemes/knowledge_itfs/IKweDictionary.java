package com.dassault_systemes.knowledge_itfs;

import java.util.HashMap;
import java.util.Map;

import matrix.db.Context;

/**
 * Stand-in for the knowledgeware runtime's IKweDictionary: the types declared for rules.
 */
public final class IKweDictionary {

	private final Map<String, IKweType> types = new HashMap<>();

	/**
	 * Declares a type for rules; the host's part calls it.
	 */
	public IKweType declareType(String name) {
		return types.computeIfAbsent(name, IKweType::new);
	}

	/**
	 * The declared type of that name, or null.
	 */
	public IKweType findType(Context context, String name) {
		return types.get(name);
	}
}
