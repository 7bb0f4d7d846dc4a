package udms.core.udbc.client.impl;

/**
 * A file sent between client and server: its name, its length and its bytes
 */
public class UDBCFileStream
{
	private String fileName;
	private long fileLength;
	private byte[] stream;

	public UDBCFileStream(String fileName, long fileLength, byte[] stream){
		this.fileName = fileName;
		this.fileLength = fileLength;
		this.stream = stream;
	}

	public byte[] getStream(){
		return stream;
	}

	public long getFileLength(){
		return fileLength;
	}

	public String getFileName(){
		return fileName;
	}
}
