package udms.core.udbc.client.impl;

import java.util.List;

import udms.core.repository.api.Blob;

/**
 * To read and write Blob, server should tell client to read from/write to which filePath
 */
public class UDBCBlobName
{
	public List<Blob> blobs;
	public String filePath;
	
	public UDBCBlobName(){
	}
	
	public UDBCBlobName(List<Blob> blobs,String filePath){
		this.blobs = blobs;
		this.filePath = filePath;
	}
}
