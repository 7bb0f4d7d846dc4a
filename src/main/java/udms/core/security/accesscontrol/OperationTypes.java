/*
 * Defines string prefixes for three kinds of access-control targets and, for each kind, an enum of
 * operations keyed by a numeric string id. Each enum turns its id into a name with getOp() and
 * turns an id back into a constant with the static getOp(String); the static lookup returns null
 * for any id outside the listed set. CtsOp and ViewOp share the same ids and names, while
 * NamespaceOp reuses -1 to 2 but gives 3 and 4 other meanings.
 */
package udms.core.security.accesscontrol;

public class OperationTypes {
	/**
	 * Each prefix ends in a colon, so appending an id yields keys such as "cts:t1".
	 */
	public static final String NAMESPACE ="namespace:";
	public static final String CTS ="cts:";
	public static final String VIEW ="view:";
	public static enum CtsOp {
		ALL("-1"),
		OWNED("0"),
		INSERT("1"),
		SHOW("2"),
		SELECT("3"),
		UPDATE("4"),
		DELETE("5");
		
		private final String id;

		private CtsOp(String id) {
			this.id = id;
		}
		
		public String getId() {
			return id;
		}
		
		/**
		 * Each constant's id is fixed by its constructor, so the result always equals name() and
		 * the null branch is never reached.
		 */
		public String getOp() {
			if (id.equals("-1")) {
				return "ALL";
			} else if (id.equals("0")) {
				return "OWNED";
			} else if (id.equals("1")) {
				return "INSERT";
			} else if (id.equals("2")) {
				return "SHOW";
			} else if (id.equals("3")) {
				return "SELECT";
			} else if (id.equals("4")) {
				return "UPDATE";
			} else if (id.equals("5")) {
				return "DELETE";
			} else {
				return null;
			}
		}

		/**
		 * Compares with s.equals, so a null argument throws NullPointerException; "3" gives
		 * SELECT, and an unlisted id such as "6" gives null.
		 */
		public static CtsOp getOp(String s) {
			if (s.equals("-1")) {
				return CtsOp.ALL;
			} else if (s.equals("0")) {
				return CtsOp.OWNED;
			} else if (s.equals("1")) {
				return CtsOp.INSERT;
			} else if (s.equals("2")) {
				return CtsOp.SHOW;
			} else if (s.equals("3")) {
				return CtsOp.SELECT;
			} else if (s.equals("4")) {
				return CtsOp.UPDATE;
			} else if (s.equals("5")) {
				return CtsOp.DELETE;
			} else {
				return null;
			}
		}
	}
	
	public static enum ViewOp {
		ALL("-1"),
		OWNED("0"),
		INSERT("1"),
		SHOW("2"),
		SELECT("3"),
		UPDATE("4"),
		DELETE("5");
		
		private final String id;

		private ViewOp(String id) {
			this.id = id;
		}
		
		public String getId() {
			return id;
		}
		
		public String getOp() {
			if (id.equals("-1")) {
				return "ALL";
			} else if (id.equals("0")) {
				return "OWNED";
			} else if (id.equals("1")) {
				return "INSERT";
			} else if (id.equals("2")) {
				return "SHOW";
			} else if (id.equals("3")) {
				return "SELECT";
			} else if (id.equals("4")) {
				return "UPDATE";
			} else if (id.equals("5")) {
				return "DELETE";
			} else {
				return null;
			}
		}
		
		/**
		 * Same lookup as CtsOp: "5" gives DELETE, an unlisted id gives null, and null throws.
		 */
		public static ViewOp getOp(String s) {
			if (s.equals("-1")) {
				return ViewOp.ALL;
			} else if (s.equals("0")) {
				return ViewOp.OWNED;
			} else if (s.equals("1")) {
				return ViewOp.INSERT;
			} else if (s.equals("2")) {
				return ViewOp.SHOW;
			} else if (s.equals("3")) {
				return ViewOp.SELECT;
			} else if (s.equals("4")) {
				return ViewOp.UPDATE;
			} else if (s.equals("5")) {
				return ViewOp.DELETE;
			} else {
				return null;
			}
		}
	}
	public enum NamespaceOp {
		ALL("-1"),
		OWNED("0"),
		CREATE("1"),
		SHOW("2"),
		/**
		 * Here "3" means DELETE and "4" means DELETENAMESPACE, so an id alone does not identify an
		 * operation without knowing its enum.
		 */
		DELETE("3"),
		DELETENAMESPACE("4");
		
		private final String id;

		private NamespaceOp(String id) {
			this.id = id;
		}
		
		public String getId() {
			return id;
		}
		
		public String getOp() {
			if (id.equals("-1")) {
				return "ALL";
			} else if (id.equals("0")) {
				return "OWNED";
			} else if (id.equals("1")) {
				return "CREATE";
			} else if (id.equals("2")) {
				return "SHOW";
			} else if (id.equals("3")) {
				return "DELETE";
			} else if (id.equals("4")) {
				return "DELETENAMESPACE";
			} else {
				return null;
			}
		}
		
		/**
		 * "4" gives DELETENAMESPACE and an unlisted id gives null; a null argument throws
		 * NullPointerException.
		 */
		public static NamespaceOp getOp(String s) {
			if (s.equals("-1")) {
				return NamespaceOp.ALL;
			} else if (s.equals("0")) {
				return NamespaceOp.OWNED;
			} else if (s.equals("1")) {
				return NamespaceOp.CREATE;
			} else if (s.equals("2")) {
				return NamespaceOp.SHOW;
			} else if (s.equals("3")) {
				return NamespaceOp.DELETE;
			} else if (s.equals("4")) {
				return NamespaceOp.DELETENAMESPACE;
			} else {
				return null;
			}
		}
	}

}
