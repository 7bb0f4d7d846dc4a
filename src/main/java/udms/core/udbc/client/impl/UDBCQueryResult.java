/*
 * Serializable holder pairing a list of CDS ids with a CTS name; both are set in the constructor
 * and only read through the getters.
 */
package udms.core.udbc.client.impl;

import java.io.Serializable;
import java.util.List;

import udms.core.repository.api.CDSId;

/**
 * the return of query
 * 
 * */
public class UDBCQueryResult implements Serializable {
	
	private static final long serialVersionUID = 1L;
	/**
	 * cds id list
	 * */
	private List<CDSId> result;
	/**
	 * ctss's name
	 * */
	private String ctsName;
	
	public UDBCQueryResult(List<CDSId> result,String ctsName){
		this.result = result;
		this.ctsName = ctsName;
	}
	
	public List<CDSId> getResult() {
		return result;
	}
	
	public String getCtsName() {
		return ctsName;
	}
}
