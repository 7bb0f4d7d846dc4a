/*
 * Holds one search result as parallel lists of CDSId and float score, plus a weight, a start/end
 * range and a total count. It also carries optional function results, view features, value types,
 * a CTS name and the query stream. The no-argument constructor sets weight 1.0; the sized
 * constructors presize both lists and take a weight or default to 1. clone gives the copy its own
 * id and score lists but shares the ids themselves and every other reference field. equals
 * compares ids and scores by position.
 */
package udms.core.search.api;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import udms.core.repository.api.CDSId;
import udms.core.repository.api.PrimitiveValueType;

public class ResultList implements Cloneable,Serializable
{
	private static final long serialVersionUID = 1L;
	private List<CDSId> idList;
	private List<Float> scoreList;
	private float weight;
	private int start;
	/**
	 * 탐색구간내의 데이터 갯수
	 */

	private int end;

	/**
	 * 탐색의 결과가 반환된 데이터 수
	 */
	private int total = -1;
	
	private boolean haveSearchFunction;
	
	private List<Object> functionResult;
	
	private List<String> function;
	 
	private List<String> viewFeatures;
	
	private List<PrimitiveValueType> primitiveValueType;
	 
	private String ctsName;
	
	private InputStream queryStream;
	
	public InputStream getQueryStream() {
		return queryStream;
	}

	public void setQueryStream(InputStream queryStream) {
		this.queryStream = queryStream;
	}

	/**
	 * 탐색이 적용된 시나리오 CTS 이름
	 */
	public String getCtsName() {
		return ctsName;
	}

	public void setCtsName(String ctsName) {
		this.ctsName = ctsName;
	}

	public List<PrimitiveValueType> getPrimitiveValueType() {
		return primitiveValueType;
	}

	public void setPrimitiveValueType(List<PrimitiveValueType> primitiveValueType) {
		this.primitiveValueType = primitiveValueType;
	}

	public List<String> getViewFeatures() {
		return viewFeatures;
	}

	public void setViewFeatures(List<String> viewFeatures) {
		this.viewFeatures = viewFeatures;
	}

	public List<CDSId> getIdList() {
		return idList;
	}

	public void setIdList(List<CDSId> idList) {
		this.idList = idList;
	}

	public List<Float> getScoreList() {
		return scoreList;
	}

	public void setScoreList(List<Float> scoreList) {
		this.scoreList = scoreList;
	}

	public int getEnd() {
		return end;
	}

	public void setEnd(int stop) {
		this.end = stop;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public boolean getHaveSearchFunction() {
		return haveSearchFunction;
	}

	public void setHaveSearchFunction(boolean haveSearchFunction) {
		this.haveSearchFunction = haveSearchFunction;
	}

	public List<Object> getFunctionResult() {
		return functionResult;
	}

	public void setFunctionResult(List<Object> functionResult) {
		this.functionResult = functionResult;
	}

	public List<String> getFunction() {
		return function;
	}

	public void setFunction(List<String> function) {
		this.function = function;
	}

	public ResultList()
	{
		idList=new ArrayList<CDSId>();
		scoreList=new ArrayList<Float>();
		this.weight = 1.0f;
	}
	
	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public ResultList(int num) {
		// The int argument passes to the second constructor as a weight of 1.
		this(num, 1);
	}
	
	public ResultList(int num, float weight) {
		idList=new ArrayList<CDSId>(num);
		scoreList=new ArrayList<Float>(num);
		this.weight = weight;
	}
	
	public float getWeight() {
		return weight;
	}

	public void setWeight(float weight) {
		this.weight = weight;
	}

	@Override
	public boolean equals(Object obj) {
		if(obj instanceof ResultList)
		{
			ResultList temp = (ResultList)obj;
			boolean idFlag = true;
			
			// Each id of this list must equal the id at the same position in the other list.
			// Scores are checked only up to this list's length, so extra trailing scores in the
			// other list do not affect the result.
			for(int i=0; i<this.idList.size(); i++)
				idFlag = idFlag && i < temp.idList.size() && this.idList.get(i).equals(temp.idList.get(i));
			
			for(int i=0; i<this.scoreList.size(); i++)
				idFlag = idFlag && i < temp.scoreList.size() && this.scoreList.get(i).equals(temp.scoreList.get(i));
			
			// The sizes are ints, so a difference below 0.001 holds only when both id lists have
			// the same size; for example [a,b] against [a,b,c] returns false.
			if(idFlag && (Math.abs(this.idList.size() -temp.idList.size()) < 0.001) )
				return true;
			else
				return false;
		}
		else
			return super.equals(obj);
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException{
		ResultList resultListCloneList = null;
	
		// super.clone copies every field shallowly; only the id and score lists are replaced
		// below.
		resultListCloneList = (ResultList)super.clone();		
		
		List<CDSId> idListCloneList = null;
		List<Float> scoreListCloneList = null;
		
		if(idList != null){
			idListCloneList = new ArrayList<CDSId>();
			
			// ids are shared, not deep-copied
			for(CDSId s : idList){
				idListCloneList.add(s);
			}
			resultListCloneList.idList = idListCloneList;
		}
		
		if(scoreList != null){
			scoreListCloneList = new ArrayList<Float>();
			
			for(float f : scoreList){
				scoreListCloneList.add(f);
			}
			resultListCloneList.scoreList = scoreListCloneList;
		}
		return resultListCloneList;
	}
	
	@Override
	public String toString()
	{
		return "IDs : "+ idList.toString() + "\n" + "Scores : " + scoreList.toString() + "\n" + "start : " + start + "\n" + "end : " + end;
	}
}
