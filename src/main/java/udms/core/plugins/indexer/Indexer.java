package udms.core.plugins.indexer;

import java.util.Collection;

import udms.core.process.model.impl.IndexDefinition;
import udms.core.repository.api.CDS;

/**
 *
 *         Indexer Plugin interface. Index worker creates new Indexer plugin object
 *         and uses that object to index CDS data.
 *
 */
public abstract class Indexer {

  protected IndexDefinition indexDef;

  /**
   * Subclasses reach the definition through the protected field.
   */
  public Indexer(IndexDefinition indexDef) {
    this.indexDef = indexDef;
  }

  public IndexDefinition getIndexDef() {
    return indexDef;
  }

  /**
   * Every operation reports failure by returning false instead of throwing, so callers must check
   * the result.
   */
  public abstract boolean add(CDS cds);

  public abstract boolean add(Collection<CDS> cdsList);

  public abstract boolean update(CDS cds, IndexUnit indexUnit);

  public abstract boolean update(Collection<CDS> cdsList);

  public abstract boolean delete(String cdsId, IndexUnit indexUnit);

  public abstract boolean delete(Collection<CDS> cdsList);

  public abstract boolean commit();

  public abstract boolean optimize();

  /**
   * ping indexer.
   * @return whether the ping success
   */
  public abstract boolean ping();

  /**
   * open indexer, e.g. start a connection if the implementation needs one.
   * @return whether open operation is successful
   */
  public abstract boolean open();

  /**
   * close indexer, e.g. close the connection opened by open().
   * @return whether close operation is successful
   */
  public abstract boolean close();

  /**
   * this method removes index and corresponding cds
   * @return whether clean operation is successful
   */
  public abstract boolean clean();



}
