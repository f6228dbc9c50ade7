package com.britelin.xsltc.rt;

import com.britelin.jaxp.ExpandedName;
import com.britelin.xsltc.WhitespaceStripChecker;

public class WSC extends WhitespaceStripChecker {

	boolean stripAll;
	boolean preserveAll;

	public WSC(boolean stripAll,boolean preserveAll)
	{
		this.stripAll = stripAll;
		this.preserveAll = preserveAll;
	}

	public boolean shouldStripWS(ExpandedName name)
	{
		// preserveAll overrides every per-element rule, then stripAll. Otherwise the superclass decides.
		if(preserveAll) return false;
		if(stripAll) return true;
		return super.shouldStripWS(name);
	}
}
