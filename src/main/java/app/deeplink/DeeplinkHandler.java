package app.deeplink;

/**
 * Base for URL handlers that are selected by a fixed URL prefix. Two handlers are equal only if
 * they have the same concrete class and the same prefix.
 */
public abstract class DeeplinkHandler {
	
	protected final String mDeeplinkPreffix;
	
	public DeeplinkHandler(String deeplinkPreffix){
		// A null prefix is rejected here so that canHandleUrl, equals and hashCode can read it
		// without null checks.
		if(deeplinkPreffix == null){
			throw new IllegalArgumentException();
		}
		mDeeplinkPreffix = deeplinkPreffix;
	}

	/**
	 * Returns true if handler can handle this url
	 */
	public final boolean canHandleUrl(String url) {
		// A null url throws NullPointerException.
		return url.startsWith(mDeeplinkPreffix);
	}
	
	/**
	 * Handles the url
	 * 
	 * @param url
	 * @return true if handled or registered as will-be-handled-later else
	 *         return false
	 */
	public abstract boolean handleUrl(String url);
	
	/**
	 * Hook that lets this handler suppress another {@link DeeplinkHandler};
	 * does nothing by default.
	 * 
	 * @param other the handler that might get suppressed
	 */
	protected void suppresses(DeeplinkHandler other){
	}

	public String getDeeplinkPreffix() {
		return mDeeplinkPreffix;
	}

	@Override
	public final boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		DeeplinkHandler that = (DeeplinkHandler) o;

		if (!mDeeplinkPreffix.equals(that.mDeeplinkPreffix))
			return false;

		return true;
	}

	@Override
	public final int hashCode() {
		return mDeeplinkPreffix.hashCode();
	}
}
