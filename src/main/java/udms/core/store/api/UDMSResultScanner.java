package udms.core.store.api;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;

import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.log4j.Logger;

import udms.core.repository.api.Blob;
import udms.core.repository.api.BlobAccess;
import udms.core.repository.api.BlobManager;
import udms.core.repository.api.CDS;
import udms.core.repository.api.CDSId;
import udms.core.repository.api.CTS;
import udms.core.repository.api.FeatureType;
import udms.core.repository.api.IdGenerator;
import udms.core.repository.api.QName;
import udms.core.repository.api.TypeManager;
import udms.core.repository.api.ValueType;
import udms.core.repository.exception.CTSNotFoundException;
import udms.core.repository.exception.FeatureNameNotFoundException;
import udms.core.repository.exception.IllegalFeatureValueException;
import udms.core.repository.exception.NameSpaceNotFoundException;
import udms.core.repository.impl.CDSImpl;
import udms.core.repository.impl.CTSImpl;
import udms.core.security.encryption.EncryptUtils;
import udms.core.security.encryption.exception.DecryptException;
import udms.core.store.exception.BlobException;
import udms.core.store.exception.BlobNotFoundException;
import udms.core.store.impl.HBaseStoreAccess;
import udms.core.utils.HBaseTableFactory;

/**
 * Wraps an HBase ResultScanner and returns its rows one by one as CDS objects.
 * 
 **/
public class UDMSResultScanner{
	
	private ResultScanner resultScanner;
	private IdGenerator idGenerator;
	private TypeManager typeManager;
	private BlobManager blobManager;

	/**
	 * Constructor of UDMSResultScanner.
	 * @param resultScanner a HRegion resultScanner instance
	 * @param idGenerator  a IdGenerator
	 * @param typeManager a TypeManager
	 * @param blobManager a BlobManager
	 */
	public UDMSResultScanner(ResultScanner resultScanner, IdGenerator idGenerator, TypeManager typeManager, BlobManager blobManager){	
		this.resultScanner = resultScanner;
		this.idGenerator = idGenerator;
		this.typeManager =typeManager;
		this.blobManager = blobManager;
	}
	
	
	/**
	 * Maps each delink name to its CDS ids from the DELINK family. Only columns whose value is the
	 * string "true" count. A row without that family gives an empty map.
	 */
	private Map<String, List<CDSId>> getDelinks(Result result){
		Map<String, List<CDSId>> delinks = new HashMap<String, List<CDSId>>();
		NavigableMap<byte[], byte[]> delinkMap = result.getNoVersionMap().get(
				Bytes.toBytes(HBaseTableFactory.CDS_Cf.DELINK.name));

		if (delinkMap == null)
			return delinks;

		// column names have the form <delinkName>+<cdsId>
		for (Map.Entry<byte[], byte[]> delinkEntry : delinkMap.entrySet()) {
			String columnName = Bytes.toString(delinkEntry.getKey());
			String value = Bytes.toString(delinkEntry.getValue());
			if(value.equals("true")){
				// Splits at the last '+', so a delink name may contain '+' but the id part may
				// not. E.g. "parent+abc" gives "parent" and "abc". A column with no '+' makes
				// substring throw StringIndexOutOfBoundsException.
				int sep = columnName.lastIndexOf("+");
				String delinkName = columnName.substring(0, sep);
				String cdsIdStr = columnName.substring(sep+1, columnName.length());
				CDSId cdsId = idGenerator.fromString(cdsIdStr);
				if(!delinks.containsKey(delinkName)){
					List<CDSId> cdsIdList = new ArrayList<CDSId>();
					cdsIdList.add(cdsId);
					delinks.put(delinkName, cdsIdList);
				}else{
					delinks.get(delinkName).add(cdsId);
				}
			}
		}
		return delinks;
	}
	
	/**
	 * Returns the text between the first '.' and the last '_' of the id string, e.g. "ns.Doc_42"
	 * gives "Doc". The id must contain a '_'; without one substring throws.
	 */
	private String getCTSNameStr(CDSId cdsId){
		String cdsIdStr = cdsId.toString();
		int start = cdsIdStr.indexOf(".");
		int end = cdsIdStr.lastIndexOf("_");
		
		return cdsIdStr.substring(start+1, end);
	}	

	private Logger logger = Logger.getLogger(UDMSResultScanner.class);
	
	/**
	 * <ul>
	 * <li>Grab the next row's worth of values.  Just like ResultScanner API, the Table need close after all scanning is done.
	 * <li>Return row on CDSId order
	 * </ul>
	 * @throws IOException throw if any scanner error
	 * @return CDS with feature and information
	 */
	public CDS next() throws IOException{
		// Returns null once the underlying scanner has no more rows. Rows without DATA cells are
		// skipped, as read() treats such a row as a missing CDS.
		Result result = resultScanner.next();
		while(result != null && result.getNoVersionMap().get(HBaseTableFactory.CDS_Cf.DATA.bytes) == null)
			result = resultScanner.next();
		if(result == null)
			return null;
		
		CDS cds = new CDSImpl();
	    CTS cts = new CTSImpl();
		QName cts_name = new QName();
		byte[] row = result.getRow();
		CDSId cdsId = idGenerator.fromBytes(row);
	    cds.setId(cdsId);
	    
		//* retrieve CTS object and set to CDS
		try {
			cts_name.fromString(getCTSNameStr(cdsId));
			//log the former batchTaskVersion
			NavigableMap<byte[], byte[]> historyMap = 
					result.getNoVersionMap().get(HBaseTableFactory.CDS_Cf.HISTORY.bytes);
			byte[] versionBytes = null;
			if(historyMap != null){				
				versionBytes = historyMap.get(HBaseStoreAccess.BATCH_TASK_VERSION_COLUMN_BYTES);
			}
			// The former version is logged only. An absent HISTORY family and an empty version
			// column both log "null" and do not stop the read.
			if(versionBytes != null && versionBytes.length != 0){
				logger.info(cdsId + " former batchVersion: " + Bytes.toString(versionBytes));
			}else{
				logger.info(cdsId + " former batchVersion is null");
			}
		} catch (NullPointerException e) {
			// Any NullPointerException from the block above becomes an IOException. The message
			// names the SYSTEM family when the row lacks it; otherwise the original message is
			// kept.
			if(result.getNoVersionMap().get(HBaseTableFactory.CDS_Cf.SYSTEM.bytes) == null){
				throw new IOException("system column family is null");
			}
			
			throw new IOException(e.getMessage());
		}
		// Unknown namespaces and CTS names surface only as IOException with the original message.
		try {
			cts = typeManager.getCTSByName(cts_name);
		} catch (NameSpaceNotFoundException e) {
			throw new IOException(e.getMessage());
		} catch (CTSNotFoundException e) {
			throw new IOException(e.getMessage());
		}
	    cds.setCTS(cts);

	    // Each DATA column name is taken as a feature name and must be defined on the CTS, or the
	    // read fails with IOException.
	    NavigableMap<byte[], byte[]> features = result.getNoVersionMap().get(HBaseTableFactory.CDS_Cf.DATA.bytes);
	    

	    for(Map.Entry<byte[], byte[]> feature : features.entrySet()) {
	      String name = Bytes.toString(feature.getKey());
	      try {
			FeatureType featureType = cts.getFeatureTypeByName(name);
			ValueType valueType = featureType.getValueType();
			byte[] valueBytes = feature.getValue();
			// Encrypted features are decrypted with the CTS name as key, as the store's reads do.
			if (cts.getEncrypt().contains(name))
				valueBytes = EncryptUtils.decryptAES(valueBytes, cts.getCTSName().toString());
			Object value = valueType.fromBytes(valueBytes);
			cds.setFeature(name, value);
		
			
		      // For BLOB features the decoded value is cast to Blob. It gets a BlobAccess bound to
		      // this CDS and feature, then is stored again.
		      if("BLOB".equals(valueType.getPrimitiveValueType().getName())){
		    	  BlobAccess blobAccess = blobManager.getBlobAccess(cds, name, 0, 0, featureType);
		    	  ((Blob)value).setBlobAccess(blobAccess);
		    	  cds.setFeature(name, value);
		      }
			} catch (FeatureNameNotFoundException e) {
				throw new IOException("Error reading cds because of feature " + name + " not found.");
			} catch (BlobException e) {
				throw new IOException("Error reading cds because of feature " + name + ", it is a Blob");
			} catch (BlobNotFoundException e) {
				throw new IOException("Error reading cds because of feature " + name + " not found, it is a Blob");
			} catch (IllegalFeatureValueException e) {
				throw new IOException(e.getMessage());
			} catch (DecryptException e) {
				throw new IOException("Error decrypting feature " + name, e);
			}
	      
	    }
	    Map<String, List<CDSId>> delinks = getDelinks(result);
	    // The delink map is set only when at least one delink is present.
	    if(!delinks.isEmpty())
	    	cds.setdeLinkMap(delinks);	    

	    return cds;
	}
	

	
	/**
	 * Closes the scanner and releases any resources it has allocated
	 */
	public void close(){
		// Closes only the HBase scanner. Per the next() doc, the table still has to be closed once
		// scanning is done.
		resultScanner.close();		
	}

}
