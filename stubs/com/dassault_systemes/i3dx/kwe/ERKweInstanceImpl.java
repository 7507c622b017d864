package com.dassault_systemes.i3dx.kwe;

import com.dassault_systemes.knowledge_itfs.IKweInstance;
import com.dassault_systemes.knowledge_itfs.IKweType;
import com.dassault_systemes.knowledge_itfs.KweInterfacesServices;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.util.MatrixException;

/**
 * Stand-in for the knowledgeware runtime's ERKweInstanceImpl: an IKweInstance over a business
 * object or relationship of the kernel, by its id and kind ("businessobject" or "relationship").
 * The object need not exist.
 */
public class ERKweInstanceImpl implements IKweInstance {

	private final Context context;
	private final String id;
	private final String kind;
	private final boolean readOnly;
	private final String typeName;

	public ERKweInstanceImpl(Context context, String id, String kind) {
		this(context, id, kind, false);
	}

	public ERKweInstanceImpl(Context context, String id, String kind, boolean readOnly) {
		this(context, id, kind, readOnly, null);
	}

	public ERKweInstanceImpl(Context context, String id, String kind, boolean readOnly, String typeName) {
		this.context = context;
		this.id = id;
		this.kind = kind;
		this.readOnly = readOnly;
		this.typeName = typeName;
	}

	public boolean isRel() {
		return "relationship".equals(kind);
	}

	/**
	 * The BusinessObject or Relationship.
	 */
	public Object getObject() {
		return isRel() ? new Relationship(id) : new BusinessObject(id);
	}

	/**
	 * The type named at construction, else the object's "type"; null when it is not declared.
	 */
	@Override
	public IKweType getType() {
		String name = typeName;
		if (name == null || name.isEmpty()) {
			try {
				name = isRel() ? new Relationship(id).select(context, "type")
						: new BusinessObject(id).select(context, "type");
			} catch (MatrixException e) {
				return null;
			}
		}
		return KweInterfacesServices.getKweDictionary().findType(context, name);
	}

	@Override
	public String toString() {
		return kind + " " + id + (readOnly ? " (read-only)" : "");
	}
}
