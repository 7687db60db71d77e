/*
 * Sorts gun entries in ascending order of their integer "type" value; populateGuns uses it to
 * order the list.
 */
package com.fenvitec.armedcam_gpac;

import java.util.Comparator;

/**
* # Class TypeComparator
* Comparator for sorting GunEntries by type
*/
class TypeComparator implements Comparator<GunEntry> {
	final GunsRegistrator registrator;

	TypeComparator(GunsRegistrator registrator){
		this.registrator = registrator;
	}
	/**
	 * Equal types give 0, so a stable sort keeps entries of one type in their insertion order.
	 */
	public int compareByType(GunEntry o1, GunEntry o2){
		if(o1.values.getAsInteger("type").intValue() == o2.values.getAsInteger("type").intValue()){
			return 0;
		}else if(o1.values.getAsInteger("type").intValue() < o2.values.getAsInteger("type").intValue()){
			return -1;
		}else{
			return 1;
		}
	}

	public int compare(GunEntry o1, GunEntry o2) {
		return compareByType(o1, o2);
	}
}
