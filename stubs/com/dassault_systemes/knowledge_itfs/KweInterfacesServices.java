package com.dassault_systemes.knowledge_itfs;

/**
 * Stand-in for the knowledgeware runtime's KweInterfacesServices: hands out its one execution
 * manager, dictionary and value factory.
 */
public final class KweInterfacesServices {

	private static final IKweExecutionManager executionManager = new IKweExecutionManager();
	private static final IKweDictionary dictionary = new IKweDictionary();
	private static final IKweValueFactory valueFactory = new IKweValueFactory();

	public static IKweExecutionManager getExecutionManager() {
		return executionManager;
	}

	public static IKweDictionary getKweDictionary() {
		return dictionary;
	}

	public static IKweValueFactory getKweValueFactory() {
		return valueFactory;
	}
}
