package matrix.db;

import java.util.Vector;

/**
 * Stand-in for the kernel's BusinessObjectWithSelectList.
 */
public class BusinessObjectWithSelectList extends Vector<BusinessObjectWithSelect> {
}
