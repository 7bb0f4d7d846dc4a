/*
 * Builds a DIndexDefinition by hand and prints it. It then serializes it to JSON bytes, reads the
 * bytes into a fresh instance and prints that too, so the two printouts can be compared to check
 * the round trip.
 */
package udms.core.DIndex.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import udms.core.plugins.api.PropertyValue;

public class TestDIndexDefinition {

    public static void main(String[] args) {
        DIndexDefinition definition = new DIndexDefinition();
        definition.setCTSName("testCtsName");
        definition.setDefinitionID("testDefinitionId");
        definition.setIndexWriterName("testIndexWriterName");
        definition.setShardDeciderName("testShardDeciderName");
        definition.setSearcherServerName("testSearcherServerName");
        definition.setQueryClientName("testQueryClientName");
        // deleteSize and refreshTime are never set, so their field defaults are what goes through
        // the round trip.
        definition.setCommitShardSize(1000);
        definition.setShardLimit(1000);
        definition.setUpdateSize(1000);
        definition.setUploadTime(100000);
        List<String> inputFeatrues = new ArrayList<String>();
        inputFeatrues.add("inputFeatrues1");
        inputFeatrues.add("inputFeatrues2");
        inputFeatrues.add("inputFeatrues3");
        // These names go to the inherited input-feature list. Both printouts instead show
        // IndexField1 to IndexField3 under InputFeatures, because getInputFeatures reads the field
        // mapping's values.
        definition.setInputFeatures(inputFeatrues);

        Map<String, PropertyValue> properties = new HashMap<String, PropertyValue>();
        PropertyValue value1 = new PropertyValue("value1", true, "description1");
        PropertyValue value2 = new PropertyValue("value2", true, "description2");
        PropertyValue value3 = new PropertyValue("value3", true, "description3");
        properties.put("key1", value1);
        properties.put("key2", value2);
        properties.put("key3", value3);

        definition.setPluginProp(properties);

        Map<String, String> inputFeatureMap = new HashMap<String, String>();
        // The mappings are added directly to the definition's own map; the three keys are
        // distinct, so all three remain.
        definition.addFieldMap("inputField1", "IndexField1");
        definition.addFieldMap("inputField2", "IndexField2");
        definition.addFieldMap("inputField3", "IndexField3");

        System.out.println(definition.toString());

        byte[] bytes = definition.toJson();

        System.out.println("==============================================");

        DIndexDefinition indexDef = new DIndexDefinition();
        // The boolean result is not checked: a parse failure throws, while a null root leaves
        // indexDef at its defaults.
        indexDef.readFromJson(bytes);

        System.out.println(indexDef.toString());
    }
}
