/*
 * Holds the searchers and analyzers for one entry. The constructor stores the passed lists
 * themselves, so the caller and this holder share them.
 */
package udms.core.search.impl;

import java.util.ArrayList;
import java.util.List;

import udms.core.plugins.analyzer.Analyzer;
import udms.core.plugins.searcher.Searcher;

public class RelatedPlugin {
	public List<Searcher> searchers = new ArrayList<Searcher>();
	public List<Analyzer> analyzers = new ArrayList<Analyzer>();
	public RelatedPlugin(List<Searcher> searchers,List<Analyzer> analyzers){
		this.searchers =searchers;
		this.analyzers = analyzers;
	}
}
