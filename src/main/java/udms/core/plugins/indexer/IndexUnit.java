/*
 * Maps feature names to Tuples of FeatureType and value; Indexer.update and Indexer.delete receive
 * per-feature data in this form.
 */
package udms.core.plugins.indexer;

import java.util.Map;

import org.apache.commons.collections.map.HashedMap;

import udms.core.repository.api.FeatureType;

/**
 * This class used to pass values from Analyzer to Indexer
 *
 */
public class IndexUnit {
  /**
   * the tuple contains featureType and the feature's value.
   *
   */
  public class Tuple {
    private FeatureType featureType;
    private Object value;

    public Tuple(FeatureType featureType, Object value) {
      this.featureType = featureType;
      this.value = value;
    }

    public FeatureType getFeatureType() {
      return featureType;
    }

    public Object getValue() {
      return value;
    }

  }

  /**
   * Adding under a name already present replaces the earlier Tuple, and getTuple returns null for
   * a name never added.
   */
  private Map<String, Tuple> indexUnit = new HashedMap();

  public void addTuple(String featureName, Tuple tuple) {
    indexUnit.put(featureName, tuple);
  }

  /**
   * Building the Tuple here spares callers the outer-instance form, unit.new Tuple(...), that the
   * non-static inner class otherwise needs.
   */
  public void addTuple(String featureName, FeatureType featureType, Object value) {
    Tuple tuple = new Tuple(featureType, value );
    indexUnit.put(featureName, tuple);
  }

  public Tuple getTuple(String featureName) {
    return indexUnit.get(featureName);
  }

}
