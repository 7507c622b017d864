package com.dassault_systemes.knowledge_itfs;

import matrix.db.Context;

/**
 * Stand-in for the knowledgeware runtime's value factory.
 */
public final class IKweValueFactory {

	/**
	 * A new instance of the type, stored nowhere; the initial value is not used by the stand-in.
	 */
	public IKweInstance createInstanceFromType(Context context, IKweType type, Object initialValue) {
		return new IKweInstance() {

			@Override
			public IKweType getType() {
				return type;
			}

			@Override
			public String toString() {
				return "new " + type;
			}
		};
	}
}
