package com.dassault_systemes.i3dx.kwe;

import java.util.List;
import java.util.function.Predicate;

import com.dassault_systemes.knowledge_itfs.IKweInstance;

/**
 * Stand-in for the knowledgeware runtime's PredicateBoFromInTransaction: true for the instances
 * of the transaction that it was given.
 */
public class PredicateBoFromInTransaction implements Predicate<IKweInstance> {

	private final List<IKweInstance> instances;

	public PredicateBoFromInTransaction(List<IKweInstance> instances) {
		this.instances = instances;
	}

	@Override
	public boolean test(IKweInstance instance) {
		return instances.contains(instance);
	}
}
