package com.dassault_systemes.knowledge_itfs;

/**
 * Stand-in for the knowledgeware runtime's IKweType: a type declared for rules, shown by its name.
 */
public final class IKweType {

	private final String name;

	IKweType(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
