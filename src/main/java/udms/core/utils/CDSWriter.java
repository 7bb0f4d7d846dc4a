/*
 * Stores typed feature values on a CDS record through cds.setFeature, one static helper per value
 * kind. Simple values pass straight through, while objects, images, text and files are first
 * turned into a Blob that carries a type string, a byte length, a name and an input stream. The
 * overloads chain toward a single final call: vectors narrow from Vector to Double[] to double[],
 * images go from path to File to BufferedImage, and text goes from File or String to byte[]. Every
 * helper lets the record's feature exceptions pass through to the caller.
 */
package udms.core.utils;

import Jama.Matrix;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.util.List;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;

import udms.core.repository.api.Blob;
import udms.core.repository.api.CDS;
import udms.core.repository.api.HierarchyPath;
import udms.core.repository.exception.FeatureNameNotFoundException;
import udms.core.repository.exception.IllegalFeatureValueException;

public class CDSWriter {
	private static Logger logger = Logger.getLogger(CDSWriter.class);

	/**
	 * Encodes the object with standard Java serialization, so it must be Serializable or
	 * writeObject throws NotSerializableException; a null object still yields a small non-empty
	 * stream.
	 */
	public static byte[] toBytes(Object object) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutput out = new ObjectOutputStream(bos);
		out.writeObject(object);
		byte[] bytes = bos.toByteArray();
		out.close();
		bos.close();
		return bytes;
	}
	
	/**
	 * The blob's type comes from the caller and its length is the serialized size; its name is
	 * always "out", whatever the feature is.
	 */
	public static void writeFeatureBlob(CDS cds, String featureName, String type, Object featureObject) 
			throws FeatureNameNotFoundException, IllegalFeatureValueException, IllegalArgumentException, IOException {
		byte[] bytes = toBytes(featureObject);
		InputStream is = new ByteArrayInputStream(bytes);
		Blob featureBlob = new Blob(type, Long.valueOf(bytes.length), "out");
		featureBlob.setStreamToInput(is);
		writeBlob(cds,featureName,featureBlob);
	}
	
	/**
	 * Blob-producing helpers other than writeImage funnel through here, so this is the single
	 * place where a Blob reaches the record.
	 */
	public static void writeBlob(CDS cds, String featureName, Blob blob) throws FeatureNameNotFoundException, IllegalFeatureValueException, IllegalArgumentException {
		cds.setFeature(featureName, blob);
	}

	public static void writeBoolean(CDS cds, String featureName, Boolean b) throws FeatureNameNotFoundException, IllegalFeatureValueException, IllegalArgumentException {
		cds.setFeature(featureName, b);
	}

	public static void writeDate(CDS cds, String featureName, LocalDate date) throws FeatureNameNotFoundException, IllegalFeatureValueException, IllegalArgumentException {
		cds.setFeature(featureName, date);
	}

	public static void writeDateTime(CDS cds, String featureName, DateTime dateTime) throws FeatureNameNotFoundException, IllegalFeatureValueException, IllegalArgumentException {
		cds.setFeature(featureName, dateTime);
	}

	public static void writeDecimal(CDS cds, String featureName, BigDecimal bigDecimal) throws FeatureNameNotFoundException,
			IllegalFeatureValueException, IllegalArgumentException {
		cds.setFeature(featureName, bigDecimal);
	}

	public static void writeDouble(CDS cds, String featureName, Double d) throws FeatureNameNotFoundException, IllegalFeatureValueException, IllegalArgumentException {
		cds.setFeature(featureName, d);
	}

	public static void writeInteger(CDS cds, String featureName, Integer i) throws FeatureNameNotFoundException, IllegalFeatureValueException, IllegalArgumentException {
		cds.setFeature(featureName, i);
	}

	public static void writeLink(CDS cds, String featureName, String link) throws FeatureNameNotFoundException, IllegalFeatureValueException, IllegalArgumentException {
		cds.setFeature(featureName, link);
	}

	/**
	 * Wraps the records in a HierarchyPath, so the feature is stored as a path object rather than
	 * as a string link.
	 */
	public static void writeLink(CDS cds, String featureName, List<CDS> cdsList) throws FeatureNameNotFoundException, IllegalFeatureValueException {
		HierarchyPath hPath = new HierarchyPath(cdsList);
		cds.setFeature(featureName, hPath);
	}

	public static void writeString(CDS cds, String featureName, String string) throws FeatureNameNotFoundException, IllegalFeatureValueException, IllegalArgumentException {
		cds.setFeature(featureName, string);
	}

	public static void writeURI(CDS cds, String featureName, URI uri) throws FeatureNameNotFoundException, IllegalFeatureValueException, IllegalArgumentException {
		cds.setFeature(featureName, uri);
	}

	/**
	 * Copies into a Double[] of exact size and hands it to the array overload, which unboxes each
	 * element.
	 */
	public static void writeVector(CDS cds, String featureName, Vector<Double> vd) throws FeatureNameNotFoundException, IllegalFeatureValueException, IllegalArgumentException {
		Double[] vector = vd.toArray(new Double[vd.size()]);
		writeVector(cds, featureName, vector);
	}

	public static void writeVector(CDS cds, String featureName, Double[] vector) throws FeatureNameNotFoundException, IllegalFeatureValueException, IllegalArgumentException {
		double[] tv = new double[vector.length];
		// Unboxing means a null element throws NullPointerException before anything is written.
		for (int i = 0; i < vector.length; i++)
			tv[i] = vector[i];
		writeVector(cds, featureName, tv);
	}

	public static void writeVector(CDS cds, String featureName, double[] vector) throws FeatureNameNotFoundException, IllegalFeatureValueException, IllegalArgumentException {
		cds.setFeature(featureName, vector);
	}

	public static void writeMatrix(CDS cds, String featureName, Matrix matrix) throws FeatureNameNotFoundException, IllegalFeatureValueException, IllegalArgumentException {
		cds.setFeature(featureName, matrix);
	}

	public static void writeImage(CDS cds, String featureName, String imagePath) throws IOException, FeatureNameNotFoundException,
			IllegalFeatureValueException, IllegalArgumentException {
		writeImage(cds, featureName, new File(imagePath));
	}

	/**
	 * ImageIO.read returns null when no registered reader recognizes the file, and that null is
	 * then passed on to ImageIO.write.
	 */
	public static void writeImage(CDS cds, String featureName, File file) throws IOException, FeatureNameNotFoundException,
			IllegalFeatureValueException, IllegalArgumentException {
		BufferedImage bufferedImage = ImageIO.read(file);
		String imageName = file.getName();
		// The type is the text after the last dot, e.g. "scan.png" gives "png"; with no dot,
		// lastIndexOf gives -1, so the whole name becomes the type.
		String imageType = imageName.substring(imageName.lastIndexOf('.') + 1);
		writeImage(cds, featureName, imageType, imageName, bufferedImage);
	}

	/**
	 * Re-encodes the decoded image in imageType instead of copying the original bytes, so the
	 * stored size can differ from the source file.
	 */
	public static void writeImage(CDS cds, String featureName, String imageType, String imageName, BufferedImage image) throws IOException,
			FeatureNameNotFoundException, IllegalFeatureValueException, IllegalArgumentException {
		ByteArrayOutputStream imageOutputStream = new ByteArrayOutputStream();
		// ImageIO.write returns false and writes nothing when no writer supports the format, which
		// leaves a zero-length blob.
		ImageIO.write(image, imageType, imageOutputStream);
		byte[] imageBytes = imageOutputStream.toByteArray();
		imageOutputStream.close();

		Blob imageBlob = new Blob(imageType, Long.valueOf(imageBytes.length), imageName);
		imageBlob.setStreamToInput(new ByteArrayInputStream(imageBytes));
		cds.setFeature(featureName, imageBlob);
	}

	/**
	 * Buffers the whole file in memory, so the blob length is known exactly before it is built.
	 */
	public static void writeText(CDS cds, String featureName, File file) throws IOException, FeatureNameNotFoundException, IllegalFeatureValueException,
			IllegalArgumentException {
		BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(file));
		try {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		byte[] textBytes = new byte[1024];
		int pos = -1;
		// pos holds the count actually read, so a final partial chunk of, say, 300 bytes copies
		// only those 300 bytes.
		while ((pos = bufferedInputStream.read(textBytes)) != -1) {
			byteArrayOutputStream.write(textBytes, 0, pos);
		}
		String fileName = file.getName();
		writeText(cds, featureName, byteArrayOutputStream.toByteArray(), fileName);
		byteArrayOutputStream.close();
		} finally {
		bufferedInputStream.close();
		}
	}

	public static void writeText(CDS cds, String featureName, String text, String name) throws FeatureNameNotFoundException, IllegalFeatureValueException,
			IllegalArgumentException {
		// getBytes uses the platform default charset, so the stored bytes depend on the machine
		// running this.
		writeText(cds, featureName, text.getBytes(), name);
	}

	public static void writeText(CDS cds, String featureName, byte[] text, String name) throws FeatureNameNotFoundException, IllegalFeatureValueException,
			IllegalArgumentException {
		// The type is fixed to "txt" whatever the name's extension; the length is the byte count,
		// not the character count.
		Blob textBlob = new Blob("txt", Long.valueOf(text.length), name);
		ByteArrayInputStream bis = new ByteArrayInputStream(text);
		textBlob.setStreamToInput(bis);
		writeBlob(cds, featureName, textBlob);
	}

	/**
	 * Unlike writeText, streams straight from the file without buffering it, taking the length
	 * from file.length(). The open stream is handed to the blob and is not closed in this method.
	 */
	public static void writeFile(CDS cds, String featureName, File file) throws IOException, FeatureNameNotFoundException, IllegalFeatureValueException,
			IllegalArgumentException {
		BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(file));
		String fileName = file.getName();
		// A file name without a dot gives an empty type string.
		Blob blob = new Blob(FileNameUtil.getExtName(fileName), Long.valueOf(file.length()), fileName);
		blob.setStreamToInput(bufferedInputStream);
		writeBlob(cds, featureName, blob);
	}
	
	/**
	 * Does nothing specific to video; the path is stored as a plain file blob.
	 */
	public static void writeVideo(CDS cds, String featureName, String path) throws IOException, FeatureNameNotFoundException,
		IllegalFeatureValueException, IllegalArgumentException {
		File videoFile = new File(path);
		writeFile(cds, featureName, videoFile);
	}

}
