package matrix.db;

import matrix.util.MatrixException;

/**
 * Stand-in for the kernel's MQLCommand. It answers the two commands that the programs send from
 * the session: "get env NAME" ("" when unset) and "print transaction report"; any other command
 * throws.
 */
public class MQLCommand {

	/**
	 * $1, $2... in the command are replaced by the args.
	 */
	public static String exec(Context context, String command, String... args) throws MatrixException {
		String mql = command;
		for (int i = args.length; i > 0; i--) {
			mql = mql.replace("$" + i, args[i - 1]);
		}
		if (mql.startsWith("get env ")) {
			return context.getEnv().getOrDefault(mql.substring("get env ".length()).trim(), "");
		}
		if (mql.equals("print transaction report")) {
			return String.join("\n", context.getTransactionReport());
		}
		throw new MatrixException("not supported by the stand-in kernel : " + mql);
	}
}
