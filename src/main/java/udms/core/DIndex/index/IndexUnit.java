/*
 * Accessor contract for one indexed record. getFields lists its field names and getFieldType
 * reports a named field's type. The typed getters return a named attribute as a blob, boolean,
 * date-time, date, decimal, double, integer, string, URI, input stream or Jama Matrix vector, and
 * each of them may throw IndexUnitException. getCDSId returns the record's id.
 */
package udms.core.DIndex.index;

import Jama.Matrix;

import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

import udms.core.DIndex.dexception.IndexUnitException;
import udms.core.repository.api.Blob;

public interface IndexUnit {

	public List<String> getFields();

	public String getFieldType(String name) throws IndexUnitException;

	public Blob getAsBlob(String attribute) throws IndexUnitException;

	public Boolean getAsBoolean(String attribute) throws IndexUnitException;

	public DateTime getAsDateTime(String attribute) throws IndexUnitException;

	public LocalDate getAsDate(String attribute) throws IndexUnitException;

	public BigDecimal getAsDecimal(String attribute) throws IndexUnitException;

	public Double getAsDouble(String attribute) throws IndexUnitException;

	public Integer getAsInteger(String attribute) throws IndexUnitException;

	public String getAsString(String attribute) throws IndexUnitException;

	public URI getAsUri(String attribute) throws IndexUnitException;

	public InputStream getAsInputStream(String attribute) throws IndexUnitException;

	public Matrix getAsVector(String name) throws IndexUnitException;

	public String getCDSId();

}
