package com.dassault_systemes.i3dx.kwe;

import matrix.db.Context;
import matrix.db.ObjectWithSelect;

/**
 * Stand-in for the knowledgeware runtime's ERKweInstanceImplReadOnly: a read-only instance over the
 * data stashed for an object, its id and type taken from the stashed "id" and "type".
 */
public class ERKweInstanceImplReadOnly extends ERKweInstanceImpl {

	private final ObjectWithSelect stashedObject;

	public ERKweInstanceImplReadOnly(Context context, ObjectWithSelect stashedObject, String kind) {
		super(context, stashedObject.getSelectData().get("id"), kind, true, stashedObject.getSelectData().get("type"));
		this.stashedObject = stashedObject;
	}

	@Override
	public String toString() {
		return super.toString() + " " + stashedObject;
	}
}
