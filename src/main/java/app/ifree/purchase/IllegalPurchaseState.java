package app.ifree.purchase;

/**
 * Thrown by Purchase when a call comes before the purchase process has reached the state it needs.
 */
public class IllegalPurchaseState extends Exception {
	/**
	 * Fixed because Exception is Serializable.
	 */
	private static final long serialVersionUID = 1L;
}
