package udms.core.utils;

import Jama.Matrix;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;

import udms.core.repository.api.Blob;
import udms.core.repository.api.CDS;
import udms.core.repository.api.CDSId;
import udms.core.repository.api.HierarchyPath;
import udms.core.repository.exception.FeatureNameNotFoundException;
import udms.core.store.exception.BlobException;

/**
 * Static helpers that read typed features from a CDS and copy blob contents into local files or
 * HDFS.
 */
public class CDSReader {

	private static Logger logger = Logger.getLogger(CDSReader.class);

	/**
	 * Rejects a name whose canonical path leaves dir or equals it, such as "../x" or ".".
	 * getCanonicalFile resolves links before the comparison.
	 */
	private static void checkInsideDir(String dir, String name) throws IOException {
		File base = new File(dir).getCanonicalFile();
		File target = new File(base, name).getCanonicalFile();
		if (!target.toPath().startsWith(base.toPath()) || target.equals(base)) {
			throw new IOException("Invalid file name: " + name);
		}
	}

	/**
	 * Copies the blob into out through FileNameUtil.writeTo, which closes both streams; out is
	 * also closed when the blob's stream cannot be opened.
	 */
	private static void writeBlob(Blob blob, OutputStream out) throws BlobException, IOException {
		InputStream is;
		try {
			is = blob.getInputStream();
		} catch (BlobException e) {
			out.close();
			throw e;
		}
		FileNameUtil.writeTo(is, out);
	}

	/**
	 * Hadoop counterpart of checkInsideDir. The child must start with the parent plus "/" and be
	 * longer, so "a/b" passes and "..", which normalises above the parent, fails.
	 */
	private static Path childPath(Path parent, String name) throws IOException {
		Path child = new Path(parent, name);
		String base = parent.toString();
		// The trailing slash stops a sibling such as /data2 from matching the prefix /data.
		if (!base.endsWith("/")) {
			base += "/";
		}
		if (!child.toString().startsWith(base) || child.toString().length() <= base.length()) {
			throw new IOException("Invalid file name: " + name);
		}
		return child;
	}
	
	/**
	 * Blob값 CDS에서 읽어옴.
	 * 
	 * @param cds
	 * @param featureName
	 * @return
	 * @throws BlobException
	 * @throws FeatureNameNotFoundException
	 * @throws IllegalArgumentException
	 */
	public static Blob readBlob(CDS cds, String featureName)
			throws BlobException, FeatureNameNotFoundException,
			IllegalArgumentException {
		// getFeature's result takes the type it is assigned to, so a feature stored with another
		// type fails with ClassCastException here.
		Blob blob = cds.getFeature(featureName);

		return blob;
	}

	/**
	 * Boolean값 읽어옴.
	 * 
	 * @param cds
	 * @param featureName
	 * @return
	 * @throws FeatureNameNotFoundException
	 * @throws IllegalArgumentException
	 */
	public static Boolean readBoolean(CDS cds, String featureName)
			throws FeatureNameNotFoundException, IllegalArgumentException {
		Boolean b = cds.getFeature(featureName);

		return b;
	}

	/**
	 * Datetime값 읽어옴.
	 * 
	 * @param cds
	 * @param featureName
	 * @return
	 * @throws FeatureNameNotFoundException
	 * @throws IllegalArgumentException
	 */
	public static DateTime readDateTime(CDS cds, String featureName)
			throws FeatureNameNotFoundException, IllegalArgumentException {
		DateTime datetime = cds.getFeature(featureName);

		return datetime;
	}

	/**
	 * LocalDate값 읽어옴.
	 * 
	 * @param cds
	 * @param featureName
	 * @return
	 * @throws FeatureNameNotFoundException
	 * @throws IllegalArgumentException
	 */
	public static LocalDate readDate(CDS cds, String featureName)
			throws FeatureNameNotFoundException, IllegalArgumentException {
		LocalDate localDate = cds.getFeature(featureName);

		return localDate;
	}

	/**
	 * BigDecimal 값 읽어옴.
	 * 
	 * @param cds
	 * @param featureName
	 * @return
	 * @throws FeatureNameNotFoundException
	 * @throws IllegalArgumentException
	 */
	public static BigDecimal readDecimal(CDS cds, String featureName)
			throws FeatureNameNotFoundException, IllegalArgumentException {
		BigDecimal bigDecimal = cds.getFeature(featureName);

		return bigDecimal;
	}

	/**
	 * Double 값 읽어옴.
	 * 
	 * @param cds
	 * @param featureName
	 * @return
	 * @throws FeatureNameNotFoundException
	 * @throws IllegalArgumentException
	 */
	public static Double readDouble(CDS cds, String featureName)
			throws FeatureNameNotFoundException, IllegalArgumentException {
		Double d = cds.getFeature(featureName);

		return d;
	}

	/**
	 * Integer값 읽어옴.
	 * 
	 * @param cds
	 * @param featureName
	 * @return
	 * @throws FeatureNameNotFoundException
	 * @throws IllegalArgumentException
	 */
	public static Integer readInteger(CDS cds, String featureName)
			throws FeatureNameNotFoundException, IllegalArgumentException {
		Integer i = cds.getFeature(featureName);

		return i;
	}

	/**
	 * HierarchyPath값 읽어옴.
	 * 
	 * @param cds
	 * @param featureName
	 * @return
	 * @throws FeatureNameNotFoundException
	 * @throws IllegalArgumentException
	 */
	public static List<CDSId> readLink(CDS cds, String featureName, boolean multi)
			throws FeatureNameNotFoundException, IllegalArgumentException {
		List<CDSId> cdsids = new ArrayList<CDSId>();
		
		// With multi set, a HierarchyPath is read and its elements are returned. Otherwise the
		// single CDSId goes into a one-element list.
		if(multi){
			HierarchyPath hp = cds.getFeature(featureName);
			
			cdsids = hp.getElements();
		}else{
			CDSId cdsid = cds.getFeature(featureName);
			
			cdsids.add(cdsid);
		}
		return cdsids;
	}

	/**
	 * String값 읽어옴.
	 * 
	 * @param cds
	 * @param featureName
	 * @return
	 * @throws FeatureNameNotFoundException
	 * @throws IllegalArgumentException
	 */
	public static String readString(CDS cds, String featureName)
			throws FeatureNameNotFoundException, IllegalArgumentException {
		String string = cds.getFeature(featureName);

		return string;
	}

	/**
	 * URI값 읽어옴.
	 * 
	 * @param cds
	 * @param featureName
	 * @return
	 * @throws FeatureNameNotFoundException
	 * @throws IllegalArgumentException
	 */
	public static URI readUri(CDS cds, String featureName)
			throws FeatureNameNotFoundException, IllegalArgumentException {
		URI uri = cds.getFeature(featureName);

		return uri;
	}

	/**
	 * Vector값 읽어옴.
	 * 
	 * @param cds
	 * @param featureName
	 * @return
	 * @throws FeatureNameNotFoundException
	 * @throws IllegalArgumentException
	 */
	public static Vector<Double> readVector(CDS cds, String featureName)
			throws FeatureNameNotFoundException, IllegalArgumentException {
		Vector<Double> vd = new Vector<Double>();
		Matrix matrix = cds.getFeature(featureName);
		// Only row 0 is read. An m-by-n matrix yields the n values of its first row, so a 1x3
		// matrix gives three elements.
		double[][] da = matrix.getArray();
		Integer dimension = matrix.getColumnDimension();
		for (int i = 0; i < dimension; i++) {
			vd.add(da[0][i]);
		}

		return vd;
	}

	/**
	 * Matrix값 읽어옴.
	 * 
	 * @param cds
	 * @param featureName
	 * @return
	 * @throws FeatureNameNotFoundException
	 * @throws IllegalArgumentException
	 */
	public static Matrix readMatrix(CDS cds, String featureName)
			throws FeatureNameNotFoundException, IllegalArgumentException {
		return cds.getFeature(featureName);
	}

	/**
	 * inputstream값 읽어옴. inputstream
	 * 
	 * @param cds
	 * @param name
	 * @return
	 * @throws BlobException
	 * @throws FeatureNameNotFoundException
	 * @throws IllegalArgumentException
	 */
	public static InputStream readInputStream(CDS cds, String name)
			throws BlobException, FeatureNameNotFoundException,
			IllegalArgumentException {
		
		Blob blob = readBlob(cds, name);
		InputStream inputStream = blob.getInputStream();

		return inputStream;
	}

	/**
	 * 이미지 읽어서 bufferedimage로 리턴한다.
	 * 
	 * @param cds
	 * @param imageName
	 * @return
	 * @throws BlobException
	 * @throws FeatureNameNotFoundException
	 * @throws IllegalArgumentException
	 * @throws IOException
	 */
	public static BufferedImage readImage(CDS cds, String imageName)
			throws BlobException, FeatureNameNotFoundException, IllegalArgumentException, IOException {
		BufferedImage bufferedImage = null;
		InputStream inputStream = null;

		try {
			inputStream = readInputStream(cds, imageName);
			if (inputStream == null) {
				return null;
			}

			// ImageIO.read returns null when no registered reader accepts the data.
			bufferedImage = ImageIO.read(inputStream);
		}
		finally {
			if (inputStream != null) {
				inputStream.close();
			}
		}

		return bufferedImage;
	}

	/**
	 * 텍스트 반환.
	 * 
	 * @return
	 * @throws BlobException
	 * @throws FeatureNameNotFoundException
	 * @throws IllegalArgumentException
	 * @throws IOException
	 */
	public static String readText(CDS cds, String textName)
			throws BlobException, FeatureNameNotFoundException,
			IllegalArgumentException, IOException {
		// Decodes as UTF-8 in chunks of 10 chars. On UnsupportedEncodingException, which the
		// reader's constructor raises before any read, nothing is returned.
		String text = "";
		Reader reader = null;
		InputStream inputStream = null;

		try {
			inputStream = readInputStream(cds, textName);
			reader = new InputStreamReader(inputStream, "UTF-8");

			char[] buffer = new char[10];
			int pos = -1;

			while ((pos = reader.read(buffer)) != -1) {
				text += new String(buffer, 0, pos);
			}
		} catch (UnsupportedEncodingException uee) {
			return text;
		} finally {
			if (inputStream != null) {
				inputStream.close();
			}
		}

		return text;
	}

	
	/**
	 * file 읽어옴. file
	 * 
	 * @param cds
	 * @param featureName
	 * @return
	 * @throws BlobException
	 * @throws FeatureNameNotFoundException
	 * @throws IllegalArgumentException
	 */
	public static File readFile(CDS cds, String featureName)
			throws BlobException, FeatureNameNotFoundException,
			IllegalArgumentException, IOException {
		// Writes into the JVM temp directory under the blob's name.
		String storePath=System.getProperty("java.io.tmpdir");
		
		return readFile(cds,featureName,storePath);
	}
	
	/**
	 * file 읽어옴. file
	 * 
	 * @param cds
	 * @param featureName
	 * @return
	 * @throws BlobException
	 * @throws FeatureNameNotFoundException
	 * @throws IllegalArgumentException
	 * @throws IOException 
	 */
	public static File readFile(CDS cds, String featureName,String storePath)
			throws BlobException, FeatureNameNotFoundException,
			IllegalArgumentException, IOException {
		// If storePath is an existing directory, the blob name is appended to it. Otherwise
		// storePath itself is the target, and FileOutputStream truncates any existing file.
		File file =new File(storePath);
		Blob blob = readBlob(cds, featureName);
		if(file.isDirectory()){
			// Checked before joining, so a blob name cannot place the file outside storePath.
			checkInsideDir(storePath, blob.getName());
			storePath+="/"+blob.getName();
			file= new File(storePath);
		}
		
		BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(
				file));
		writeBlob(blob, bos);

		return file;
	}
	
	/**
	 * file 읽어옴. file
	 * 
	 * @param cds
	 * @param featureName
	 * @return
	 * @throws BlobException
	 * @throws FeatureNameNotFoundException
	 * @throws IllegalArgumentException
	 * @throws IOException 
	 */
	public static File readFile(CDS cds, String featureName,String storePath,CDSId cdsId)
			throws BlobException, FeatureNameNotFoundException,
			IllegalArgumentException, IOException {
		File file =new File(storePath);
		Blob blob = readBlob(cds, featureName);
		if(file.isDirectory()){
			// The file is named as the CDSId's string form, an underscore, then the blob name.
			// Equal blob names from different CDSs therefore get different files.
			checkInsideDir(storePath, cdsId+"_"+blob.getName());
			storePath+="/"+cdsId+"_"+blob.getName();
			file= new File(storePath);
		}
		
		BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(
				file));
		writeBlob(blob, bos);

		return file;
	}
	
	
	/**
	 * Copies the blob to HDFS as key_id, underscore, blob name under storePath, creating the
	 * directory first if needed.
	 */
	public static void saveToHDFSfromBlob(int key_id,CDS cds,String featureName,String storePath, Configuration baseconfig)
			throws IOException, BlobException, FeatureNameNotFoundException,IllegalArgumentException {
		
		// A copy, so changes made through config do not touch the caller's baseconfig.
		Configuration config=new Configuration(baseconfig);
		FileSystem hdfs = FileSystem.get(config);
		
		if(!hdfs.exists(new Path(storePath))){
			hdfs.mkdirs(new Path(storePath));
		}
		
		Blob file=readBlob(cds,featureName);
		
		// FileSystem.create(Path) overwrites an existing file of that name.
		FSDataOutputStream fsos=hdfs.create(childPath(new Path(storePath), key_id+"_"+file.getName()));
		
		writeBlob(file, fsos);
		
	}
	
	public static void saveToHDFSfromString(int key_id,CDS cds,String featureName,String storePath, Configuration baseconfig)
			throws IOException, BlobException, FeatureNameNotFoundException,IllegalArgumentException {
		
		Configuration config=new Configuration(baseconfig);
		FileSystem hdfs = FileSystem.get(config);
		
		if(!hdfs.exists(new Path(storePath))){
			hdfs.mkdirs(new Path(storePath));
		}
		// getBytes() uses the platform default charset, unlike the UTF-8 used by readText.
		byte[] content=readString(cds,featureName).getBytes();

		
		// The name comes only from the integer key, so key 7 writes a file named 7_.
		FSDataOutputStream fsos=hdfs.create(new Path(storePath, key_id+"_"));
		
		FileNameUtil.writeTo(new ByteArrayInputStream(content), fsos);
		
	}
	
	public static String readVideo(CDS cds, String featureName) throws BlobException, FeatureNameNotFoundException, IllegalArgumentException, IOException{
		// Default target is a video subdirectory of the JVM temp directory.
		String storeDir = System.getProperty("java.io.tmpdir")+"/video/";

		return readVideo(cds, featureName, storeDir);
	}
	
	public static String readVideo(CDS cds, String featureName, String storeDir) throws BlobException, FeatureNameNotFoundException, IllegalArgumentException, IOException{
		Blob videoBlob = readBlob(cds, featureName);
		File dir = new File(storeDir);

		// mkdir creates only the last level, so the parent must already exist. A plain file at
		// storeDir is deleted and replaced by a directory.
		if (!dir.exists()) {
			dir.mkdir();
		}
		if (dir.isFile()) {
			dir.delete();
			dir.mkdir();
		}

		checkInsideDir(storeDir, videoBlob.getName());
		String storePath = storeDir + "/" + videoBlob.getName();
		logger.info("Video Store Dir : " + storeDir);
		logger.info("Video Store Path: " + storePath);

		File file = new File(storePath);
		// Any earlier file with the same name is deleted before the copy.
		if (file.exists()) {
			file.delete();
		}

		BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(
				file));
		writeBlob(videoBlob, bos);

		// Returns the joined path string as built, not a canonical path.
		return storePath;
	}
	
	
	public static String readAudio(CDS cds, String featureName, String storeDir) throws BlobException, FeatureNameNotFoundException, IllegalArgumentException, IOException{
		// When storeDir is an existing directory, the file is named after the blob. Otherwise
		// storeDir itself is used as the file path.
		File file = readFile(cds, featureName, storeDir);
		
		return file.getAbsolutePath();
	}


}
