/*
 * Adapts the UL processor to an Avro interface. Each method converts its Avro-side arguments
 * (AvroUUID session and cursor ids, CharSequence statement text, ByteBuffer payloads) into server
 * types through the shared UDBCConverter, calls the matching method on the ULProcessorImpl
 * singleton, and converts the result back. Failures follow one pattern: the caught exception's
 * stack trace is rendered into a string, logged at error level, and replaced by the Avro exception
 * the converter builds for that type. The class keeps no state beyond its three singleton
 * references and checks no call order itself, so cursor ids given to fetch, isCursorLast,
 * setCursorPosition, getCursorSize or deleteCursor go to the delegate unchecked.
 */
package udms.core.udbc.server.avro;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.avro.AvroRemoteException;
import org.apache.log4j.Logger;
import org.apache.zookeeper.server.ByteBufferInputStream;

import udms.core.log.exception.NullTransactionException;
import udms.core.log.exception.TransactionCommitFailException;
import udms.core.log.exception.TransactionException;
import udms.core.log.exception.TransactionIdAssignException;
import udms.core.log.exception.TransactionRollbackFailException;
import udms.core.plugins.exception.PluginInfoException;
import udms.core.plugins.exception.PluginPoolException;
import udms.core.process.model.api.TaskModelException;
import udms.core.process.model.exception.DefinitionException;
import udms.core.process.model.exception.DefinitionNotFoundException;
import udms.core.repository.api.CDSId;
import udms.core.repository.api.FeatureType;
import udms.core.repository.exception.CTSNotFoundException;
import udms.core.repository.exception.FeatureNameNotFoundException;
import udms.core.repository.exception.FeatureTypeNotFoundException;
import udms.core.repository.exception.IllegalFeatureValueException;
import udms.core.repository.exception.NameSpaceNotFoundException;
import udms.core.repository.exception.TypeException;
import udms.core.security.accesscontrol.exception.NoPermissionException;
import udms.core.store.exception.BlobException;
import udms.core.store.exception.CDSException;
import udms.core.store.exception.CDSLockedException;
import udms.core.store.exception.CDSNotFoundException;
import udms.core.store.exception.InvalidCDSException;
import udms.core.udbc.server.avro.impl.AvroBlobException;
import udms.core.udbc.server.avro.impl.AvroCDS;
import udms.core.udbc.server.avro.impl.AvroCDSException;
import udms.core.udbc.server.avro.impl.AvroCDSLockedException;
import udms.core.udbc.server.avro.impl.AvroCDSNotFoundException;
import udms.core.udbc.server.avro.impl.AvroCTS;
import udms.core.udbc.server.avro.impl.AvroCTSNotFoundException;
import udms.core.udbc.server.avro.impl.AvroCursorIdOrPrimitiveValueList;
import udms.core.udbc.server.avro.impl.AvroCursorNotFoundException;
import udms.core.udbc.server.avro.impl.AvroDefinition;
import udms.core.udbc.server.avro.impl.AvroDefinitionException;
import udms.core.udbc.server.avro.impl.AvroDefinitionNotFoundException;
import udms.core.udbc.server.avro.impl.AvroException;
import udms.core.udbc.server.avro.impl.AvroFeatureNameExistsException;
import udms.core.udbc.server.avro.impl.AvroFeatureNameNotFoundException;
import udms.core.udbc.server.avro.impl.AvroFeatureType;
import udms.core.udbc.server.avro.impl.AvroFeatureTypeNotFoundException;
import udms.core.udbc.server.avro.impl.AvroFeatures;
import udms.core.udbc.server.avro.impl.AvroIOException;
import udms.core.udbc.server.avro.impl.AvroIllegalFeatureValueException;
import udms.core.udbc.server.avro.impl.AvroInvalidCDSException;
import udms.core.udbc.server.avro.impl.AvroNameSpaceNotFoundException;
import udms.core.udbc.server.avro.impl.AvroNoPermissionException;
import udms.core.udbc.server.avro.impl.AvroParseException;
import udms.core.udbc.server.avro.impl.AvroPluginInfo;
import udms.core.udbc.server.avro.impl.AvroPluginInfoException;
import udms.core.udbc.server.avro.impl.AvroPluginPoolException;
import udms.core.udbc.server.avro.impl.AvroQName;
import udms.core.udbc.server.avro.impl.AvroSessionExpiredException;
import udms.core.udbc.server.avro.impl.AvroSessionNotFoundException;
import udms.core.udbc.server.avro.impl.AvroTaskModelException;
import udms.core.udbc.server.avro.impl.AvroTokenMgrException;
import udms.core.udbc.server.avro.impl.AvroTransactionCommitFailException;
import udms.core.udbc.server.avro.impl.AvroTransactionException;
import udms.core.udbc.server.avro.impl.AvroTransactionIdAssignException;
import udms.core.udbc.server.avro.impl.AvroTransactionRollbackFailException;
import udms.core.udbc.server.avro.impl.AvroTypeException;
import udms.core.udbc.server.avro.impl.AvroUDBCBlobName;
import udms.core.udbc.server.avro.impl.AvroUDBCModelDefinition;
import udms.core.udbc.server.avro.impl.AvroULProcessor;
import udms.core.udbc.server.avro.impl.AvroUUID;
import udms.core.udbc.server.exception.CursorNotFoundException;
import udms.core.udbc.server.impl.ParseException;
import udms.core.udbc.server.impl.TokenMgrError;
import udms.core.udbc.server.impl.ULProcessorImpl;
import udms.core.udbc.session.exception.SessionExpiredException;
import udms.core.udbc.session.exception.SessionNotFoundException;
import udms.core.utils.ObjectUtils;

/**
 * AvroULProcessor 实现类
 */
public enum AvroULProcessorImpl implements AvroULProcessor {
	/**
	 * The enum's only constant is the one shared instance; the JVM creates it, with its three
	 * fields, once, when the enum class is initialised, so every Avro call runs against the same
	 * delegate and converter.
	 */
	instance;

	/**
	 * The logger is named after the AvroULProcessor interface, not this enum, so logging
	 * configuration keyed on the interface's class name is what controls these error entries.
	 */
	private Logger log = Logger.getLogger(AvroULProcessor.class);
	/**
	 * Every operation is performed by this delegate; methods here only adapt arguments, results
	 * and exceptions around it, so behaviour such as session validation belongs to it.
	 */
	private ULProcessorImpl ulProcessor = ULProcessorImpl.instance;
	/**
	 * Its overloaded convert methods are chosen at compile time from the static type of the
	 * argument. In each catch clause the declared exception type therefore decides which Avro
	 * exception is built, and merging clauses into a multi-catch or widening a clause's type would
	 * change or break the overload picked.
	 */
	private UDBCConverter converter = UDBCConverter.instance;

	/*
	 * 预处理SQL，返回语句ID
	 */
	@Override
	public AvroUUID prepareStatement(AvroUUID sessionId, CharSequence preusql) throws AvroSessionExpiredException,
			AvroSessionNotFoundException, AvroTokenMgrException {
		// The session id and statement text are converted, the delegate prepares the statement,
		// and the returned id is converted back to an AvroUUID. The StringWriter and PrintWriter
		// are created before the try so every catch clause can render a stack trace into text.
		StringWriter errorInfo = new StringWriter();
		PrintWriter error = new PrintWriter(errorInfo);
		try {
			return converter.convert(ulProcessor.prepareStatement(converter.convert(sessionId),
					converter.convert(preusql)));
		} catch (SessionExpiredException e) {
			// Printing the trace into errorInfo and logging that string puts the whole trace in
			// one log entry. PrintWriter built on a Writer writes straight through to the
			// StringWriter, so closing it afterwards loses nothing. These steps recur in every
			// catch clause below.
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			// Only the converted exception leaves the method, so the remote caller sees the Avro
			// type declared in the throws clause, not the server exception.
			throw converter.convert(e);
		} catch (SessionNotFoundException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (TokenMgrError e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		}
	}

	/*
	 * 执行更新命令
	 */
	@Override
	public int executeUpdate(final AvroUUID sessionId, final CharSequence usql) throws AvroParseException,
			AvroException, AvroTokenMgrException {
		// The delegate's int result needs no conversion and is returned unchanged; only the
		// session id and statement text are converted.
		StringWriter errorInfo = new StringWriter();
		PrintWriter error = new PrintWriter(errorInfo);
		try {
			return ulProcessor.executeUpdate(converter.convert(sessionId), converter.convert(usql));
		} catch (ParseException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (Exception e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (TokenMgrError e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		}
	}

	/*
	 * 预处理 SQL 插入语句，提取相关元数据
	 */
	@Override
	public Map<CharSequence, List<CharSequence>> preInsert(AvroUUID sessionId, CharSequence usql)
			throws AvroParseException, AvroSessionExpiredException, AvroSessionNotFoundException, AvroTokenMgrException {
		// The delegate's metadata map is rebuilt by convertToAvroStringMap into the
		// CharSequence-keyed map of lists the interface declares. There is no catch (Exception)
		// here, so runtime exceptions propagate to the Avro layer without this method logging
		// them.
		StringWriter errorInfo = new StringWriter();
		PrintWriter error = new PrintWriter(errorInfo);
		try {
			return converter.convertToAvroStringMap(ulProcessor.preInsert(converter.convert(sessionId),
					converter.convert(usql)));
		} catch (ParseException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (SessionExpiredException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (SessionNotFoundException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (TokenMgrError e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		}
	}

	/*
	 * 预处理 SQL 查询语句，提取相关元数据
	 */
	@Override
	public List<CharSequence> preSelect(AvroUUID sessionId, CharSequence usql) throws AvroParseException,
			AvroSessionExpiredException, AvroSessionNotFoundException, AvroException, AvroTokenMgrException {
		// The delegate's result is copied into a new ArrayList so it matches the declared
		// List<CharSequence> return type; an empty result gives an empty list.
		StringWriter errorInfo = new StringWriter();
		PrintWriter error = new PrintWriter(errorInfo);
		try {
			return new ArrayList<>(ulProcessor.preSelect(converter.convert(sessionId), converter.convert(usql)));
		} catch (ParseException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (SessionExpiredException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (SessionNotFoundException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (Exception e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (TokenMgrError e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		}
	}

	/*
	 * 下载二进制数据
	 */
	@Override
	public AvroUDBCBlobName getBlob(AvroUUID sessionId, CharSequence usql) throws AvroParseException, AvroException,
			AvroTokenMgrException {
		// Only a converted AvroUDBCBlobName comes back from the statement here. Blob contents as
		// ByteBuffers are returned by getBlobByCDSId, which uses a different delegate overload.
		StringWriter errorInfo = new StringWriter();
		PrintWriter error = new PrintWriter(errorInfo);
		try {
			return converter.convert(ulProcessor.getBlob(converter.convert(sessionId), converter.convert(usql)));
		} catch (ParseException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (Exception e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (TokenMgrError e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		}

	}

	/*
	 * 导出元数据
	 */
	@Override
	public AvroUDBCModelDefinition exportXML(AvroUUID sessionId, CharSequence usql) throws AvroParseException,
			AvroException, AvroTokenMgrException {
		// The delegate's model definition is converted into an AvroUDBCModelDefinition. The catch
		// list matches getBlob: parse errors, any other Exception, and TokenMgrError are each
		// logged and converted separately.
		StringWriter errorInfo = new StringWriter();
		PrintWriter error = new PrintWriter(errorInfo);
		try {
			return converter.convert(ulProcessor.exportXML(converter.convert(sessionId), converter.convert(usql)));
		} catch (ParseException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (Exception e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (TokenMgrError e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		}
	}

	/*
	 * 导入元数据
	 */
	@Override
	public Void importXML(AvroUUID sessionId, Map<CharSequence, ByteBuffer> inputStreamMap)
			throws AvroSessionExpiredException, AvroSessionNotFoundException, AvroException, AvroTokenMgrException {
		StringWriter errorInfo = new StringWriter();
		PrintWriter error = new PrintWriter(errorInfo);
		// Each ByteBuffer value is wrapped in ZooKeeper's ByteBufferInputStream under its
		// converted String key so the delegate can read each upload as a stream. For example, {k
		// -> 120-byte buffer} becomes {k -> stream over those 120 bytes}; an empty input map gives
		// an empty stream map.
		Map<String, InputStream> map = new HashMap<>();
		for (CharSequence charSequence : inputStreamMap.keySet()) {
			map.put(converter.convert(charSequence), new ByteBufferInputStream(inputStreamMap.get(charSequence)));
		}
		// Only the delegate call is guarded. The map conversion above runs outside the try, so a
		// failure there propagates without being logged here.
		try {
			ulProcessor.importXML(converter.convert(sessionId), map);
			// The interface declares a Void return, and null is the only value of that type, so
			// success is signalled by returning null.
			return null;
		} catch (SessionExpiredException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (SessionNotFoundException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (Exception e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (TokenMgrError e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		}
	}

	/*
	 * 显示命令
	 */
	@Override
	public CharSequence executeShow(AvroUUID sessionId, CharSequence usql) throws AvroParseException, AvroException,
			AvroTokenMgrException {
		// The delegate's textual result is returned as is, since a String is already a
		// CharSequence; only the inputs are converted.
		StringWriter errorInfo = new StringWriter();
		PrintWriter error = new PrintWriter(errorInfo);
		try {
			return ulProcessor.executeShow(converter.convert(sessionId), converter.convert(usql));
		} catch (ParseException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (Exception e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (TokenMgrError e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		}
	}

	/*
	 * 执行预处理语句
	 */
	@Override
	public AvroUUID executePreapareQuery(AvroUUID sessionId, AvroUUID id, List<CharSequence> values)
			throws AvroRemoteException {
		// Converts the session id, the prepared statement id and each parameter value, runs the
		// prepared statement on the delegate, and converts the returned id back. There is no try
		// block, so any exception from the conversions or the delegate reaches the Avro layer
		// without being logged or mapped here.
		return converter.convert(ulProcessor.executePreapareQuery(converter.convert(sessionId), converter.convert(id),
				converter.convert(values)));
	}

	/*
	 * 执行查询命令，返回游标ID或基本值列表
	 */
	@Override
	public AvroCursorIdOrPrimitiveValueList executeQuery(AvroUUID sessionId, CharSequence usql,
			Map<CharSequence, ByteBuffer> blobMap) throws AvroNameSpaceNotFoundException, AvroCTSNotFoundException,
			AvroFeatureNameNotFoundException, AvroBlobException, AvroIllegalFeatureValueException,
			AvroInvalidCDSException, AvroFeatureTypeNotFoundException, AvroTypeException, AvroCDSException,
			AvroIOException, AvroCDSLockedException, AvroParseException, AvroException, AvroTokenMgrException {
		// The uploaded blobs arrive as single ByteBuffers keyed by name and are converted by
		// convertToBlobMap, unlike insert and updateCDS, which take lists of buffers per key.
		StringWriter errorInfo = new StringWriter();
		PrintWriter error = new PrintWriter(errorInfo);
		try {
			// The blob map is converted inside the try, unlike in importXML, so a conversion
			// failure is caught by the Exception clause below and logged.
			return converter.convert(ulProcessor.executeQuery(converter.convert(sessionId), converter.convert(usql),
					converter.convertToBlobMap(blobMap)));
		} catch (NameSpaceNotFoundException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (CTSNotFoundException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (FeatureNameNotFoundException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (BlobException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (IllegalFeatureValueException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (InvalidCDSException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (FeatureTypeNotFoundException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (TypeException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (CDSException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (CDSLockedException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (IOException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (ParseException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (Exception e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (TokenMgrError e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		}
	}

	/**
	 * Releases the cursor on the delegate and returns the null required by Void. Only
	 * cursor-not-found and the two session exceptions are caught; anything else propagates without
	 * being logged here.
	 */
	@Override
	public Void deleteCursor(AvroUUID sessionId, AvroUUID cursorID) throws AvroCursorNotFoundException,
			AvroSessionExpiredException, AvroSessionNotFoundException, AvroException {
		StringWriter errorInfo = new StringWriter();
		PrintWriter error = new PrintWriter(errorInfo);
		try {
			ulProcessor.deleteCursor(converter.convert(sessionId), converter.convert(cursorID));
			return null;
		} catch (CursorNotFoundException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (SessionExpiredException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (SessionNotFoundException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		}
	}

	/*
	 * 根据cursorID和num，返回指定数量的结果值
	 */
	@Override
	public List<List<ByteBuffer>> fetch(AvroUUID sessionId, AvroUUID cursorID, int num)
			throws AvroCursorNotFoundException, AvroSessionExpiredException, AvroSessionNotFoundException,
			AvroFeatureNameExistsException {

		// Each returned row is a list of ByteBuffers: element 0 is the converted CDSId, and each
		// later element is one feature value encoded by its FeatureType's value type.
		List<List<ByteBuffer>> avroCDSs = new ArrayList<>();
		StringWriter errorInfo = new StringWriter();
		PrintWriter error = new PrintWriter(errorInfo);

		try {

			// The delegate returns this call's rows as List<Object>, each with the CDSId in slot 0
			// and feature values in the following slots.
			List<List<Object>> cdss = ulProcessor.fetch(converter.convert(sessionId), converter.convert(cursorID), num);

			// The feature types are looked up on every call using the same cursor id. Values are
			// matched to types by position, not by name, so this map's iteration order must match
			// the column order of each row.
			Map<String, FeatureType> featuretypes = ulProcessor.getCTSFeature(converter.convert(sessionId),
					converter.convert(cursorID));

			for (List<Object> cds : cdss) {
				List<ByteBuffer> byteBuffers = new ArrayList<>();
				System.out.println(((CDSId) cds.get(0)).toString());
				// The cast requires slot 0 to hold a CDSId; otherwise a ClassCastException
				// escapes, because it is not among the caught types.
				byteBuffers.add(converter.convert((CDSId) cds.get(0)));

				// i starts at 1 to skip the id slot. Example: with feature types iterated as name
				// then size, and the row [id, "x", 3], name encodes "x" from slot 1 and size
				// encodes 3 from slot 2, giving three buffers. A row shorter than one plus the
				// number of feature types throws IndexOutOfBoundsException.
				int i = 1;
				for (FeatureType featureType : featuretypes.values()) {
					// toBytes serializes the raw value according to the feature's value type, and
					// the converter overload for its result supplies the ByteBuffer added to the
					// row.
					byteBuffers.add(converter.convert(featureType.getValueType().toBytes(cds.get(i++))));
				}

				avroCDSs.add(byteBuffers);
			}
			// If the delegate returns no rows, the outer list is empty; rows keep the order the
			// delegate gave them.
			return avroCDSs;

		} catch (CursorNotFoundException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (SessionExpiredException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (SessionNotFoundException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		}
	}

	/**
	 * 判断游标是否指向最后一个
	 */
	@Override
	public boolean isCursorLast(AvroUUID sessionId, AvroUUID cursorID) throws AvroCursorNotFoundException,
			AvroSessionExpiredException, AvroSessionNotFoundException {

		// A pass-through: the boolean needs no conversion, so only the two ids are converted and
		// the three failure kinds translated.
		StringWriter errorInfo = new StringWriter();
		PrintWriter error = new PrintWriter(errorInfo);

		try {

			return ulProcessor.isCursorLast(converter.convert(sessionId), converter.convert(cursorID));

		} catch (CursorNotFoundException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (SessionExpiredException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (SessionNotFoundException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		}
	}

	/**
	 * 移动游标位置
	 */
	@Override
	public Void setCursorPosition(AvroUUID sessionId, AvroUUID cursorID, int position) throws AvroCursorNotFoundException,
			AvroSessionExpiredException, AvroSessionNotFoundException {

		// The position int is passed unchanged; this method does no range check on it, so any
		// bounds handling is left to the delegate.
		StringWriter errorInfo = new StringWriter();
		PrintWriter error = new PrintWriter(errorInfo);

		try {

			ulProcessor.setCursorPosition(converter.convert(sessionId), converter.convert(cursorID), position);

			return null;

		} catch (CursorNotFoundException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (SessionExpiredException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (SessionNotFoundException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		}
	}

	/**
	 * 返回Cursor大小
	 */
	@Override
	public int getCursorSize(AvroUUID sessionId, AvroUUID cursorID) throws AvroCursorNotFoundException,
			AvroSessionExpiredException, AvroSessionNotFoundException {

		// Returns the delegate's int unchanged; only the ids are converted.
		StringWriter errorInfo = new StringWriter();
		PrintWriter error = new PrintWriter(errorInfo);

		try {

			return ulProcessor.getCursorSize(converter.convert(sessionId), converter.convert(cursorID));

		} catch (CursorNotFoundException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (SessionExpiredException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (SessionNotFoundException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		}
	}

	/*
	 * 从客户端添加插件 Plugin，同时上传相应的 PluginInfo 信息，PluginInfo 是描述 Plugin 的元数据
	 */
	@Override
	public Void addPlugin(AvroUUID sessionId, AvroPluginInfo info, ByteBuffer buffer) throws AvroSessionExpiredException,
			AvroSessionNotFoundException, AvroPluginPoolException, AvroPluginInfoException, AvroIOException,
			AvroNoPermissionException, AvroTokenMgrException {
		// The plugin metadata and its binary payload are converted separately and handed to the
		// delegate in one call. Session, pool, plugin-info, I/O, permission and token failures
		// each map to their own Avro exception.
		StringWriter errorInfo = new StringWriter();
		PrintWriter error = new PrintWriter(errorInfo);
		try {
			ulProcessor.addPlugin(converter.convert(sessionId), converter.convert(info), converter.convert(buffer));
			return null;
		} catch (SessionExpiredException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (SessionNotFoundException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (PluginPoolException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (PluginInfoException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (IOException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (NoPermissionException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (TokenMgrError e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		}
	}

	/*
	 * 插入操作，返回转换为ByteBuffer的插入结果
	 */
	@Override
	public ByteBuffer insert(AvroUUID sessionId, CharSequence usql,
			Map<CharSequence, List<ByteBuffer>> blobMap) throws AvroBlobException, AvroIOException,
			AvroParseException, AvroException, AvroTokenMgrException {
		// Each blob key maps to a list of ByteBuffers, converted by convertToBlobsMap inside the
		// try so conversion failures are logged too. The delegate's result is converted into a
		// single ByteBuffer for the reply.
		StringWriter errorInfo = new StringWriter();
		PrintWriter error = new PrintWriter(errorInfo);

		try {
			return converter.convert(ulProcessor.insert(converter.convert(sessionId), converter.convert(usql),
					converter.convertToBlobsMap(blobMap)));

		} catch (BlobException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (IOException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (ParseException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (Exception e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (TokenMgrError e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		}

	}

	/*
	 * 预处理 SQL 更新语句，提取相关元数据
	 */
	@Override
	public Map<CharSequence, List<CharSequence>> preUpdate(AvroUUID sessionId, CharSequence usql)
			throws AvroParseException, AvroSessionExpiredException, AvroSessionNotFoundException, AvroTokenMgrException,
			AvroException {
		// Same flow as preInsert, but with an added catch (Exception), so failures outside the
		// listed types are also logged and sent as the generic Avro error.
		StringWriter errorInfo = new StringWriter();
		PrintWriter error = new PrintWriter(errorInfo);
		try {
			return converter.convertToAvroStringMap(ulProcessor.preUpdate(converter.convert(sessionId),
					converter.convert(usql)));
		} catch (ParseException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (SessionExpiredException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (SessionNotFoundException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (Exception e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (TokenMgrError e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		}

	}

	/**
	 * 执行更新命令
	 */
	@Override
	public int updateCDS(AvroUUID sessionId, CharSequence usql,
			Map<CharSequence, List<ByteBuffer>> blobMap) throws AvroBlobException, AvroIOException,
			AvroParseException, AvroException, AvroTokenMgrException {
		// Blobs are handled as in insert, but the delegate's int result is returned unchanged
		// instead of being converted to a buffer.
		StringWriter errorInfo = new StringWriter();
		PrintWriter error = new PrintWriter(errorInfo);

		try {

			return ulProcessor.updateCDS(converter.convert(sessionId), converter.convert(usql),
					converter.convertToBlobsMap(blobMap));
		} catch (BlobException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (IOException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (ParseException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (Exception e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (TokenMgrError e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		}

	}

	/**
	 * Uses the delegate's three-argument getBlob, which takes a CDS id string and a feature name
	 * instead of a statement, and converts the returned blobs into a list of ByteBuffers. A single
	 * catch (Exception) handles every failure, so session, store and I/O errors all reach the
	 * caller through the Exception overload, as the generic AvroException.
	 */
	@Override
	public List<ByteBuffer> getBlobByCDSId(AvroUUID sessionId, CharSequence cdsid, CharSequence featureName) throws AvroException {
		StringWriter errorInfo = new StringWriter();
		PrintWriter error = new PrintWriter(errorInfo);

		try {

			return converter.convertToAvroBlobs(ulProcessor.getBlob(converter.convert(sessionId), converter.convert(cdsid),
					converter.convert(featureName)));

		} catch (Exception e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		}

	}

	/**
	 * 获取所有 namespace 的名称
	 */
	@Override
	public List<CharSequence> listNamespace(AvroUUID sessionId) throws AvroSessionExpiredException,
			AvroSessionNotFoundException {
		// Namespace names from the delegate are converted to a list of CharSequence by
		// convertToAvroStrings; only the two session exceptions are caught.
		StringWriter errorInfo = new StringWriter();
		PrintWriter error = new PrintWriter(errorInfo);
		try {

			return converter.convertToAvroStrings(ulProcessor.listNamespace(converter.convert(sessionId)));

		} catch (SessionExpiredException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (SessionNotFoundException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		}
	}

	/**
	 * 列出特定 namespace 中的 cts 的名称
	 */
	@Override
	public List<AvroQName> listCTS(AvroUUID sessionId, CharSequence namespace) throws AvroNameSpaceNotFoundException,
			AvroSessionExpiredException, AvroSessionNotFoundException {
		// The namespace name is converted before the lookup, and the delegate's qualified names
		// are turned into AvroQName objects by convertToAvroQNames.
		StringWriter errorInfo = new StringWriter();
		PrintWriter error = new PrintWriter(errorInfo);
		try {

			return converter.convertToAvroQNames(ulProcessor.listCTS(converter.convert(sessionId), converter.convert(namespace)));

		} catch (NameSpaceNotFoundException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (SessionExpiredException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (SessionNotFoundException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		}

	}

	/**
	 * 列出特定 namespace 中的 FEATURETYPE 的名称
	 */
	@Override
	public List<AvroQName> listFeatureType(AvroUUID sessionId, CharSequence namespace) throws AvroNameSpaceNotFoundException,
			AvroSessionExpiredException, AvroSessionNotFoundException {

		// Same flow as listCTS, but for the feature types of the namespace, with the same three
		// caught failure kinds.
		StringWriter errorInfo = new StringWriter();
		PrintWriter error = new PrintWriter(errorInfo);

		try {

			return converter.convertToAvroQNames(ulProcessor.listFeatureType(converter.convert(sessionId),
					converter.convert(namespace)));

		} catch (NameSpaceNotFoundException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (SessionExpiredException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (SessionNotFoundException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		}

	}

	/**
	 * 列出所有的 Analysis DEFINITION
	 */
	@Override
	public List<AvroDefinition> listAnalysisDefinition(AvroUUID sessionId) throws AvroTaskModelException,
			AvroDefinitionException, AvroSessionExpiredException, AvroSessionNotFoundException {

		// The delegate's definitions are converted into AvroDefinition objects; task-model and
		// definition errors have their own Avro exceptions besides the two session ones.
		StringWriter errorInfo = new StringWriter();
		PrintWriter error = new PrintWriter(errorInfo);

		try {

			return converter.convertToAvroDefinitions(ulProcessor.listAnalysisDefinition(converter.convert(sessionId)));

		} catch (TaskModelException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (DefinitionException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (SessionExpiredException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (SessionNotFoundException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		}

	}

	/**
	 * 列出所有的 Index DEFINITION
	 */
	@Override
	public List<AvroDefinition> listIndexDefinition(AvroUUID sessionId) throws AvroTaskModelException,
			AvroDefinitionException, AvroSessionExpiredException, AvroSessionNotFoundException {

		// Identical to listAnalysisDefinition except for the delegate method called.
		StringWriter errorInfo = new StringWriter();
		PrintWriter error = new PrintWriter(errorInfo);

		try {

			return converter.convertToAvroDefinitions(ulProcessor.listIndexDefinition(converter.convert(sessionId)));

		} catch (TaskModelException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (DefinitionException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (SessionExpiredException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (SessionNotFoundException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		}

	}

	/**
	 * 列出所有的 Analysis PLUGIN 的信息
	 */
	@Override
	public List<AvroPluginInfo> listAnalysisPlugin(AvroUUID sessionId) throws AvroSessionExpiredException, AvroSessionNotFoundException {
		// Plugin infos are converted in bulk by convertToAvroPluginInfos. Only the session
		// exceptions are caught, so anything else escapes without being logged here.
		StringWriter errorInfo = new StringWriter();
		PrintWriter error = new PrintWriter(errorInfo);

		try {

			return converter.convertToAvroPluginInfos(ulProcessor.listAnalysisPlugin(converter.convert(sessionId)));

		} catch (SessionExpiredException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (SessionNotFoundException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		}
	}

	/**
	 * 列出所有的 Index Plugin 的信息
	 */
	@Override
	public List<AvroPluginInfo> listIndexPlugin(AvroUUID sessionId) throws AvroSessionExpiredException, AvroSessionNotFoundException {

		// Same as listAnalysisPlugin, but reading the index plugin list.
		StringWriter errorInfo = new StringWriter();
		PrintWriter error = new PrintWriter(errorInfo);

		try {

			return converter.convertToAvroPluginInfos(ulProcessor.listIndexPlugin(converter.convert(sessionId)));

		} catch (SessionExpiredException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (SessionNotFoundException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		}
	}

	/**
	 * 获取CTS
	 */
	@Override
	public AvroCTS getCTS(AvroUUID sessionId, AvroQName ctsName) throws AvroNameSpaceNotFoundException,
			AvroCTSNotFoundException, AvroSessionExpiredException, AvroSessionNotFoundException, AvroNoPermissionException,
			AvroIOException {

		// Looks up a CTS by its converted qualified name and converts the result for the client.
		// Lookup, I/O, session and permission failures each have their own clause.
		StringWriter errorInfo = new StringWriter();
		PrintWriter error = new PrintWriter(errorInfo);

		try {

			return converter.convert(ulProcessor.getCTS(converter.convert(sessionId), converter.convert(ctsName)));

		} catch (NameSpaceNotFoundException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (CTSNotFoundException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (IOException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (SessionExpiredException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (SessionNotFoundException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (NoPermissionException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		}

	}

	/**
	 * 获取FeatureType
	 */
	@Override
	public AvroFeatureType getFeatureType(AvroUUID sessionId, AvroQName featuretype) throws AvroNameSpaceNotFoundException,
			AvroFeatureTypeNotFoundException, AvroSessionExpiredException, AvroSessionNotFoundException {

		// Looks up a feature type by qualified name; a missing namespace and a missing feature
		// type are reported as separate Avro exceptions.
		StringWriter errorInfo = new StringWriter();
		PrintWriter error = new PrintWriter(errorInfo);

		try {

			return converter.convert(ulProcessor.getFeatureType(converter.convert(sessionId), converter.convert(featuretype)));

		} catch (NameSpaceNotFoundException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (FeatureTypeNotFoundException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (SessionExpiredException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (SessionNotFoundException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		}

	}

	/**
	 * 根据CDSID获得CDS实体
	 */
	@Override
	public AvroCDS getCDS(AvroUUID sessionId, CharSequence cdsid) throws AvroCDSNotFoundException, AvroCDSLockedException,
			AvroNameSpaceNotFoundException, AvroCTSNotFoundException, AvroTypeException, AvroCDSException,
			AvroIllegalFeatureValueException, AvroIOException, AvroSessionExpiredException, AvroSessionNotFoundException,
			AvroNoPermissionException {
		// The CDS id arrives as text and is converted before the lookup. The eleven catch clauses
		// below correspond one to one to the eleven Avro exceptions in the throws list.
		StringWriter errorInfo = new StringWriter();
		PrintWriter error = new PrintWriter(errorInfo);

		try {

			return converter.convert(ulProcessor.getCDS(converter.convert(sessionId), converter.convert(cdsid)));

		} catch (CDSNotFoundException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (CDSLockedException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (NameSpaceNotFoundException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (CTSNotFoundException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (TypeException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (CDSException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (IllegalFeatureValueException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (IOException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (SessionExpiredException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (SessionNotFoundException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (NoPermissionException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		}

	}

	/**
	 * 获取游标结果中的 FeatureType
	 */
	@Override
	public AvroFeatures getCTSFeature(AvroUUID sessionId, AvroUUID cursorID) throws AvroRemoteException,
			AvroSessionExpiredException, AvroSessionNotFoundException {

		// Uses the same delegate lookup as fetch, exposing the cursor's feature names and types to
		// the client.
		StringWriter errorInfo = new StringWriter();
		PrintWriter error = new PrintWriter(errorInfo);

		try {

			Map<String, FeatureType> ctsFeatures = ulProcessor.getCTSFeature(converter.convert(sessionId),
					converter.convert(cursorID));
			// Two parallel lists are filled in one pass over the map, so avroStrings.get(k) names
			// the feature whose type is avroFeatureTypes.get(k). Example: {a -> T1, b -> T2},
			// iterated in that order, gives [a, b] and [T1, T2]. When the delegate returns maps
			// with the same iteration order, these line up with fetch's row elements 1..n.
			AvroFeatures avroFeatures = new AvroFeatures();
			avroFeatures.avroFeatureTypes = new ArrayList<>();
			avroFeatures.avroStrings = new ArrayList<>();
			for (Map.Entry<String, FeatureType> e : ctsFeatures.entrySet()) {
				avroFeatures.avroStrings.add(converter.convert(e.getKey()));
				avroFeatures.avroFeatureTypes.add(converter.convert(e.getValue()));
			}

			return avroFeatures;

		} catch (SessionExpiredException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (SessionNotFoundException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		}
	}

	/**
	 * Starts a transaction on the delegate for the session. commit and rollback take only the
	 * session id, so they act on whatever transaction the delegate keeps for that session.
	 */
	@Override
	public Void beginTransaction(AvroUUID sessionId) throws AvroRemoteException, AvroTransactionIdAssignException,
			AvroTransactionException, AvroSessionExpiredException, AvroSessionNotFoundException {
		StringWriter errorInfo = new StringWriter();
		PrintWriter error = new PrintWriter(errorInfo);
		try {
			ulProcessor.beginTransaction(converter.convert(sessionId));
			return null;
		} catch (TransactionIdAssignException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (TransactionException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (SessionExpiredException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (SessionNotFoundException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		}
	}

	/**
	 * Commits through the delegate and returns null for Void. NullTransactionException is caught
	 * here and in rollback, but not in beginTransaction.
	 */
	@Override
	public Void commit(AvroUUID sessionId) throws AvroRemoteException, AvroTransactionCommitFailException,
			AvroSessionExpiredException, AvroSessionNotFoundException {
		StringWriter errorInfo = new StringWriter();
		PrintWriter error = new PrintWriter(errorInfo);
		try {
			ulProcessor.commit(converter.convert(sessionId));
			return null;
		} catch (TransactionCommitFailException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (SessionExpiredException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (SessionNotFoundException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (NullTransactionException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		}
	}

	/**
	 * Mirrors commit: a rollback failure, either session exception, or NullTransactionException is
	 * logged and converted.
	 */
	@Override
	public Void rollback(AvroUUID sessionId) throws AvroRemoteException, AvroTransactionRollbackFailException,
			AvroSessionExpiredException, AvroSessionNotFoundException {
		StringWriter errorInfo = new StringWriter();
		PrintWriter error = new PrintWriter(errorInfo);
		try {
			ulProcessor.rollback(converter.convert(sessionId));
			return null;
		} catch (TransactionRollbackFailException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (SessionExpiredException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (SessionNotFoundException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (NullTransactionException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		}
	}

	/**
	 * Fetches one analysis definition by converted name. DefinitionNotFoundException has its own
	 * clause ahead of DefinitionException, so it reaches the client as its own Avro type.
	 */
	@Override
	public AvroDefinition getAnalysisDefinition(AvroUUID sessionId, CharSequence definitionName) throws AvroRemoteException,
			AvroDefinitionNotFoundException, AvroDefinitionException, AvroIOException, AvroSessionExpiredException,
			AvroSessionNotFoundException, AvroNoPermissionException {
		StringWriter errorInfo = new StringWriter();
		PrintWriter error = new PrintWriter(errorInfo);
		try {
			return converter.convert(ulProcessor.getAnalysisDefinition(converter.convert(sessionId),
					converter.convert(definitionName)));
		} catch (DefinitionNotFoundException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (DefinitionException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (IOException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (SessionExpiredException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (SessionNotFoundException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (NoPermissionException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		}
	}

	/**
	 * Identical to getAnalysisDefinition except that it calls the delegate's index-definition
	 * lookup.
	 */
	@Override
	public AvroDefinition getIndexDefinition(AvroUUID sessionId, CharSequence definitionName) throws AvroRemoteException,
			AvroDefinitionNotFoundException, AvroDefinitionException, AvroIOException, AvroSessionExpiredException,
			AvroSessionNotFoundException, AvroNoPermissionException {
		StringWriter errorInfo = new StringWriter();
		PrintWriter error = new PrintWriter(errorInfo);
		try {
			return converter.convert(ulProcessor.getIndexDefinition(converter.convert(sessionId),
					converter.convert(definitionName)));
		} catch (DefinitionNotFoundException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (DefinitionException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (IOException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (SessionExpiredException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (SessionNotFoundException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (NoPermissionException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		}
	}

	/**
	 * Returns the CTS definition as strings converted to CharSequence. Only I/O, session and
	 * permission failures are caught; any other exception propagates without being logged.
	 */
	@Override
	public List<CharSequence> getCTSDefinition(AvroUUID sessionId, AvroQName ctsName) throws AvroRemoteException,
			AvroIOException, AvroSessionExpiredException, AvroSessionNotFoundException, AvroNoPermissionException {
		StringWriter errorInfo = new StringWriter();
		PrintWriter error = new PrintWriter(errorInfo);
		try {
			return converter.convertToAvroStrings(ulProcessor.getCTSDefinition(converter.convert(sessionId),
					converter.convert(ctsName)));
		} catch (IOException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (SessionExpiredException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (SessionNotFoundException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (NoPermissionException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		}
	}

	/**
	 * The state returned by the delegate is converted to a CharSequence; a missing definition has
	 * its own Avro exception.
	 */
	@Override
	public CharSequence getDefinitionState(AvroUUID sessionId, CharSequence definitionId) throws AvroRemoteException,
			AvroDefinitionNotFoundException, AvroIOException, AvroSessionExpiredException, AvroSessionNotFoundException,
			AvroNoPermissionException {
		StringWriter errorInfo = new StringWriter();
		PrintWriter error = new PrintWriter(errorInfo);
		try {
			return converter.convert(ulProcessor.getDefinitionState(converter.convert(sessionId),
					converter.convert(definitionId)));
		} catch (DefinitionNotFoundException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (IOException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (SessionExpiredException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (SessionNotFoundException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (NoPermissionException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		}
	}

	/**
	 * Fetches the info for a named index plugin and converts it; pool, I/O, session and permission
	 * failures are translated separately.
	 */
	@Override
	public AvroPluginInfo getIndexPluginInfo(AvroUUID sessionId, CharSequence pluginName) throws AvroRemoteException,
			AvroPluginPoolException, AvroIOException, AvroSessionExpiredException, AvroSessionNotFoundException,
			AvroNoPermissionException {
		StringWriter errorInfo = new StringWriter();
		PrintWriter error = new PrintWriter(errorInfo);
		try {
			return converter.convert(ulProcessor.getIndexPluginInfo(converter.convert(sessionId),
					converter.convert(pluginName)));
		} catch (PluginPoolException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (IOException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (SessionExpiredException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (SessionNotFoundException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (NoPermissionException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		}
	}

	/**
	 * Same as getIndexPluginInfo, but for analysis plugins.
	 */
	@Override
	public AvroPluginInfo getAnalysisPluginInfo(AvroUUID sessionId, CharSequence pluginName) throws AvroRemoteException,
			AvroPluginPoolException, AvroIOException, AvroSessionExpiredException, AvroSessionNotFoundException,
			AvroNoPermissionException {
		StringWriter errorInfo = new StringWriter();
		PrintWriter error = new PrintWriter(errorInfo);
		try {
			return converter.convert(ulProcessor.getAnalysisPluginInfo(converter.convert(sessionId),
					converter.convert(pluginName)));
		} catch (PluginPoolException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (IOException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (SessionExpiredException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (SessionNotFoundException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (NoPermissionException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		}
	}

	/**
	 * The reply is opaque bytes, not a typed Avro record: the delegate's counter object is
	 * serialized and wrapped as a ByteBuffer.
	 */
	@Override
	public ByteBuffer getTaskCounter(AvroUUID sessionId, AvroQName ctsName) throws AvroRemoteException, AvroIOException,
			AvroSessionExpiredException, AvroSessionNotFoundException {
		StringWriter errorInfo = new StringWriter();
		PrintWriter error = new PrintWriter(errorInfo);
		try {
			// ObjectUtils.objectToByte serializes the counter and the converter wraps the bytes.
			// An IOException raised during either step is caught by the clause below, just as one
			// from the delegate would be.
			return converter.convert(ObjectUtils.objectToByte(ulProcessor.getTaskCounter(converter.convert(sessionId),
					converter.convert(ctsName))));
		} catch (IOException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (SessionExpiredException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		} catch (SessionNotFoundException e) {
			e.printStackTrace(error);
			log.error(errorInfo);
			error.close();
			throw converter.convert(e);
		}
	}

}
