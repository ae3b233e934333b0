package app.types;

/**
 * The product (document) types, and the helpers for the enums the code keeps as int values: a
 * stored value v stands for the constant of ordinal v - 1, and 0 for none.
 */
public final class ProductTypes {
	public static final ProductTypes PDF = new ProductTypes(1, 1);
	public static final ProductTypes HTML = new ProductTypes(2, 1);

	public final int typeCode;
	public final int purchaseKind;

	private ProductTypes(int typeCode, int purchaseKind) {
		this.typeCode = typeCode;
		this.purchaseKind = purchaseKind;
	}

	/** Ordinal of a stored enum value, e.g. 1 gives 0; none (0) gives -1. */
	public static int ordinal(int value) {
		return value - 1;
	}

	/** Hash of a stored enum value; the value stands for its constant, e.g. 3 gives 3. */
	public static int hashOf(int value) {
		return value;
	}
}
