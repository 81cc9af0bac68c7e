package app.ifree.purchase;

/**
 * Thrown by Purchase when its listener has to be an Activity and is not.
 */
public class IllegalPurchaseListener extends Exception {
	/**
	 * Fixed because Exception is Serializable.
	 */
	private static final long serialVersionUID = 1L;
}
