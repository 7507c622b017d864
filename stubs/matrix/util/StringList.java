package matrix.util;

import java.util.ArrayList;

/**
 * Stand-in for the kernel's StringList: a list of String.
 */
public class StringList extends ArrayList<String> {
}
