// Stand-in for the PLM platform: not part of the product.
package com.lanvebex.knowledge_itfs;

public class KweInterfacesServices {
	public static IKweDictionary getKweDictionary() { throw new UnsupportedOperationException(); }
}
