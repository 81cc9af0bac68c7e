package app.ifree.purchase;

/**
 * Receives the purchase process's results: code is one of IPurchasing's MC_* values.
 */
public interface IPurchaseListener {
	public void callback(int code, Object data);
}
