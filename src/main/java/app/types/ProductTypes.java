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

	/** The product (subscription) types, 1 to 10, in the order their ordinals give. */
	public static int[] values() {
		return new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };
	}

	/** Ordinal of a product type, e.g. 2 gives 1. */
	public static int ordinalOf(int type) {
		return ordinal(type);
	}

	/**
	 * The document product type (2 brochure, 3 publication, stored values as above) of the code a
	 * brochure page passes: 1 brochure, 2 publication; any other code gives none (0).
	 */
	public static int fromCode(int code) {
		return code == 1 || code == 2 ? code + 1 : 0;
	}

	/** The document product type of a code kept in a brochure intent, as fromCode. */
	public static int toRegion(int code) {
		return fromCode(code);
	}

	/** Which launcher opens a stored document: 1 for brochures, 2 for publications. */
	public static int launcherKind(int type) {
		return ordinal(type);
	}
}
