/*
 * Forms a chain of prefix bindings: lookup checks this binding, then recurses to prev, so a newer
 * binding shadows older ones. A null prefix matches only a null-prefix binding; unbound prefixes
 * yield null.
 */
package com.britelin.xsltc.rt;

import com.britelin.jaxp.PrefixResolver;

public class PrefixMapping implements PrefixResolver {

	public final PrefixMapping prev;
	public final String  prefix;
	public final String  uri;

	public PrefixMapping(PrefixMapping prev,String prefix,String uri)
	{
		this.prev = prev;
		this.prefix = prefix;
		this.uri = uri;
	}

	public String getNamespaceForPrefix(String prefix)
	{
		if(prefix == null)
		{
			if(this.prefix == null)
				return uri;
		}
		else
		{
			if(prefix.equals(this.prefix))
				return uri;
		}

        if(prev == null)
		     return null;
		else
    	     return prev.getNamespaceForPrefix(prefix);
	}

}
