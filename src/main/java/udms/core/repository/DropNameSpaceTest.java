/*
 * Connects the repository, type manager and task model from the server bean container, then drops
 * one hard-coded namespace in a single call. dropNameSpace is the only method JUnit runs here.
 * fromAndToXML has no @Test annotation, so it runs only if called by hand, and it needs
 * initialization to have set typeManager first. It parses a namespace XML file and then writes
 * namespace "Test" out to a copy file.
 */
package udms.core.repository;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.junit.BeforeClass;
import org.junit.Test;

import udms.core.process.model.exception.DefinitionDeleteFailException;
import udms.core.process.model.exception.DefinitionNotFoundException;
import udms.core.process.model.impl.BaseTaskModel;
import udms.core.repository.api.Repository;
import udms.core.repository.api.TypeManager;
import udms.core.repository.exception.CTSNotFoundException;
import udms.core.repository.exception.CTSRelianceException;
import udms.core.repository.exception.FeatureTypeNotFoundException;
import udms.core.repository.exception.FeatureTypeRelianceException;
import udms.core.repository.exception.IllegalFeatureValueException;
import udms.core.repository.exception.NameSpaceNotFoundException;
import udms.core.repository.exception.NameSpaceRelianceException;
import udms.core.repository.exception.TypeException;
import udms.core.repository.impl.NameSpaceConverter;
import udms.core.server.ServerBeansContainer;
import udms.core.store.exception.CDSException;
import udms.core.store.exception.CDSLockedException;
import udms.core.store.exception.CDSNotFoundException;
import udms.core.utils.zookeeper.ZooKeeperItf;

public class DropNameSpaceTest {


    private static TypeManager typeManager;
    private static Repository repository;
    private static ZooKeeperItf zooKeeper;
    private static Logger logger = Logger.getLogger(DropNameSpaceTest.class);
    private static BaseTaskModel baseTaskModel;
    private static String namespace ="Test";

    /**
     * Runs once before the test; it only fills the static fields from the container initialized
     * with ./conf/test.xml.
     */
    @BeforeClass
    public static void initialization() throws Exception {

        ServerBeansContainer.initialize("./conf/test.xml");
        repository = ServerBeansContainer.getRepository();
        typeManager = repository.getTypeManager();
        baseTaskModel = (BaseTaskModel) ServerBeansContainer.getTaskModel();
        List<String> NamespaceList = new ArrayList<String>();

    }

    /**
     * Paths are relative, so this only finds its files when run from the project root.
     */
    public void fromAndToXML() throws Exception {
        List<InputStream> ins = new ArrayList<>();
        InputStream in = new FileInputStream("./test/udms/core/repository/nameSpace.xml");
        ins.add(in);
        NameSpaceConverter nameSpaceConverter = new NameSpaceConverter();
        // Parsing comes first so that namespace "Test" described in the file exists before it is
        // exported through typeManager to nameSpaceCopy.xml.
        nameSpaceConverter.NameSpaceFromXML(ins);
        nameSpaceConverter.XMLFromNameSpace("Test", typeManager, "./test/udms/core/repository/nameSpaceCopy.xml");
    }

    @Test
    public void dropNameSpace() throws NameSpaceNotFoundException, CTSNotFoundException, CDSException, IllegalFeatureValueException, CDSLockedException, CDSNotFoundException, DefinitionNotFoundException, DefinitionDeleteFailException, CTSRelianceException, TypeException, FeatureTypeNotFoundException, FeatureTypeRelianceException, NameSpaceRelianceException {
        // The name is fixed here and differs from the namespace field's "Test". Any checked
        // exception declared by the call fails the test.
        typeManager.dropNameSpace("crossmedia_test2");
    }



}
