/*
 * Orders EnterpriseObjects by name, ignoring case, so "alpha" sorts before "Beta".
 */
package com.qualevan.vimobileplus.data;

import java.util.Comparator;

public class SortEnterpriseObject implements Comparator<EnterpriseObject>{

	@Override
	public int compare(EnterpriseObject o1, EnterpriseObject o2) {
		return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
	}
	
}
