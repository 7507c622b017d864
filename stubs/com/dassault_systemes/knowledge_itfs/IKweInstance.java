package com.dassault_systemes.knowledge_itfs;

/**
 * Stand-in for the knowledgeware runtime's IKweInstance: a value that a rule works on.
 */
public interface IKweInstance {

	IKweType getType();
}
