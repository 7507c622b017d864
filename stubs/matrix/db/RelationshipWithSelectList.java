package matrix.db;

import java.util.Vector;

/**
 * Stand-in for the kernel's RelationshipWithSelectList.
 */
public class RelationshipWithSelectList extends Vector<RelationshipWithSelect> {
}
