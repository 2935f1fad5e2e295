package la.droid.qr.zapper.constant;

public enum HttpVerb {

    GET("GET"), POST("POST"), PUT("PUT"), DELETE("DELETE");

	private String name = null;

	private HttpVerb(String methodAsStr) {
		name = methodAsStr;
	}

	public String getName() {
		return name;
	}

	/**
     * Get a HttpVerb instance for a given String value.
     * 
     * @param methodAsStr
     *            String value representing a HTTP method.
     * @return the HttpVerb object for the given value; <code>null</code> when <em>methodAsStr</em> is not a valid HTTP method.
     */
    public static HttpVerb findByAbbr(final String methodAsStr) {
        for (final HttpVerb method : HttpVerb.values()) {
            if (method.getName().equals(methodAsStr)) {
                return method;
            }
        }
        return null;
    }
}
