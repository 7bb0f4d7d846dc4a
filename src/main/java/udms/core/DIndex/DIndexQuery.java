/*
 * Holds the parameters of a search as two maps keyed by field name: one holds the value and one
 * holds a type tag such as "INTEGER". Each putAs method writes both maps together. Each getAs
 * method returns the value only when the tag matches its own type and returns null otherwise, so
 * no value is ever converted. A later put on the same field replaces both the value and the tag.
 * The optimization object and type are set in the constructor and handed back unchanged.
 */
package udms.core.DIndex;

import Jama.Matrix;

import java.math.BigDecimal;
import java.net.URI;
import java.util.HashMap;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

import udms.core.repository.api.Blob;

/**
 * DIndex Query holds typed field values and optimization info for a search.
 */
public class DIndexQuery {

	/**
	 * Field name to value; null values are allowed and stored as such.
	 */
	private HashMap<String,Object> values=new HashMap<String,Object>();
	
	/**
	 * Field name to type tag, with the same key set as values because every put writes both. The
	 * tag strings are repeated as literals in each put/get pair, so a renamed tag must change in
	 * both places.
	 */
	private HashMap<String,String> types=new HashMap<String,String>();
	
	/**
	 * Opaque to this class; it is never inspected here, only returned by getOptimization.
	 */
	private Object optimizationInfo;
	private String optimizationType;
	
	public DIndexQuery(Object info,String type){
		this.optimizationInfo=info;
		this.optimizationType=type;
	}
	
	/**
	 * Tool method for filter.
	 */
	public void putAsBlob(String field,Blob value){
		// If "f" was earlier put as a String, this replaces it, and getAsString("f") then returns
		// null because the tag is now BLOB.
		this.values.put(field, value);
		this.types.put(field, "BLOB");
	}
	
	public Object getOptimization(){
		return this.optimizationInfo;
	}
	
	public String getOptimizationType(){
		return this.optimizationType;
	}
	
	public void putAsBoolean(String field,Boolean value){
		this.values.put(field, value);
		this.types.put(field, "BOOLEAN");	
	}
	
	public void putAsDateTime(String field,DateTime value){
		this.values.put(field, value);
		this.types.put(field, "DATETIME");
	}
	
	public void putAsDate(String field,LocalDate value){
		this.values.put(field, value);
		this.types.put(field, "DATE");
	}
	
	public void putAsDecimal(String field,BigDecimal value){
		this.values.put(field, value);
		this.types.put(field, "DECIMAL");	
	}
	
	public void putAsDouble(String field,Double value){
		this.values.put(field, value);
		this.types.put(field, "DOUBLE");	
	}
	
	public void putAsInteger(String field,Integer value){
		this.values.put(field, value);
		this.types.put(field, "INTEGER");	
	}
	
	public void putAsString(String field,String value){
		this.values.put(field, value);
		this.types.put(field, "STRING");	
	}
	
	public void putAsUri(String field,URI value){
		this.values.put(field, value);
		this.types.put(field, "URI");	
	}
	
	/**
	 * A Jama Matrix is stored as given; its shape is not checked.
	 */
	public void putAsVector(String field,Matrix value){
		this.values.put(field, value);
		this.types.put(field, "VECTOR");	
	}
	
	/**
	 * Tool method for get corresponding field; returns null if the stored type differs.
	 */
	public Blob getAsBolb(String field){
		values.get(field);
		// Returns null for a stored null, for a field stored under another type and for a field
		// never put. The cast cannot
		// fail because each tag is set only alongside a value of its matching class.
		if("BLOB".equals(types.get(field))){
			return (Blob)values.get(field);
		}
		return null;
	}
	
	public Boolean getAsBoolean(String field){
		values.get(field);
		// Example: after putAsInteger("age", 5), getAsInteger("age") gives 5 while
		// getAsDouble("age") gives null, because the tag is INTEGER.
		if("BOOLEAN".equals(types.get(field))){
			return (Boolean)values.get(field);
		}
		return null;
	}
	
	
	public DateTime getAsDateTime(String field){
		values.get(field);
		if("DATETIME".equals(types.get(field))){
			return (DateTime)values.get(field);
		}
		return null;
	}
	
	public LocalDate getAsDate(String field){
		values.get(field);
		if("DATE".equals(types.get(field))){
			return (LocalDate)values.get(field);
		}
		return null;
	}
	
	
	public BigDecimal getAsDecimal(String field){
		values.get(field);
		// BigDecimal and Double values are tagged separately, so a field put with putAsDouble is
		// not visible through getAsDecimal.
		if("DECIMAL".equals(types.get(field))){
			return (BigDecimal)values.get(field);
		}
		return null;
	}
	
	public Double getAsDouble(String field){
		values.get(field);
		if("DOUBLE".equals(types.get(field))){
			return (Double)values.get(field);
		}
		return null;
	}
	
	public Integer getAsInteger(String field){
		values.get(field);
		if("INTEGER".equals(types.get(field))){
			return (Integer)values.get(field);
		}
		return null;
	}
	
	public String getAsString(String field){
		values.get(field);
		if("STRING".equals(types.get(field))){
			return (String)values.get(field);
		}
		return null;
	}
	
	public URI getAsUri(String field){
		values.get(field);
		if("URI".equals(types.get(field))){
			return (URI)values.get(field);
		}
		return null;
	}
	
	public Matrix getAsVector(String field){
		values.get(field);
		if("VECTOR".equals(types.get(field))){
			return (Matrix)values.get(field);
		}
		return null;
	}
	
	
}
