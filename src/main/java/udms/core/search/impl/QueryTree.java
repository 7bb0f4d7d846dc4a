/*
 * Turns a DOM query description into a tree of QueryNode objects and then annotates that tree in
 * place. initRootNode copies the top element's attributes onto the root, and creatQueryTree
 * recurses through child elements, making inner nodes for elements that nest further and leaves
 * otherwise. The parser and contain methods are separate recursive passes that set flags, lists
 * and counts on leaves. They share static maps on SearchEngine_Impl keyed as ctsname plus "_" plus
 * feature name. parserLinkTypeFCN fills ctsnameList, which parserIsLinkTypeSearch and addCtsGroup
 * read, so it has to run before them.
 */
package udms.core.search.impl;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import udms.core.process.model.impl.IndexDefinition;
import udms.core.repository.api.CTS;
import udms.core.repository.api.QName;
import udms.core.repository.exception.CTSNotFoundException;
import udms.core.repository.exception.FeatureNameNotFoundException;
import udms.core.repository.exception.IllegalNameException;
import udms.core.repository.exception.NameSpaceNotFoundException;
import udms.core.repository.impl.BaseTypeManager;
import udms.core.server.ServerBeansContainer;

/**
 * Holds one tree root and a print counter; the CTS group mapper is fetched from
 * ServerBeansContainer when each instance is constructed.
 */
public class QueryTree implements Cloneable {
	public enum QueryNodeType {
		KEY, TXT, IMAGE, VIDEO, AUDIO, XML
	};
	
	//CTS映射表,获取联合CTS的映射关系
	private CTSGroupMapper ctsMapper = ServerBeansContainer.getCTSGroupMapper();

	/**
	 * Starts empty; initRootNode fills its attributes, and creatQueryTree attaches children to
	 * whichever node it is passed.
	 */
	public QueryNode root;  
	
	/**
	 * Numbering for visitQueryNode; it is incremented once per printed node and never reset, so a
	 * second preorder run continues from the last number.
	 */
	public int k = 1;
	private static Logger log = Logger.getLogger(QueryTree.class);
	
	public QueryTree()
	{
		root = new QueryNode();
	}

	//初始化根节点
	public void initRootNode(org.w3c.dom.Node node,BaseTypeManager typeManager) 
			throws IllegalNameException, IllegalArgumentException,
			NameSpaceNotFoundException, CTSNotFoundException
	{  
		// The node must be an Element, otherwise the cast throws ClassCastException before any
		// attribute is read.
		Element enode = (Element) node;
		//创建根节点
		this.root.nodename = enode.getNodeName();
		if (enode.getAttribute("aggregateFunction") != "")
		{
			this.root.aggregateFunction = enode.getAttribute("aggregateFunction");
		}
		
		if (enode.getAttribute("topn") != "")
		{
			// Integer.valueOf throws NumberFormatException for non-numeric text; start and end
			// below behave the same way.
			this.root.topn = Integer.valueOf(enode.getAttribute("topn"));
		}
		//namespace ctsname
		if (enode.getAttribute("namespace") != "")
		{
			this.root.namespace = enode.getAttribute("namespace");
		}
		if (enode.getAttribute("ctsname") != "")
		{
			this.root.ctsname = enode.getAttribute("ctsname");
		}
		
		if(enode.getAttribute("start") != "")
		{
			this.root.start = Integer.valueOf(enode.getAttribute("start"));
		}
		
		if(enode.getAttribute("end") != "")
		{
			this.root.end = Integer.valueOf(enode.getAttribute("end"));
		}	
		
		if(enode.getAttribute("columns") != "")
		{
			this.root.columnList = new ArrayList<String>();
			// String.split drops trailing empty entries, so "a;b;" yields the two columns a and b.
			String[] columns = enode.getAttribute("columns").split(";");
			for(String s:columns)
			{
				this.root.columnList.add(s);
			}
		}
		
		if(enode.getAttribute("orderbycolumns") != "")
		{
			this.root.orderbycolumnList = new ArrayList<String>();
			this.root.sort = new ArrayList<Boolean>();
			String[] columns = enode.getAttribute("orderbycolumns").split(";");
			for(String s:columns)
			{
				this.root.orderbycolumnList.add(s);
				// Each order-by column defaults to ascending (true); a sort attribute read later
				// replaces this whole list.
				this.root.sort.add(true);
			}
			this.root.haveFunction = true;
			if(this.root.searchFucntionList !=null)
			{
				// ORDERBY is appended here; searchFunction is set only in the branch that creates
				// the list.
				this.root.searchFucntionList.add(SearchFunction.ORDERBY);
			}
			else 
			{
				this.root.searchFucntionList = new ArrayList<SearchFunction>();
				this.root.searchFucntionList.add(SearchFunction.ORDERBY);
				this.root.searchFunction = SearchFunction.ORDERBY;
			}
			
		}
		
		if(enode.getAttribute("function") != "")
		{
			// A fresh list replaces any earlier one, so an ORDERBY entry added from orderbycolumns
			// is not kept, while haveFunction remains true.
			this.root.searchFucntionList = new ArrayList<SearchFunction>();
			String[] functions = enode.getAttribute("function").split(";");
			this.root.haveFunction = true;
			
			for(String s:functions)
			{
				this.root.searchFucntionList.add(SearchFunction.valueOf(s));
			}
			
			// The first listed function becomes the primary searchFunction; SearchFunction.valueOf
			// throws IllegalArgumentException for a name that is not a constant.
			this.root.searchFunction = SearchFunction.valueOf(functions[0]);
			
			// Columns and functions are paired by position, so the columns attribute must be
			// present and must have no more entries than the function list.
			for(int i = 0; i<this.root.columnList.size();i++)
			{
				if(this.root.columnList.get(i).equals("*") && this.root.searchFucntionList.get(i).equals(SearchFunction.COUNTSTAR))
				{
					// A "*" column paired with COUNTSTAR is replaced by the first feature key of
					// the root CTS, in the order that the getFeatures map iterates.
					CTS cts = typeManager.getCTSByName(new QName(this.root.ctsname));
					Iterator<String> iterator = cts.getFeatures().keySet().iterator();
					if (iterator.hasNext()) 
					{
						this.root.columnList.set(i, iterator.next());
					}
					else
					{
						log.error("CTS " + cts.toString() + " has no features!");
					}
					this.root.searchFucntionList.set(i, SearchFunction.COUNTSTAR);
				}
			}
		}
		
		if(enode.getAttribute("sort") != "")
		{
			this.root.sort = new ArrayList<Boolean>();
			// Matching is case-sensitive and bad entries are only logged, so "ASC;desc" yields
			// [true], a list shorter than the column list.
			String[] columns = enode.getAttribute("sort").split(";");
			for(String s:columns)
			{
				if(s.equals("ASC"))
				{
					this.root.sort.add(true);
				}
				else if(s.equals("DESC"))
				{
					this.root.sort.add(false);
				}
				else
				{
					log.warn("The format of OrderBy sort" + s + " is wrong!");
				}
				
			}
		}
		
		if(enode.getAttribute("viewfeatures") != "")
		{
			this.root.viewfeatures = new ArrayList<String>();
			String[] columns = enode.getAttribute("viewfeatures").split(";");
			for(String s:columns)
			{
				this.root.viewfeatures.add(s);
			}
		}
		
		if(enode.getAttribute("isFeedBackSearch") != "")
		{
			// Boolean.valueOf returns true only for "true" in any letter case; any other text
			// gives false.
			this.root.isFeedBackSearch = Boolean.valueOf(enode.getAttribute("isFeedBackSearch"));
		}
	}
	
	
	/**
	 * 克隆对象
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException {
		// Building through the constructor gives the copy a fresh mapper and k set to 1; only the
		// root is copied, through QueryNode.clone.
		QueryTree queryTreeClone = new QueryTree();
		if(this.root != null)
		{
			 queryTreeClone.root = (QueryNode) this.root.clone();
		}
		return queryTreeClone;
	}

	/**
	 * Adds one QueryNode for each Element child of node under qnode and recurses into children
	 * that nest further. Leaves take their feature, operator and value attributes. Inner nodes
	 * keep only the weight, the aggregate function and the inherited range.
	 */
	public void creatQueryTree(org.w3c.dom.Node node,QueryNode qnode) {

		if (node instanceof Element) {
			if (node.hasChildNodes()) {
				
				NodeList nodes = node.getChildNodes();

				for (int i = 0; i < nodes.getLength(); i++) 
				{
					// getChildNodes also returns text and whitespace nodes; those are skipped by
					// the Element test below.
					org.w3c.dom.Node subnode = nodes.item(i);
					//随意创建一个节点保存信息

					QueryNode qChildNode = new QueryNode();					
					
					if (subnode instanceof Element) 
					{						
						Element enode = (Element)subnode;
						
						//生成节点树时，都需要设置nodename
						qChildNode.nodename = enode.getNodeName();
						//保存节点权值
						if (enode.getAttribute("myWeight") != "")
						{
							// Float.parseFloat throws NumberFormatException if myWeight is not a
							// number.
							qChildNode.weight = Float.parseFloat(enode.getAttribute("myWeight"));
						} 
						
						//用于保存child节点的聚合函数
						if(enode.getAttribute("aggregateFunction") != "")
						{
							qChildNode.aggregateFunction = enode.getAttribute("aggregateFunction");
						}
						
						//设置父节点
						qChildNode.ParentNode = qnode;
						
						//如果不是叶子结点
						if ( this.isLeafNode(subnode) == false ) 
						{
							Element esubnode = (Element)subnode;						
								
							//将其加入到子树中
							qnode.childList.add(qChildNode);
							
							//继承除了feature和blobfeature的属性
								
							qChildNode.ctsname = qChildNode.ParentNode.ctsname;
							qChildNode.namespace = qChildNode.ParentNode.namespace;
							if(esubnode.getAttribute("start") != "")
							{
								qChildNode.start = Integer.valueOf(esubnode.getAttribute("start"));
							}
							else 
							{
								qChildNode.start = qChildNode.ParentNode.start;
							}
						
							if(esubnode.getAttribute("end") != "")
							{
								qChildNode.end = Integer.valueOf(esubnode.getAttribute("end"));
							}
							else 
							{
								qChildNode.end = qChildNode.ParentNode.end;
							}
								
								//递归遍历树	
							creatQueryTree(subnode,qnode.childList.get(qnode.childList.size()-1));
						}
						else 
						{
							Element esubnode = (Element)subnode;
								
								
							// Leaf attributes; ctsname, namespace, start and end fall back to the
							// parent's values when not given.
							if(esubnode.getAttribute("blobfeaturename") != "")
							{
								qChildNode.blobfeaturename = esubnode.getAttribute("blobfeaturename");
							}
								
							if(esubnode.getAttribute("featurename") != "")
							{
								qChildNode.featurename = esubnode.getAttribute("featurename");
							}
								
							if(esubnode.getAttribute("op1") != "")
							{
								qChildNode.op1 = esubnode.getAttribute("op1");
							}
								
							if(esubnode.getAttribute("op2") != "")
							{
								qChildNode.op2 = esubnode.getAttribute("op2");
							}
								
							if(esubnode.getAttribute("ctsname") != "")
							{
								qChildNode.ctsname = esubnode.getAttribute("ctsname");
							}
							else 
							{
								qChildNode.ctsname = qChildNode.ParentNode.ctsname;
							}
								
							if(esubnode.getAttribute("namespace") != "")
							{
								qChildNode.namespace = esubnode.getAttribute("namespace");
							}
							else 
							{
								qChildNode.namespace = qChildNode.ParentNode.namespace;
							}
								
							if(esubnode.getAttribute("start") != "")
							{
								qChildNode.start = Integer.valueOf(esubnode.getAttribute("start"));
							}
							else 
							{
								qChildNode.start = qChildNode.ParentNode.start;
							}
								
							if(esubnode.getAttribute("end") != "")
							{
								qChildNode.end = Integer.valueOf(esubnode.getAttribute("end"));
							}
							else 
							{
								qChildNode.end = qChildNode.ParentNode.end;
							}
								
							//如果只存在非结构化数据检索
							if(qChildNode.featurename.isEmpty()&&!qChildNode.blobfeaturename.isEmpty())
							{
								//如果有设置analysisinmap
								if(SearchEngine_Impl.analysisInOutMap.containsKey(qChildNode.ctsname+"_"+qChildNode.blobfeaturename))
								{
									//从所有analysisinmap中找到得到searcher的分析输出设置
									for(int p=0;p<SearchEngine_Impl.analysisInOutMap.get(qChildNode.ctsname+"_"+qChildNode.blobfeaturename).size();p++)
									{
										//取得其中一个featureinplugin
										if(SearchEngine_Impl.featurePluginMap.get(qChildNode.ctsname+"_"+SearchEngine_Impl.analysisInOutMap.get(qChildNode.ctsname+"_"+qChildNode.blobfeaturename).get(p)).searchers.size()!=0)
										{
											qChildNode.featurename = SearchEngine_Impl.analysisInOutMap.get(qChildNode.ctsname+"_"+qChildNode.blobfeaturename).get(p);
										}
									}
									
									//如果没有任何的featurename有对应bfsearcher，说明为异常
									if(qChildNode.featurename.isEmpty())
									{
										log.error("There is no searchers for feature :"+qChildNode.blobfeaturename);
									}
									
								}
								else 
								{
									//没有分析设置时直接使用blobfeaturename
									qChildNode.featurename = qChildNode.blobfeaturename;
								}
							}
								
							// The leaf's first child, normally its text, supplies the value, so a
							// leaf element is expected to have content.
							qChildNode.elementvalue = subnode.getFirstChild().getNodeValue();
							// Leaves are attached only after all their fields are set, unlike
							// inner nodes, which are attached before recursion.
							qnode.childList.add(qChildNode);
						}
					}	
				}
			}
			
		} 
		else 
		{
			// Non-element input only logs a warning and attaches nothing.
			log.warn("This node is not a Element");
		}
	}
	
	/**
	 * 反馈检索时递归处理子节点；
	 * 对没有特征值的节点，从兄弟节点中的LIKE条件继承特征值并标记为反馈检索
	 * @param queryNode
	 */
	public void parserFeedbackCtsFeature(QueryNode queryNode){
		// Descends only while the current node has children and its isFeedBackSearch flag is set;
		// any other node is treated like a leaf below.
		if (!queryNode.childList.isEmpty() && queryNode.isFeedBackSearch) 
		{
			for ( QueryNode q : queryNode.childList ) {
				parserFeedbackCtsFeature(q);
			}
			return;
		}
		
		//如果节点无值特征值
		if(queryNode.featurename.isEmpty() && queryNode.blobfeaturename.isEmpty() && !queryNode.nodename.equals("SearchFormat"))
		{
			//遍历兄弟节点找到其中的like特征值
			for(QueryNode queryNode2:queryNode.ParentNode.childList)
			{
				if(queryNode2.op1.equals("LIKE"))
				{
					if(!queryNode2.featurename.isEmpty() || !queryNode2.blobfeaturename.isEmpty())
					{
						queryNode.featurename = queryNode2.featurename;
						queryNode.blobfeaturename = queryNode2.blobfeaturename;
						queryNode.isFeedBackSearch = true;
					}
				}
			}
		}
	}
	
	
	/**
	 * 将查询树中对非结构化cts分析的feature进行解析
	 * 支持非结构化CTS，的link
	 * @param queryNode
	 */
	public void parserLinkTypeFCN(QueryNode queryNode,BaseTypeManager typeManager){
		if (!queryNode.childList.isEmpty()) 
		{
			for ( QueryNode q : queryNode.childList ) 
			{
				parserLinkTypeFCN(q,typeManager);
			}
		}			
		else 
		{
			//如果是超过一级的link
			if(queryNode.blobfeaturename.contains(";")&&!queryNode.featurename.equals(queryNode.blobfeaturename))
			{
				//featurename为单个特征名
				if(!queryNode.featurename.contains(";"))
				{
					// Single feature name: every blob hop except the last becomes its prefix. Blob
					// "a;b;img" with featurename "f" gives "a;b;f".
					String[] blobStrings = queryNode.blobfeaturename.split(";");
					String tempFeature = "";
					for(int i=0;i<blobStrings.length-1;i++)
					{
						tempFeature += blobStrings[i]+";";
					}
					
					//在featurename前补全link路径
					queryNode.featurename = tempFeature + queryNode.featurename;
				}
				else
				{
					//多级link相同featurename
					String[] blobStrings = queryNode.blobfeaturename.split(";");
					String tempFeature = "";
					String[] analysisFeatureStrings = queryNode.featurename.split(";");
					queryNode.analysisItems = analysisFeatureStrings.length;
					
					// Several analysis names: the prefix stops analysisItems hops before the end.
					// Blob "a;b;c" with "x;y" gives analysisItems 2 and featurename "a;x;y".
					for(int i=0;i<blobStrings.length-queryNode.analysisItems;i++)
					{
						tempFeature += blobStrings[i]+";";
					}
					
					//在featurename前补全link路径
					queryNode.featurename = tempFeature + queryNode.featurename;
				}
				
				
			}
			
			// featurename keeps only the first hop, and the whole path goes into featurenameList;
			// "a;b;f" gives "a" and [a, b, f].
			String[] featureNameStrings = queryNode.featurename.split(";");
			queryNode.featurename = featureNameStrings[0];
			for(int i=0;i<featureNameStrings.length;i++)
			{
				queryNode.featurenameList.add(featureNameStrings[i]);
			}
			
			// The first entries are the node's own CTS and namespace; the loop below appends one
			// entry per resolved hop.
			queryNode.ctsnameList.add(queryNode.ctsname);
			queryNode.namespaceList.add(queryNode.namespace);
			
			//如果有多级link,则对节点中的ctsname和namespace进行重赋值
			if(queryNode.featurenameList.size()>1)
			{
				//多级link的cts相关属性
				QName[] ctsName = new QName[queryNode.featurenameList.size()];
				//多级link的featurename相关属性
				String[] featureName = new String[queryNode.featurenameList.size()];
				
				for(int i=0;i<ctsName.length;i++)
				{
					ctsName[i] = new QName();
				}
				ctsName[0].fromString(queryNode.ctsname);
				
				featureName[0] = queryNode.featurename;
				
				// Hop i's CTS is the value type of feature i-1 in CTS i-1, and its namespace is
				// the text before ":". For example, ns:Doc with feature a typed ns:Page appends
				// ns:Page and ns. A failed lookup stops the loop, which leaves ctsnameList shorter
				// than featurenameList.
				for(int i=1;i<queryNode.featurenameList.size();i++)
				{
					try 
					{
						queryNode.ctsnameList.add(typeManager.getCTSByName(ctsName[i-1]).getFeatureTypeByName(featureName[i-1]).getValueType().getCTSName().toString());
						queryNode.namespaceList.add(queryNode.ctsnameList.get(i).split(":")[0]);
						
						ctsName[i].fromString(queryNode.ctsnameList.get(i));
						
						featureName[i] = queryNode.featurenameList.get(i);
					} 
					catch (NameSpaceNotFoundException e) 
					{
						// The stack trace is printed and the remaining hops are skipped.
						e.printStackTrace();
						break;
					} 
					catch (CTSNotFoundException e) 
					{
						e.printStackTrace();
						break;
					} 
					catch (FeatureNameNotFoundException e) 
					{
						e.printStackTrace();
						break;
					}
				}
			}
			
			//如果最后的数据为非结构化数据
			if(queryNode.blobfeaturename.contains(";"))
			{
				String blobName = queryNode.featurenameList.get(queryNode.featurenameList.size()-1);
				
				//有设置aminmap
				if(SearchEngine_Impl.analysisInOutMap.get(queryNode.ctsname+"_"+blobName)!=null)
				{
					//从所有analysisinmap中找到得到searcher的分析输出设置
					for(int p=0;p<SearchEngine_Impl.analysisInOutMap.get(queryNode.ctsname+"_"+blobName).size();p++)
					{
						//取得其中一个featureinplugin
						if(SearchEngine_Impl.featurePluginMap.get(queryNode.ctsnameList.get(queryNode.ctsnameList.size()-1)+"_"+SearchEngine_Impl.analysisInOutMap.get(queryNode.ctsname+"_"+blobName).get(p)).searchers.size()!=0)
						{
							String aFeatureName = SearchEngine_Impl.analysisInOutMap.get(queryNode.ctsname+"_"+blobName).get(p);
							// The path's last element is replaced by the text between the first
							// and second "_" of the output name, so "img_color" gives "color".
							// Every output without searchers logs its own error.
							String[] aFeatureNameSplit = aFeatureName.split("_");
							if(aFeatureNameSplit.length>1)
							{
								queryNode.featurenameList.set(queryNode.featurenameList.size()-1, aFeatureNameSplit[1]);
							}
						}
						else
						{
							//如果没有任何的featurename有对应bfsearcher，说明为异常
							log.error("There is no searchers for feature :"+queryNode.blobfeaturename);
						}
					}
				}
			}
			
			return;
		}
	}
	
	/**
	 * 解析QueryTree中是否存在过滤函数节点,如计算结果集总数
	 * IS NULL
	 * 	IS NOT NULL
	 * 	COUNT
	 * 	NOT HAVE
	 * 	HAVE
	 * @param queryNode
	 */
	public void parserFilterOperator(QueryNode queryNode)
	{
		if (!queryNode.childList.isEmpty()) 
		{
			for ( QueryNode q : queryNode.childList ) 
			{
				parserFilterOperator(q);
			}
		}	
		//叶子结点
		else 
		{
			
			//如果存在该操作符
			if(queryNode.op1.equals("IS NULL") 
				|| queryNode.op1.equals("IS NOT NULL") 
				|| queryNode.op1.equals("COUNT") 
				|| queryNode.op1.equals("NOT HAVE") 
				|| queryNode.op1.equals("HAVE"))
			{
				queryNode.isFilterOperator = true;
			}
			else
			{
				queryNode.isFilterOperator = false;
			}
		}
	}
	
	/**
	 * 解析QueryTree中的是否为link搜索节点
	 * @param queryNode
	 */
	public void parserIsLinkTypeSearch(QueryNode queryNode)
	{
		if (!queryNode.childList.isEmpty()) 
		{
			for ( QueryNode q : queryNode.childList ) 
			{
				parserIsLinkTypeSearch(q);
			}
		}	
		//叶子结点
		else 
		{
			//ctsname多于一个说明为link检索
			if(queryNode.ctsnameList.size()>1)
			{
				queryNode.isLinkSearch = true;
			}
			else
			{
				queryNode.isLinkSearch = false;
			}
		}
	}
	
	/**
	 * 解析QueryTree中的是否为反馈检索节点
	 * 如果是需记录各权重值
	 * @param queryNode
	 */
	public void parserIsFeedBackSearch(QueryNode queryNode)
	{
		if (!queryNode.childList.isEmpty()) 
		{
			for ( QueryNode q : queryNode.childList ) 
			{
				parserIsFeedBackSearch(q);
			}
		}	
		//叶子结点
		else 
		{
			//如果是反馈检索节点
			if(queryNode.isFeedBackSearch)
			{
				//取出第一个查询值
				String[] elementvalues = queryNode.elementvalue.split(";");
				String[] firstElementValueWeight = elementvalues[0].split("=");
				queryNode.elementvalue = firstElementValueWeight[0];
				
				for(String s:elementvalues)
				{
					queryNode.elementvalueList.add(s);
				}
				
				if(queryNode.elementvalueList.size()>=1)
				{
					for(int i=0;i<queryNode.elementvalueList.size();i++)
					{
						String[] valueAndweights = queryNode.elementvalueList.get(i).split("=");
						queryNode.elementvalueList.set(i, valueAndweights[0]);
						queryNode.elementweightList.add(Float.valueOf(valueAndweights[1]));
					}
				}
				
			}
		}
	}
	
	/**
	 * 解析QueryTree中的并为每条检索进行topn，如果原topn n 解析为2*n
	 * @param queryNode
	 */
	public void parserTopn(QueryNode queryNode ,int topn)
	{
		if (!queryNode.childList.isEmpty()) 
		{
			for ( QueryNode q : queryNode.childList ) 
			{
				q.topn = topn*2;
				parserTopn(q , topn);
			}
		}	
	}
	
	/**
	 * CTS联合类型时，使用CTS映射表
	 * @param queryNode
	 */
	public void addCtsGroup(QueryNode queryNode)
	{
		
		//如果映射表有效
		if(this.ctsMapper.isEnable())
		{
			if (!queryNode.childList.isEmpty()) 
			{
				for ( QueryNode q : queryNode.childList ) 
				{
					addCtsGroup(q);
				}
			}
			else
			{
				//！注意：需要更新CTS最后一个link指向的cts
				if(!queryNode.ctsnameList.isEmpty())
				{
					String tempCts = queryNode.ctsnameList.get(0);
					for(int i=1;i<queryNode.ctsnameList.size();i++)
					{
						tempCts+="_"+queryNode.ctsnameList.get(i);
					}
					ctsMapper.update(queryNode.ctsname, tempCts);				
				}

			}
		}	
	}
		
	//判断是否是叶子节点
	public boolean isLeafNode(org.w3c.dom.Node node) 
	{
		if (node.hasChildNodes()) 
		{
			NodeList nodes = node.getChildNodes();

			for (int i = 0; i < nodes.getLength(); i++) 
			{
				 if(nodes.item(i) instanceof Element)
				 {
					 if(nodes.item(i).hasChildNodes())
					 {
						 return false;
					 }
				 }
			}
			return true;
		}
		else
			return true;
	}
		
	
	/**
	 * Recurses only through AND nodes and stops at the first matching child, so later children are
	 * neither visited nor flagged. Any other node, a non-AND inner node included, is tested on its
	 * own featurename. It matches when the feature's first index definition is a BTreeIndex
	 * without a primarykey property and op1 is a comparison.
	 */
	public boolean containColumnFeature(QueryNode queryNode,String columnFeature)
	{
		boolean containColumnBoolean = false;
		
		if (!queryNode.childList.isEmpty()&&queryNode.aggregateFunction.equals("AND")) 
		{
			for ( QueryNode q : queryNode.childList ) 
			{
				if(containColumnFeature(q,columnFeature))
				{
					containColumnBoolean = true;
					queryNode.isContainColumnFeature = true;
					break;
				}
			}
		}	
		//叶子结点
		else 
		{
			//COUNT函数使用第一个参数为*字段的count,此处需在节点中设置featurename
			if(queryNode.ParentNode!=null&&queryNode.ParentNode.columnList!=null&&queryNode.ParentNode.searchFucntionList!=null)
			{
				// Under a COUNTSTAR parent, the leaf writes its feature name into column 0 and
				// compares against itself, so only the index and operator tests remain.
				if(queryNode.ParentNode.searchFucntionList.contains(SearchFunction.COUNTSTAR))
				{
					queryNode.ParentNode.columnList.set(0, queryNode.featurename);
					columnFeature = queryNode.featurename;
				}
			}
			
			if(queryNode.featurename.equals(columnFeature))
			{
				//判断改featrure是否建立了BTreeIndex的BTree索引
				String ctsFeatureName = queryNode.ctsname+"_"+queryNode.featurename;
					
				if(SearchEngine_Impl.featureDefinitionMap.containsKey(ctsFeatureName))
				{
					IndexDefinition indexDefinition = SearchEngine_Impl.featureDefinitionMap.get(ctsFeatureName).get(0);
					if(indexDefinition.getPluginName().equals("BTreeIndex")&&indexDefinition.getPluginProp().containsKey("primarykey")==false)
					{
						if(queryNode.op1.equals("=") 
								|| queryNode.op1.equals("!=") 
								|| queryNode.op1.equals(">") 
								|| queryNode.op1.equals("<") 
								||queryNode.op1.equals("<=")
								||queryNode.op1.equals(">="))
						{
							containColumnBoolean = true;
							queryNode.isContainColumnFeature = true;
						}
					}
				}
			}
		}
		
		return containColumnBoolean;
	}
	
	/**
	 * Same descent as containColumnFeature, but any BTreeIndex matches, whatever the operator or
	 * primarykey setting.
	 */
	public boolean containOrderByFeature(QueryNode queryNode,String orderbyFeature)
	{
		boolean containOrderByBoolean = false;
		
		//如果orderby的所有featurename为and关系，则只需要其中一个包含即可
		if (!queryNode.childList.isEmpty()&&queryNode.aggregateFunction.equals("AND")) 
		{
			for ( QueryNode q : queryNode.childList ) 
			{
				if(containOrderByFeature(q,orderbyFeature))
				{
					containOrderByBoolean = true;
					break;
				}
			}
		}	
		//叶子结点
		else 
		{
			if(queryNode.featurename.equals(orderbyFeature))
			{
				//判断该特征值是否有排序并且使用的说B树Index
				if(SearchEngine_Impl.featureDefinitionMap.containsKey(queryNode.ctsname+"_"+queryNode.featurename)&&SearchEngine_Impl.featureDefinitionMap.get(queryNode.ctsname+"_"+queryNode.featurename).get(0).getPluginName().equals("BTreeIndex"))
				{
					containOrderByBoolean = true;
					queryNode.isContainOrderByFeature = true;
				}
			}
		}
		
		return containOrderByBoolean;
	}
	
	/**
	 * Recurses through every inner node whatever its aggregate function and stops at the first
	 * match. Leaves with LIKE or CONTAIN are flagged until that point.
	 */
	public boolean containSortFeature(QueryNode queryNode)
	{
		boolean containSortBoolean = false;
		
		//任一子节点包含即可
		if (!queryNode.childList.isEmpty()) 
		{
			for ( QueryNode q : queryNode.childList ) 
			{
				if(containSortFeature(q))
				{
					containSortBoolean = true;
					break;
				}
			}
		}	
		//叶子结点
		else 
		{
			if(queryNode.op1.equals("LIKE") || queryNode.op1.equals("CONTAIN"))
			{
				containSortBoolean = true;
				queryNode.isContainSortFeature = true;
			}
			
		}
		
		return containSortBoolean;
	}
	
	
	/**
	 * Prints one node to standard output. Value lists are printed with their weights by index, so
	 * elementweightList must be at least as long as elementvalueList, as parserIsFeedBackSearch
	 * leaves it.
	 */
	public void visitQueryNode(QueryNode qnode) {
		System.out.println("-----------");
		System.out.println("number： "+ k);
		k++;
		System.out.println("nodename: " + qnode.nodename);
		System.out.println("weight: " + qnode.weight);
		System.out.println("aggregateFunction: " + qnode.aggregateFunction);
		if(!qnode.ctsname.isEmpty())
		{
			System.out.println("main ctsname: " +qnode.ctsname);
		}
		if(qnode.ctsnameList.size()>1)
		{
			
			for(int i=0;i<qnode.ctsnameList.size();i++)
			{
				System.out.println("ctsname "+i+" "+qnode.ctsnameList.get(i));
			}
		}
		if(!qnode.featurename.isEmpty())
		{
			System.out.println("main featurename: " + qnode.featurename);
		}
		if(qnode.featurenameList.size()>1)
		{
			for(int i=0;i<qnode.featurenameList.size();i++)
			{
				System.out.println("featurename "+i+" "+qnode.featurenameList.get(i));
			}
		}
		if (!qnode.op1.isEmpty()) {
			System.out.println(qnode.op1);
		}
		if (!qnode.op2.isEmpty()) {
			System.out.println(qnode.op2);
		}
		if (!qnode.elementvalue.isEmpty()) {
			System.out.println("main elemntvalue: " + qnode.elementvalue);
		}
		if (qnode.elementvalueList.size() > 1) {
			for(int i=0;i<qnode.elementvalueList.size();i++)
			{
				System.out.println("elementvalue "+i+" "+qnode.elementvalueList.get(i)+"--weight is "+qnode.elementweightList.get(i));			
			}
		}
		if (!qnode.blobfeaturename.isEmpty()) {
			System.out.println("blobfeaturename: " + qnode.blobfeaturename);
		}
		System.out.println("topn: " + qnode.topn);
		System.out.println("Start : " + qnode.start);
		System.out.println("End : " + qnode.end);

		if(qnode.isFeedBackSearch)
		{
			System.out.println("isFeedBackSearch");	
		}
		
		if(qnode.isLinkSearch)
		{
			System.out.println("isLinkSearch");	
		}
		if(qnode.isFilterOperator)
		{
			System.out.println("isFilterOperator");	
		}
		System.out.println("-----------");
	}

	/**
	 * Visits a parent before its children, in childList order.
	 */
	public void preorder(QueryNode qnode) {
		if (qnode != null)
			visitQueryNode(qnode);
		for (int i = 0; i < qnode.childList.size(); i++)
			preorder(qnode.childList.get(i));
	}
	
	/**
	 * 用于过滤条件解析
	 * 检查当前的条件是否只包含一个逻辑运算符：&lt;=，&lt;，&gt;=，&gt;，=
	 * @param clause
	 */
	public boolean CheckFilterConditionClause(String clause)
	{
		int flag = 0;
		
		String  clauseCompare = "";
		
		// Two-character operators are replaced with "@" first, so their characters are not counted
		// again as ">", "<" or "=": "a>=1" becomes "a@1" and yields a count of 1.
		clauseCompare = clause.replace(">=", "@");
		if(!clause.equals(clauseCompare) ){
			flag++;
			clause = clauseCompare;
		}
		
		clauseCompare = clause.replace("<=", "@");
		if(!clause.equals(clauseCompare) ){
			flag++;
			clause = clauseCompare;
		}
		
		// Unlike the two-character checks, the clause is not updated here, so each
		// single-character test looks at the same text.
		clauseCompare = clause.replace(">", "@");
		if(!clause.equals(clauseCompare) ){
			flag++;
			clauseCompare = clause;
		}
		
		clauseCompare = clause.replace("<", "@");
		if(!clause.equals(clauseCompare) ){
			flag++;
			clauseCompare = clause;
		}
		
		clauseCompare = clause.replace("=", "@");
		if(!clause.equals(clauseCompare) ){
			flag++;
			clauseCompare = clause;
		}
		
		if(flag == 1) return true;
		else return false;
	}
}
