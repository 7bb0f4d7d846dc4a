/*
 * Wipes every namespace the repository's type manager knows about, together with what each one
 * holds. initialization wires the static repository, type manager and task model from the server
 * bean container configured by ./conf/test.xml. clearNamespace removes each namespace's CTSs, then
 * its feature types, then the namespace itself. clear does the same but first deletes the stored
 * CDS records and task definitions tied to each CTS. FeatureTypeTest calls initialization and then
 * clear directly, so the static fields must be set before either clean-up method runs.
 */
package udms.core.repository;

import java.util.List;

import org.apache.log4j.Logger;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import udms.core.process.model.api.DefinitionGeneralState;
import udms.core.process.model.exception.DefinitionDeleteFailException;
import udms.core.process.model.exception.DefinitionNotFoundException;
import udms.core.process.model.impl.BaseTaskModel;
import udms.core.repository.api.CDSId;
import udms.core.repository.api.CTS;
import udms.core.repository.api.QName;
import udms.core.repository.api.Repository;
import udms.core.repository.exception.CTSNotFoundException;
import udms.core.repository.exception.CTSRelianceException;
import udms.core.repository.exception.FeatureTypeNotFoundException;
import udms.core.repository.exception.FeatureTypeRelianceException;
import udms.core.repository.exception.IllegalFeatureValueException;
import udms.core.repository.exception.NameSpaceNotFoundException;
import udms.core.repository.exception.NameSpaceRelianceException;
import udms.core.repository.exception.TypeException;
import udms.core.repository.impl.BaseTypeManager;
import udms.core.server.ServerBeansContainer;
import udms.core.store.exception.CDSException;
import udms.core.store.exception.CDSLockedException;
import udms.core.store.exception.CDSNotFoundException;

//清空所有数据，所有namespace
public class ClearNameSpace {
    private static BaseTypeManager typeManager;
    private static Repository repository;
    private static BaseTaskModel taskModel;

    static Logger logger = Logger.getLogger(ValueTypeTest.class);

    @BeforeClass
    public static void initialization() throws NameSpaceNotFoundException, FeatureTypeNotFoundException, CTSNotFoundException, CTSRelianceException {

        // The container must be initialized first, because each getter below reads from it.
        ServerBeansContainer.initialize("./conf/test.xml");
        repository = ServerBeansContainer.getRepository();
        // The cast throws ClassCastException if the container supplies some other TypeManager
        // implementation.
        typeManager = (BaseTypeManager) repository.getTypeManager();
        taskModel = (BaseTaskModel) ServerBeansContainer.getTaskModel();
    }


    @Test
    public void  clearNamespace() throws NameSpaceNotFoundException, CTSNotFoundException, CTSRelianceException, TypeException, FeatureTypeNotFoundException, FeatureTypeRelianceException, NameSpaceRelianceException {
        // An empty namespace list makes the method a no-op.
        List<String> NamespaceList = typeManager.listAllNameSpace();
        for (String namespace:NamespaceList) {
            // Both name lists are fetched before any deletion, so the loops walk lists taken up
            // front rather than the shrinking store.
            List<QName> ctss= typeManager.listAllCTSNameByNamespace(namespace);
            List<QName> featureTypes = typeManager.listAllFeatureTypeNameByNamespace(namespace);
            // A CTS holds feature types (see addFeature in FeatureTypeTest), so CTSs go before the
            // feature types they use, and the namespace goes last once it holds neither.
            for(QName cts:ctss) {
                typeManager.deleteCTSFast(cts);
            }
            for(QName ft:featureTypes) {
                typeManager.deleteFeatureTypeFast(ft);
            }
            typeManager.deleteNamaSpace(namespace);

        }

    }
    /**
     * Runs once after the class's tests. Unlike clearNamespace, it also removes data stored under
     * each CTS before removing the CTS.
     */
    @AfterClass
    public static void clear() throws NameSpaceNotFoundException, CTSNotFoundException, CTSRelianceException, TypeException, FeatureTypeNotFoundException, FeatureTypeRelianceException, NameSpaceRelianceException, CDSException, IllegalFeatureValueException, CDSLockedException, DefinitionNotFoundException, DefinitionDeleteFailException, CDSNotFoundException {
        List<String> NamespaceList = typeManager.listAllNameSpace();
        for (String namespace:NamespaceList) {
            List<QName> ctss= typeManager.listAllCTSNameByNamespace(namespace);
            List<QName> featureTypes = typeManager.listAllFeatureTypeNameByNamespace(namespace);
            for(QName cts:ctss) {
                CTS ctse = typeManager.getCTSByName(cts);
                // The CTS object is looked up by name so the repository can list the CDS ids
                // stored under it; each record is deleted with a null second argument.
                List<CDSId> cdsIds = repository.listCDSbyCTS(ctse);
                for (CDSId cdsId:cdsIds) {
                    repository.delete(cdsId,null);
                }
                // Task definitions are looked up by the CTS name's string form and deleted with
                // state DELETE_REQUESTED before the CTS itself is removed.
                List<String> definitions = taskModel.getDefinitionIdByCTSName(cts.toString());
                for(String s:definitions) {
                    taskModel.deleteDefinition(s, DefinitionGeneralState.DELETE_REQUESTED);
                }

                typeManager.deleteCTSFast(cts);
            }
            for(QName ft:featureTypes) {
                typeManager.deleteFeatureTypeFast(ft);
            }
            typeManager.deleteNamaSpace(namespace);

        }
    }


}
