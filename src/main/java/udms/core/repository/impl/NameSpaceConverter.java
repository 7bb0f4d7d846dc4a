/*
 * Converts namespace definitions between XML files and the type manager, in both directions. On
 * import, ObjectFromXML parses every stream with dom4j into pending feature types and SimpleCTS
 * entries. It then checks that every referenced name resolves and reorders the CTS list so that
 * mixins come before the CTSs that use them. NameSpaceFromXML then creates the namespaces, feature
 * types and CTSs in that order. On export, XMLFromNameSpace loads a namespace's feature types and
 * CTSs from a TypeManager, and xmlFromNameSpace writes them to a file.
 */
package udms.core.repository.impl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

import udms.core.repository.api.CTS;
import udms.core.repository.api.FeatureType;
import udms.core.repository.api.MathType;
import udms.core.repository.api.QName;
import udms.core.repository.api.TypeManager;
import udms.core.repository.api.ValueType;
import udms.core.repository.exception.CTSException;
import udms.core.repository.exception.CTSExistsException;
import udms.core.repository.exception.CTSNotFoundException;
import udms.core.repository.exception.FeatureNameExistsException;
import udms.core.repository.exception.FeatureTypeExistsException;
import udms.core.repository.exception.FeatureTypeNotFoundException;
import udms.core.server.ServerBeansContainer;

public class NameSpaceConverter {
	/**
	 * Taken from ServerBeansContainer when the instance is constructed; used for every existence
	 * check and creation during import.
	 */
	private BaseTypeManager typeManager = (BaseTypeManager)ServerBeansContainer.getTypeManager();
	private List<String> namespaces=new ArrayList<String>();
	private List<SimpleCTS> CTSs=new ArrayList<SimpleCTS>();
	private List<FeatureType> featureTypes=new ArrayList<FeatureType>();
	/**
	 * Parallel to CTSs by index: during ordering it marks CTSs already placed as mixins, and
	 * during creation it marks CTSs already created.
	 */
	private List<Boolean> ctsFlag=new ArrayList<Boolean>();
	private List<Boolean> featureTypeFlag=new ArrayList<Boolean>();
	/**
	 * Ordered result built by getMixin and getCTSOrder before it replaces CTSs.
	 */
	private List<SimpleCTS> tempCTSs=new ArrayList<SimpleCTS>();
	
	/*dom4j解析XML得到CTS或FeatureType名后调用*/
	private QName stringToQName(String nameSpace,String qnameString){
		// A name containing ":" is treated as already qualified; otherwise the stream's namespace
		// is applied, e.g. "Car" in namespace "a" becomes QName("a", "Car").
		QName qName=null;
		if(qnameString.contains(":"))
			qName=new QName(qnameString);
		else
			qName=new QName(nameSpace, qnameString);
		return qName;
	}
	
	/*从dom4j解析XML得到的CTS元素中获取CTS信息，以SimpleCTS对象返回*/
	private SimpleCTS CTSFromElemt(String nameSpace,Element elemCTS) throws CTSExistsException, FeatureNameExistsException, CTSException{
		SimpleCTS simpleCTS=new SimpleCTS();
		QName cTSName=stringToQName(nameSpace, elemCTS.attributeValue("name"));
		
		// Duplicates are rejected against both the type manager and CTSs parsed so far, including
		// those from earlier streams in the same call.
		if(typeManager.hasCTSName(cTSName)||getCTS(CTSs, cTSName)!=null)
			throw new CTSExistsException(cTSName);
		else{
			simpleCTS.setcTSName(cTSName);
			
			String accessType = elemCTS.attributeValue("accessType");
			if(accessType!=null)
				simpleCTS.setAccessType(accessType);
			
			// Primary keys come from primaryKey child elements here, and features marked
			// primaryKey="true" are appended below.
			List<Element> elemPk=elemCTS.elements("primaryKey");
			List<String> primaryKey = new ArrayList<String>();
			if(elemPk!=null){
				for (Element e: elemPk){
					primaryKey.add(e.getTextTrim());
				}
				simpleCTS.setPrimaryKey(primaryKey);
			}
			
			List<Element> elemFts=elemCTS.elements("feature");
			if(elemFts!=null&&elemFts.size()>0){
				for(Element elemFt:elemFts){
					String featureName = elemFt.attributeValue("name");
					QName featureTypeName = null;
					String featureTypeString=elemFt.attributeValue("featureType");
					featureTypeName=stringToQName(nameSpace, featureTypeString);
					simpleCTS.addFeature(featureName, featureTypeName);
					String pk=elemFt.attributeValue("primaryKey");
					// Only the exact lowercase "true" counts here, whereas hierarchical and
					// multiValue accept any case.
					if(pk!=null&&pk.equals("true")){
						simpleCTS.addPrimaryKey(featureName);
					}
				}
			}
			List<Element> elemMixins=elemCTS.elements("mixin");			
			if(elemMixins!=null&&elemMixins.size()>0){						
				for(Element elemMixin:elemMixins){
					// Mixin elements that have child elements are ignored; withDefinition defaults
					// to false.
					if(elemMixin.isTextOnly()){
						QName mixinName = stringToQName(nameSpace, elemMixin.getTextTrim());
						String withDefinitionString = elemMixin.attributeValue("withDefinition");
						boolean withDef = false;
						if(withDefinitionString!=null&&withDefinitionString.equals("true")){
							withDef = true;
						}
						simpleCTS.addMixin(mixinName, withDef);
					}
				}
			}
		}
		return simpleCTS;
	}

	/*从dom4j解析XML得到的FeatureType元素中获取FeatureType信息，FeatureType对象返回*/
	private FeatureType featureTypeFromElement(String nameSpace,Element elemFt) throws Exception{
		FeatureType featureType=null;
		QName featureTypeQName=stringToQName(nameSpace, elemFt.attributeValue("name"));
		// Same duplicate rule as for CTSs: existing or already parsed names throw.
		if(typeManager.hasFeatureType(featureTypeQName)||getFeatureType(featureTypes, featureTypeQName)!=null)
			throw new FeatureTypeExistsException(featureTypeQName);
		else{
			boolean hierarchical = false;
			String strHierarchical=elemFt.attributeValue("hierarchical");
			if(strHierarchical!=null&&!strHierarchical.isEmpty()&&strHierarchical.equalsIgnoreCase("true")){
				hierarchical=true;
			}else{
				hierarchical=false;
			}
			boolean multiValue = false;
			String strMultiValue=elemFt.attributeValue("multiValue");
			if(strMultiValue!=null&&!strMultiValue.isEmpty()&&strMultiValue.equalsIgnoreCase("true")){
				multiValue = true;
			}else{
				multiValue=false;
			}
			String valueTypeName=elemFt.attributeValue("primitiveValueType");
			// primitiveValueType is required and upper-cased before lookup, so "link" and "LINK"
			// behave alike.
			ValueType valueType=typeManager.getValueType(valueTypeName.toUpperCase(), multiValue, hierarchical);
			// The linkCTS target is only recorded here; its existence is checked in
			// checkNameSpaces, because it may be defined later or in another stream.
			if(valueTypeName.equalsIgnoreCase("LINK")&&elemFt.attributeValue("linkCTS")!=null){				
				QName linkDataType=stringToQName(nameSpace, elemFt.attributeValue("linkCTS"));
				valueType.setCTSName(linkDataType);				
			}		
			featureType=typeManager.newFeatureType(featureTypeQName, valueType);
			// dimension, num and type are each optional. A non-numeric dimension or num throws
			// NumberFormatException, and an unknown type name throws IllegalArgumentException.
			if (valueTypeName.toUpperCase().equals(PrimitiveValueTypeName.VECTOR) || valueTypeName.toUpperCase().equals(PrimitiveValueTypeName.MATRIX)) {
				String dimension = elemFt.attributeValue("dimension");
				String num = elemFt.attributeValue("num");
				String type = elemFt.attributeValue("type");
				if(dimension!=null){
					featureType.setDimension(Integer.valueOf(dimension));
				}
				if (num != null){
					featureType.setNum(Integer.valueOf(num));
				}
				if (type != null){
					featureType.setType(MathType.valueOf(type.toUpperCase()));
				}
			}		
		}
		return featureType;
	}
	
	/*进行一些必要的检查，比如检查linkCTS在命名空间内是否存在等等*/
	private void checkNameSpaces() throws CTSNotFoundException, FeatureTypeNotFoundException, FeatureTypeExistsException, CTSExistsException{
		//检查featureType中的link名是否存在
		for(FeatureType ft:featureTypes){
			// Runs only after all streams are parsed, so a reference resolves if the name exists
			// either in the type manager or among the parsed entries.
			ValueType valueType=ft.getValueType();	
			if(valueType.getPrimitiveValueType().getName().equalsIgnoreCase("LINK")) {
				QName ctsName = valueType.getCTSName();
				if (ctsName != null &&!typeManager.hasCTSName(ctsName) && getCTS(CTSs, ctsName)==null)
					throw new CTSNotFoundException(ctsName);
			}
		}
		//检查CTS中的FeatureType/mixin名是否存在		
		for(SimpleCTS scts:CTSs){
			for(QName featureType:scts.getFeatures().values()){
				if(!typeManager.hasFeatureType(featureType)&&getFeatureType(featureTypes, featureType)==null)
					throw new FeatureTypeNotFoundException(featureType);
			}
			for(QName mixin:scts.getMixins()){
				if(!typeManager.hasCTSName(mixin)&&getCTS(CTSs, mixin)==null)
					throw new CTSNotFoundException(mixin);
			}
		}

	}
	
	/*递归算法，假设A的mixin是B,B的mixin是C，则顺序为C B A*/
	private void getMixin(SimpleCTS cts){
		// Depth-first: a mixin's own mixins are added before it. For A→B→C, getMixin(A) recurses
		// through B to C, then adds C, then B. Mixins that exist only in the type manager are not
		// in CTSs and are skipped.
		List<QName> mixins=cts.getMixins();
		for(QName qName:mixins){
			SimpleCTS scts=null;
			if((scts=getCTS(CTSs, qName))!=null){
				getMixin(scts);
				// Prevents a mixin shared by several CTSs from being added twice.
				if(!tempCTSs.contains(scts)){
					tempCTSs.add(scts);
					ctsFlag.set(CTSs.indexOf(scts), true);
				}
			}
		}
	}
	
	/*调用递归算法getMixin，并根据递归结果算出正确的CTS顺序*/
	private void getCTSOrder(){
		// After this loop, tempCTSs holds only CTSs used as mixins; the next loop appends the rest
		// in parsed order. Parsed [A,B,C] with A→B→C gives [C,B,A].
		for(int i=0;i<CTSs.size();i++){
			getMixin(CTSs.get(i));
		}
		for(int i=0;i<CTSs.size();i++){
			if(!ctsFlag.get(i)){
				tempCTSs.add(CTSs.get(i));
			}
		}
		// ctsFlag indexes refer to the old order after this; ObjectFromXML resets every flag right
		// afterwards.
		CTSs.clear();
		CTSs.addAll(tempCTSs);
	}
	
	/*dom4j解析XML，得到namespaces、featureTypes、CTSs集合*/
	@SuppressWarnings("rawtypes")
	public  void ObjectFromXML(List<InputStream> ins) throws Exception{
		for(InputStream in:ins){
			SAXReader reader = new SAXReader();
			//禁止解析外部实体
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document document = reader.read(in);  				
			Element elemRT = document.getRootElement();
			// The root element's name attribute is the namespace used for unqualified names in
			// this stream.
			String nameSpace = elemRT.attributeValue("name");
			namespaces.add(nameSpace);
			List<Element> elemCTSs = elemRT.elements("CTS");
			List<Element> elemFeatureTypes = elemRT.elements("featureType");	
			// Within a stream, feature types are parsed before CTSs. Any exception ends the whole
			// call, leaving already parsed entries in the lists.
			for(Element elemFt:elemFeatureTypes){				
				featureTypes.add(featureTypeFromElement(nameSpace, elemFt));	
				featureTypeFlag.add(false);
			}
			for (Element elemCTS:elemCTSs){
				CTSs.add(CTSFromElemt(nameSpace,elemCTS));
				ctsFlag.add(false);
			}
		}
		checkNameSpaces();
		getCTSOrder();
		// Reset so that the creation pass in NameSpaceFromXML treats every CTS as not yet created.
		for(int i=0;i<ctsFlag.size();i++){
			ctsFlag.set(i, false);
		}
	}
	
	/**
	 * Linear search by QName equality; returns null when no entry matches.
	 */
	private static FeatureType getFeatureType(List<FeatureType> featureTypes,QName featureType){
		for(FeatureType ft:featureTypes){
			QName featureTypeQName=ft.getFeatureTypeName();
			if(featureType.equals(featureTypeQName))
				return ft;
		}
		return null;
	}
	
	private static SimpleCTS getCTS(List<SimpleCTS> ctss,QName cts){
		for(SimpleCTS scts:ctss){
			QName ctsQName=scts.getcTSName();
			if(ctsQName.equals(cts))
				return scts;			
		}
		return null;
	}
	
	/**
	 * Each feature type is resolved from the type manager first, then from the parsed list. Mixin
	 * i is paired with withDefinition entry i.
	 */
	private void createCTS(QName CTSName) throws Exception{
		SimpleCTS scts=getCTS(CTSs, CTSName);
		CTS cts=typeManager.newCTS(CTSName);
		cts.setAcessType(scts.getAccessType());
		cts.setPrimaryKey(scts.getPrimaryKey());
		for(String featureName:scts.getFeatures().keySet()){
			QName featureTypeName=scts.getFeatures().get(featureName);
			FeatureType featureType=null;
			if(typeManager.hasFeatureType(featureTypeName))
				featureType=typeManager.getFeatureTypeByName(featureTypeName);
			else if((featureType=getFeatureType(featureTypes, featureTypeName))!=null){
				featureType=typeManager.createFeatureTypeFast(featureType);
				featureTypeFlag.set(featureTypes.indexOf(featureType), true);
			}else throw new FeatureTypeNotFoundException(featureTypeName);
			cts.addFeature(featureName, featureType);
		}
		for(int i=0;i<scts.getMixins().size();i++){
			QName mixinName=scts.getMixins().get(i);
			cts.addMixin(mixinName, scts.getWithDefinition().get(i));
		}
		typeManager.createCTSFast(cts);
		ctsFlag.set(CTSs.indexOf(scts), true);
	}
	/*创建namespace，并往命名空间中存入CTS、FeatureType*/
	@SuppressWarnings("rawtypes")
	public void NameSpaceFromXML(List<InputStream> ins) throws Exception{
		// All parsing and reference checks finish before anything is created, so a failure there
		// creates nothing in the type manager.
		this.ObjectFromXML(ins);
		//创建namespace
		for(String nameSpace:namespaces){
			// Existing namespaces are reused rather than recreated.
			if(!typeManager.hasNameSpace(nameSpace))
				typeManager.createNameSpace(nameSpace);
		}
		//创建featureType
		for(FeatureType featureType:featureTypes){
			typeManager.createFeatureTypeFast(featureType);
			featureTypeFlag.set(featureTypes.indexOf(featureType), true);
		}
		//创建CTS
		for(SimpleCTS scts:CTSs){
			if(!ctsFlag.get(CTSs.indexOf(scts)))
				createCTS(scts.getcTSName());
		}
	}
	
	
	/*根据命名空间创建XML文件*/
	public static void xmlFromNameSpace(String XMLPath, String nameSpace, List<CTS> ctsList, List<FeatureType> featureTypeList) throws IOException
	{
		// Names are written in qualified form through QName.toString, so re-importing them does
		// not depend on the root namespace.
		Document document = DocumentHelper.createDocument();//创建xml文件对象
		Element elemNameSpace = document.addElement("namespace").addAttribute("name", nameSpace);
		//添加featureTypes
		for (FeatureType ft: featureTypeList)
		{
			Element elemFT = elemNameSpace.addElement("featureType");
			elemFT.addAttribute("name", ft.getFeatureTypeName().toString());
			elemFT.addAttribute("primitiveValueType", ft.getValueType().getPrimitiveValueType().getName());
			elemFT.addAttribute("multiValue", String.valueOf(ft.getValueType().isMultiValue()));
			elemFT.addAttribute("hierarchical", String.valueOf(ft.getValueType().isHierarchical()));
			if(ft.getValueType().getPrimitiveValueType().getName().equals("LINK")){
				if(ft.getValueType().getCTSName()!=null)
					elemFT.addAttribute("linkCTS", ft.getValueType().getCTSName().toString());				
			}
			// Written for VECTOR and MATRIX, the types featureTypeFromElement reads them back for.
			if(ft.getValueType().getPrimitiveValueType().getName().equals(PrimitiveValueTypeName.VECTOR) || ft.getValueType().getPrimitiveValueType().getName().equals(PrimitiveValueTypeName.MATRIX)){
				elemFT.addAttribute("dimension", String.valueOf(ft.getDimension()));
				elemFT.addAttribute("num", String.valueOf(ft.getNum()));
				elemFT.addAttribute("type", ft.getType().name());
			}
		}
		
		//添加CTS
		for (CTS cts: ctsList)
		{
			// Unlike import, export always writes accessType.
			Element elemCTS = elemNameSpace.addElement("CTS").addAttribute("name", cts.getCTSName().toString()).addAttribute("accessType", cts.getAccessType().toString());
			List<String> primaryKey = cts.getPrimaryKey();
			for (String pk: primaryKey)
			{
				Element e = elemCTS.addElement("primaryKey");
				e.setText(pk);				
			}
			
			List<QName> mixins = cts.listMixins();
			cts.getWithDefinitionBoolean();
			for (int i =0;i<mixins.size();i++)
			{
				Element e = elemCTS.addElement("mixin");				
				e.setText(mixins.get(i).toString());
				e.addAttribute("withDefinition", String.valueOf(cts.getWithDefinitionBoolean().get(i)));
			}
			
			// Feature entries are taken from the map entry keyed by the CTS's own name.
			Map<String, FeatureType> features = cts.getFeaturesMap().get(cts.getCTSName());
			List<String> list = new ArrayList<String>();
			list.addAll(features.keySet());
			
			for (String feature : list)
			{
				elemCTS.addElement("feature").addAttribute("name", feature).addAttribute("featureType", features.get(feature).getFeatureTypeName().toString());
			}
		}
		// No indent string, newlines on, UTF-8 encoding, and CRLF line endings.
		OutputFormat format = new OutputFormat("", true, "utf-8");
		format.setLineSeparator("\r\n");
		XMLWriter writer = new XMLWriter(new FileOutputStream(new File(XMLPath)), format);
		// The finally block closes the file stream even when writing fails.
		try {
			writer.write(document);
		} finally {
			writer.close();
		}
	}
	/*从TypeManager读取命名空间中的FeatureType和CTS，并导出为XML文件*/
	public void XMLFromNameSpace(String nameSpace, TypeManager typeManager, String XMLPath) throws Exception{
		// Reads from the TypeManager passed in, not from the typeManager field.
		List<QName> featureTypeList=typeManager.listAllFeatureTypeNameByNamespace(nameSpace);
		List<FeatureType> featureTypes=new ArrayList<FeatureType>();
		for(QName featuerType:featureTypeList){
			featureTypes.add(typeManager.getFeatureTypeByName(featuerType));
		}
		List<QName> ctsList=typeManager.listAllCTSNameByNamespace(nameSpace);
		List<CTS> ctss=new ArrayList<CTS>();
		for(QName cts:ctsList){
			ctss.add(typeManager.getCTSByName(cts));
		}
		xmlFromNameSpace(XMLPath, nameSpace, ctss, featureTypes);
	}
}
