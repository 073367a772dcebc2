package comhosts;

import com.jacob.com.ComFailException;
import com.jacob.com.ComHost;

/**
 * Part of the stand-ins for Word, Excel and ACT! (see WordHost, ExcelHost, ActHost): the base of
 * their COM objects, with COM's refusals and the reading of arguments.
 */
abstract class OfficeHost implements ComHost {

	/**
	 * All properties are read-only here, unlike in Word and Excel.
	 */
	public void put(String name, Object value) {
		throw new ComFailException("Can't set property " + name);
	}

	static ComFailException unknown(String name) {
		return new ComFailException("Can't map name to dispid: " + name);
	}

	static Object arg(Object[] args, int i) {
		if (args.length <= i || args[i] == null) throw new ComFailException("Argument not optional");
		return args[i];
	}

	static int intArg(Object[] args, int i) {
		Object a = arg(args, i);
		try {
			return a instanceof Number ? ((Number) a).intValue() : Integer.parseInt(a.toString().trim());
		} catch (NumberFormatException e) {
			throw new ComFailException("Type mismatch: '" + a + "'");
		}
	}
}
