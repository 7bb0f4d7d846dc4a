package udms.core.udbc.server.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import udms.core.repository.api.PrimitiveValueType;

/**
 * Query result: a cursor id when isEgg is true, otherwise aggregate values with their types.
 */
public class CursorIdOrPrimitiveValueList implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	// whether result is a cursor or not
	public boolean isEgg;
	
	public UUID cursorId;
	public List<Object> aggResults;
	
	//contains the type of primitive value
	public List<PrimitiveValueType> aggTypes;
	
	// name of corresponding cts 
	 public String ctsName;

	/**
	 * Starts empty rather than null.
	 */
	public List<String> featureNames = new ArrayList<String>();
	
	
	public CursorIdOrPrimitiveValueList() {
	
	}
}
