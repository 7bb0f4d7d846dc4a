/*
 * An IndexUnit for indexing tests whose values come from setters: a CDS id from the constructor, a
 * field list, a title, content and a month. Of the IndexUnit methods, only getFields, getCDSId and
 * getAsString return stored data; every other typed getter returns null for any field name.
 */
package udms.core.DIndex;

import Jama.Matrix;

import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

import udms.core.DIndex.dexception.IndexUnitException;
import udms.core.DIndex.index.IndexUnit;
import udms.core.repository.api.Blob;

public class MockUnit implements IndexUnit {

	private List<String> fields;
	private String content;
	private String title;
	private String cdsid;
	/**
	 * The month is kept only for getMonth; getAsString never returns it.
	 */
	private String month;
	public MockUnit(){
	}
	
	public MockUnit(String cdsId){
		cdsid = cdsId;
	}
	
	/**
	 * Stores the caller's list itself, so later changes to that list show up in getFields.
	 */
	public void setFields(List<String> fields){
		this.fields = fields;
	}
	
	public void setTitle(String title){
		this.title = title;
	}
	
	public void setMonth(String month){
		this.month = month;
	}
	
	public String getMonth(){
		return this.month;
	}
	
	public void setContent(String content){
		this.content = content;
	}

	@Override
	public List<String> getFields() {
		return fields;
	}

	@Override
	public String getFieldType(String fieldName) throws IndexUnitException {
		return null;
	}

	@Override
	public Blob getAsBlob(String fieldName) throws IndexUnitException {
		return null;
	}

	@Override
	public Boolean getAsBoolean(String fieldName) throws IndexUnitException {
		return null;
	}

	@Override
	public DateTime getAsDateTime(String fieldName) throws IndexUnitException {
		return null;
	}

	@Override
	public LocalDate getAsDate(String fieldName) throws IndexUnitException {
		return null;
	}

	@Override
	public BigDecimal getAsDecimal(String fieldName) throws IndexUnitException {
		return null;
	}

	@Override
	public Double getAsDouble(String fieldName) throws IndexUnitException {
		return null;
	}

	@Override
	public Integer getAsInteger(String fieldName) throws IndexUnitException {
		return null;
	}

	/**
	 * Maps the name "content" to the content value and "filename" to the title. Any other name is
	 * echoed back, so getAsString("author") returns "author". A null name matches neither and
	 * returns null.
	 */
	@Override
	public String getAsString(String fieldName) throws IndexUnitException {
		if("content".equals(fieldName))
			return content;
		else if ("filename".equals(fieldName))
			return title;
		else
			return fieldName;
	}

	@Override
	public URI getAsUri(String fieldName) throws IndexUnitException {
		return null;
	}

	@Override
	public InputStream getAsInputStream(String fieldName)
			throws IndexUnitException {
		return null;
	}

	@Override
	public String getCDSId() {
		return this.cdsid;
	}
	
	/**
	 * Prints the CDS id, which is null when the no-argument constructor was used.
	 */
	public String toString(){
		return cdsid;
	}

	@Override
	public Matrix getAsVector(String field) throws IndexUnitException {
		return null;
	}

}
