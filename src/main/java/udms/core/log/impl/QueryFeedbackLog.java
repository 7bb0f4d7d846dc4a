package udms.core.log.impl;

import java.util.ArrayList;
import java.util.List;

import udms.core.repository.api.CDSId;

public class QueryFeedbackLog {
  private List<String> keywords;
  private List<CDSId> ids;

  public QueryFeedbackLog(){
    this.keywords = new ArrayList<String>();
    this.ids = new ArrayList<CDSId>();
  }

  /**
   * Copies the elements into new lists, so later changes to the arguments do not affect this log.
   */
  public QueryFeedbackLog(List<String> keywords, List<CDSId> ids){
    this.keywords = new ArrayList<String>();
    this.ids = new ArrayList<CDSId>();
    int index = 0;
    for(index = 0; index < keywords.size(); index++) {
      this.keywords.add(keywords.get(index));
    }
    for(index = 0; index < ids.size(); index++){
      this.ids.add(ids.get(index));
    }
  }

  /**
   * Returns the internal list itself, so changes made through it alter this log.
   */
  public List<String> getKeywordList(){
    return keywords;
  }

  /**
   * Clears the current list before adopting kws by reference, so a list obtained earlier from
   * getKeywordList is emptied, unless that list is kws itself.
   */
  public void setKeywordList(List<String> kws){
    if (kws != keywords) keywords.clear();
    keywords = kws;
  }

  public List<CDSId> getFeedbackIdList(){
    return ids;
  }

  /**
   * Same as setKeywordList: the old id list is emptied unless it is idls, then idls is held by reference.
   */
  public void setFeedbackIdList(List<CDSId> idls){
    if (idls != ids) ids.clear();
    ids = idls;
  }

  @Override
  public String toString(){
    String result = new StringBuilder("\n").append(keywords.size()).append(" keyword(s):").toString();
    int i = 0;
    for(i = 0; i < keywords.size(); i++){
      result = new StringBuilder(result).append(" ").append(keywords.get(i)).toString();
    }
    result = new StringBuilder(result).append("\n").append(ids.size()).append(" id(s):").toString();
    for(i = 0; i < ids.size(); i++){
      result = new StringBuilder(result).append(" ").append(ids.get(i).toString()).toString();
    }
    return result;
  }
}
