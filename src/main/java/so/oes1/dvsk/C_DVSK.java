package so.oes1.dvsk;

public class C_DVSK {
	/**
	 * Defaults to XML_DTD until one of the setters runs.
	 */
	private int schemaType = XML_DTD;
	public static final int XML_DTD = 0;
	public static final int XML_XSD = 1;

	/**
	 * @return Returns the schemaType.
	 */
	public int getSchemaType() {
		return schemaType;
	}

	/**
	 * @param schemaType The schemaType to set.
	 */
	public void setSchemaType(int schemaType) {
		this.schemaType = schemaType;
	}

	/**
	 * @param schemaName Name of the schema file the schemaType is derived from.
	 */
	public void setSchemaType(String schemaName) {
		this.schemaType = getSchemaType(schemaName);
	}

	/**
	 * Chooses by case-sensitive extension: ".dtd" gives XML_DTD, ".xsd" gives XML_XSD, and
	 * anything else gives -1. schemaName must not be null.
	 */
	public static int getSchemaType(String schemaName) {
		if (schemaName.endsWith(".dtd")) {
			return XML_DTD;
		}
		if (schemaName.endsWith(".xsd")) {
			return XML_XSD;
		}
		return -1;
	}

}
