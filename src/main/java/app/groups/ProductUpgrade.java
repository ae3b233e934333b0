package app.groups;

import app.types.ProductTypes;

import com.obnomex.paylib.SkuItem;

/**
 * A store product bought on top of an issue, e.g. its edition of another type. Its purchase is
 * recorded with purchase type 2 and the upgrade's state code.
 */
public class ProductUpgrade {
	protected int id;
	protected String productId;
	protected SkuItem skuDetails;
	protected Issue issue;
	protected ProductTypes productType;
	protected int stateCode;

	public int getId() {
		return id;
	}

	public Issue getIssue() {
		return issue;
	}

	public ProductTypes getProductType() {
		return productType;
	}
}
