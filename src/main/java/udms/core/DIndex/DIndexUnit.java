/*
 * Presents one CDS record through the IndexUnit interface. The field list is the one given at
 * construction, field types come from the record's CTS schema, and values come from
 * cds.getFeature. Every typed getter fetches the feature, checks its exact class with instanceof,
 * and returns it or throws IndexUnitException. Lookup failures are wrapped in IndexUnitException
 * with the cause kept. Unlike DIndexQuery, a type mismatch here throws instead of returning null.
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
import udms.core.repository.api.CDS;
import udms.core.repository.api.CTS;
import udms.core.repository.exception.FeatureNameNotFoundException;
import udms.core.store.exception.BlobException;

/**
 * IndexUnit backed by a CDS; typed getters read the CDS features.
 */
public class DIndexUnit implements IndexUnit{
	
	/**
	 * Set only by the three-argument constructor; the no-argument constructor leaves it null, and
	 * every method below reads it.
	 */
	private CDS cds;
	
	private String namepre;
	
	/**
	 * Stored and returned as the same list object, so later changes the caller makes to it show
	 * through getFields.
	 */
	private List<String> _inputFeatures; 
	
	public DIndexUnit(){
		
	}
	
	public DIndexUnit(CDS ins,String pre,List<String> inputFeatures){
		this.cds=ins;
		this.namepre=pre;	
		this._inputFeatures=inputFeatures;
	}

	@Override
	public List<String> getFields(){
		return this._inputFeatures;
	}
	
	@Override
	public String getFieldType(String fieldName) throws IndexUnitException {
		// Resolves the type by walking CTS, then feature type, value type, primitive value type,
		// and takes its name. An unknown field name becomes an IndexUnitException that carries the
		// original exception.
		CTS cts = this.cds.getCTS();
		try {
			return cts.getFeatureTypeByName(fieldName).getValueType().getPrimitiveValueType().getName();
		} catch (FeatureNameNotFoundException e) {
			throw new IndexUnitException("no this field type", e);
		}
	}


	@Override
	public Blob getAsBlob(String field) throws IndexUnitException {
		try {
			Object obj=this.cds.getFeature(field);
			// instanceof is false for null, so a feature whose value is null ends in the "is not
			// Blob" exception rather than a null return.
			if(obj instanceof Blob){
				return (Blob)obj;
			}
			// The message joins the field name directly to "is not", for example "the value of
			// photois not Blob".
			throw new IndexUnitException("the value of "+field+"is not Blob");
		} catch (FeatureNameNotFoundException e) {
			throw new IndexUnitException("no this field type", e);
		} catch (IllegalArgumentException e){
			throw new IndexUnitException("error in get value from cds", e);
		}
	}


	@Override
	public Boolean getAsBoolean(String field) throws IndexUnitException {
		try {
			Object obj=this.cds.getFeature(field);
			// The class must match exactly: a feature holding the String "true" throws here rather
			// than being parsed.
			if(obj instanceof Boolean){
				return (Boolean)obj;
			}
			throw new IndexUnitException("the value of "+field+"is not Boolean");
		} catch (FeatureNameNotFoundException e) {
			throw new IndexUnitException("no this field type", e);
		} catch (IllegalArgumentException e){
			throw new IndexUnitException("error in get value from cds", e);
		}
	}


	@Override
	public DateTime getAsDateTime(String field) throws IndexUnitException {
		try {
			Object obj=this.cds.getFeature(field);
			// DateTime and LocalDate are distinct classes, so a DateTime feature passed to
			// getAsDate throws, and a LocalDate passed here throws too.
			if(obj instanceof DateTime){
				return (DateTime)obj;
			}
			throw new IndexUnitException("the value of "+field+"is not DateTime");
		} catch (FeatureNameNotFoundException e) {
			throw new IndexUnitException("no this field type", e);
		} catch (IllegalArgumentException e){
			throw new IndexUnitException("error in get value from cds", e);
		}
	}


	@Override
	public LocalDate getAsDate(String field) throws IndexUnitException {
		try {
			Object obj=this.cds.getFeature(field);
			if(obj instanceof LocalDate){
				return (LocalDate)obj;
			}
			throw new IndexUnitException("the value of "+field+"is not LocalDate");
		} catch (FeatureNameNotFoundException e) {
			throw new IndexUnitException("no this field type", e);
		} catch (IllegalArgumentException e){
			throw new IndexUnitException("error in get value from cds", e);
		}
	}


	@Override
	public BigDecimal getAsDecimal(String field) throws IndexUnitException {
		try {
			Object obj=this.cds.getFeature(field);
			// There is no numeric widening: a feature holding the Double 2.5 fails this check.
			if(obj instanceof BigDecimal){
				return (BigDecimal)obj;
			}
			throw new IndexUnitException("the value of "+field+"is not BigDecimal");
		} catch (FeatureNameNotFoundException e) {
			throw new IndexUnitException("no this field type", e);
		} catch (IllegalArgumentException e){
			throw new IndexUnitException("error in get value from cds", e);
		}
	}


	@Override
	public Double getAsDouble(String field) throws IndexUnitException {
		try {
			Object obj=this.cds.getFeature(field);
			// An Integer feature such as 3 fails here, since Integer is not a Double.
			if(obj instanceof Double){
				return (Double)obj;
			}
			throw new IndexUnitException("the value of "+field+"is not Double");
		} catch (FeatureNameNotFoundException e) {
			throw new IndexUnitException("no this field type", e);
		} catch (IllegalArgumentException e){
			throw new IndexUnitException("error in get value from cds", e);
		}
	}


	@Override
	public Integer getAsInteger(String field) throws IndexUnitException {
		try {
			Object obj=this.cds.getFeature(field);
			// A Long or Short feature fails this check even when its value fits in an int.
			if(obj instanceof Integer){
				return (Integer)obj;
			}
			throw new IndexUnitException("the value of "+field+"is not Integer");
		} catch (FeatureNameNotFoundException e) {
			throw new IndexUnitException("no this field type", e);
		} catch (IllegalArgumentException e){
			throw new IndexUnitException("error in get value from cds", e);
		}
	}


	@Override
	public String getAsString(String field) throws IndexUnitException {
		try {
			Object obj=this.cds.getFeature(field);
			if(obj instanceof String){
				return (String)obj;
			}
			throw new IndexUnitException("the value of "+field+"is not String");
		} catch (FeatureNameNotFoundException e) {
			throw new IndexUnitException("no this field type", e);
		} catch (IllegalArgumentException e){
			throw new IndexUnitException("error in get value from cds", e);
		}
	}


	@Override
	public URI getAsUri(String field) throws IndexUnitException {
		try {
			Object obj=this.cds.getFeature(field);
			if(obj instanceof URI){
				return (URI)obj;
			}
			throw new IndexUnitException("the value of "+field+"is not URI");
		} catch (FeatureNameNotFoundException e) {
			throw new IndexUnitException("no this field type", e);
		} catch (IllegalArgumentException e){
			throw new IndexUnitException("error in get value from cds", e);
		}
	}


	@Override
	public InputStream getAsInputStream(String field)throws IndexUnitException {
		try {
			Object obj=this.cds.getFeature(field);
			// Accepts a Blob feature and opens its stream. A BlobException from opening it is
			// wrapped with the same message as an argument failure. The stream goes to the caller;
			// this class keeps no reference to it and does not close it.
			if(obj instanceof Blob){
				return ((Blob)obj).getInputStream();
			}
			throw new IndexUnitException("the value of "+field+"is not InputStream");
		} catch (FeatureNameNotFoundException e) {
			throw new IndexUnitException("no this field type", e);
		} catch (IllegalArgumentException e){
			throw new IndexUnitException("error in get value from cds", e);
		} catch (BlobException e) {
			throw new IndexUnitException("error in get value from cds", e);
		}
	}


	@Override
	public Matrix getAsVector(String field) throws IndexUnitException {
		try {
			Object obj=this.cds.getFeature(field);
			// Vectors must be stored in the CDS as Jama Matrix objects to pass.
			if(obj instanceof Matrix){
				return (Matrix)obj;
			}
			throw new IndexUnitException("the value of "+field+"is not Matrix");
		} catch (FeatureNameNotFoundException e) {
			throw new IndexUnitException("no this field type", e);
		} catch (IllegalArgumentException e){
			throw new IndexUnitException("error in get value from cds", e);
		}
	}


	@Override
	public String getCDSId() {
		// The id string is whatever the CDSId's toString returns; for MockCDSId that is the raw id
		// it wraps.
		return this.cds.getId().toString();
	}

}
