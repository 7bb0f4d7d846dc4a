/*
 * Converts a TaskDefinition to and from a JSON object through one shared INSTANCE. fromJsonBytes
 * parses the bytes, and the private fromJson reads the id, the three state enums, the CTS and
 * plugin names, zkDataVersion and the subscription, and rewrites subscription ids that start with
 * subscription. It then fills the target through its setters in an order the subscription depends
 * on. toJsonBytes serializes the object built by the private toJson, which writes the same keys
 * that fromJson reads.
 */
package udms.core.process.model.impl;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.JsonNodeFactory;
import org.codehaus.jackson.node.ObjectNode;

import udms.core.process.model.api.DefinitionBatchBuildState;
import udms.core.process.model.api.DefinitionGeneralState;
import udms.core.process.model.api.DefinitionState;
import udms.core.process.model.api.DefinitionUpdateState;
import udms.core.process.model.api.Subscription;
import udms.core.process.scheduler.api.NodeRoleCgy;
import udms.core.utils.json.JsonFormat;
import udms.core.utils.json.JsonFormatException;
import udms.core.utils.json.JsonUtil;

/**
 * Handle the conversion between json and other data format
 *
 */
public class TaskDefinitionConverter {

    /**
     * Public and not final, so any code can replace it. The class has no instance fields, so one
     * instance serves every caller.
     */
    public static TaskDefinitionConverter INSTANCE = new TaskDefinitionConverter();

    private static Logger logger = Logger.getLogger(TaskDefinitionConverter.class);

    public void fromJsonBytes(final byte[] json, TaskDefinition taskDefinition) throws RuntimeException {
        ObjectNode node;
        try {
            // The cast requires an object at the top level of the JSON; a top-level array throws
            // ClassCastException.
            node = (ObjectNode) JsonFormat.deserialize(new ByteArrayInputStream(json));
        } catch (IOException e) {
            throw new RuntimeException("Error parsing task definition JSON.", e);
        }

        fromJson(node, taskDefinition);
    }

    /**
     * Constrcut the task defintion from json object
     *
     * @param node
     * @param taskDefinition
     */
    private void fromJson(ObjectNode node, TaskDefinition taskDefinition) {
        String definitionId = JsonUtil.getString(node, "definitionId");

        // Definition state
        DefinitionState definitionState = new DefinitionState();
        ObjectNode definitionStateNode = JsonUtil.getObject(node, "definitionState");
        // valueOf needs exact enum constant names. An unknown name throws IllegalArgumentException
        // here, before any setter on the target has run, so the target is left unchanged.
        DefinitionGeneralState definitionGeneralState = DefinitionGeneralState.valueOf(JsonUtil.getString(
            definitionStateNode, "definitionGeneralState"));
        DefinitionBatchBuildState definitionBatchBuildState = DefinitionBatchBuildState.valueOf(JsonUtil.getString(
            definitionStateNode, "definitionBatchBuildState"));
        DefinitionUpdateState definitionUpdateState = DefinitionUpdateState.valueOf(JsonUtil.getString(
            definitionStateNode, "definitionUpdateState"));
        definitionState.setDefinitionBatchBuildState(definitionBatchBuildState);
        definitionState.setDefinitionGeneralState(definitionGeneralState);
        definitionState.setDefinitionUpdateState(definitionUpdateState);

        // subscription Id
        String subscriptionId = JsonUtil.getString(node, "subscriptionId");

        String ctsName = JsonUtil.getString(node, "ctsName");
        String pluginName = JsonUtil.getString(node, "pluginName");
        int zkDataVersion = JsonUtil.getInt(node, "zkDataVersion");

        // subscription
        NodeRoleCgy roleCgy = null;
        String newPrefix = "";
        // The definition id prefix picks a provisional role and the digit that replaces the
        // subscription id prefix. Analysis gives ANALYZER and 0, Index gives INDEXER and 1, and
        // anything else gives no role and an empty prefix.
        if (definitionId.startsWith("Analysis")) {
            roleCgy = NodeRoleCgy.ANALYZER;
            newPrefix = "0";
        } else if (definitionId.startsWith("Index")) {
            roleCgy = NodeRoleCgy.INDEXER;
            newPrefix = "1";
        }
        // Everything before the first underscore is swapped for the digit, and the underscore is
        // kept. subscription_ab with definition id Index_3 becomes 1_ab, and with definition id
        // Search_3 it becomes _ab. An id that starts with subscription but holds no underscore
        // makes indexOf return -1, and substring then throws.
        if (subscriptionId.startsWith("subscription")) {
            int firstIdx = subscriptionId.indexOf("_");
            subscriptionId = new StringBuilder(newPrefix).append(subscriptionId.substring(firstIdx,
                subscriptionId.length())).toString();
        }

        Subscription subscription = null;
        try {
            ObjectNode subscriptionNode = JsonUtil.getObject(node, "subscription");
            int maxParallm = JsonUtil.getInt(subscriptionNode, "maxParallm");
            int minParallm = JsonUtil.getInt(subscriptionNode, "minParallm");
            boolean isSingleton = JsonUtil.getBoolean(subscriptionNode, "isSingleton");
            // The role stored in the subscription object overrides the one taken from the
            // definition id. If a later read such as iplist fails, the fallback below sees this
            // stored role, not the one from the prefix.
            roleCgy = NodeRoleCgy.valueOf(JsonUtil.getString(subscriptionNode, "roleCgy"));
            subscription = new Subscription(roleCgy, minParallm, maxParallm, isSingleton);

            ArrayNode ipListNodes = JsonUtil.getArray(subscriptionNode, "iplist");
            int ipNumber = ipListNodes.size();
            String[] ips = new String[ipNumber];

            for (int i = 0; i < ipNumber; i++) {
                // getTextValue gives null for any iplist element that is not a JSON string, and
                // that null is passed on to assigNode.
                ips[i] = ipListNodes.get(i).getTextValue();
            }

            subscription.assigNode(ips);
        } catch (JsonFormatException e) {
            // Subscription data missing or incomplete: fall back to the role taken from the definition id,
            // or to ANALYZER, the role addDefinition gives Search definitions
            subscription = new Subscription(roleCgy == null ? NodeRoleCgy.ANALYZER : roleCgy);
        }

        taskDefinition.setDefinitionId(definitionId);
        taskDefinition.setDefinitionState(definitionState);
        taskDefinition.setCtsName(ctsName);
        taskDefinition.setPluginName(pluginName);
        taskDefinition.setZkDataVersion(zkDataVersion);
        // setSubscription must run before setSubscriptionId, because setSubscriptionId writes the
        // id into the subscription object. setCtsName also derives ctsId from the name.
        taskDefinition.setSubscription(subscription);
        taskDefinition.setSubscriptionId(subscriptionId);
    }

    public byte[] toJsonBytes(TaskDefinition taskDefinition) {
        try {
            return JsonFormat.serializeAsBytes(toJson(taskDefinition));
        } catch (IOException e) {
            throw new RuntimeException("Error serializing index definition to JSON.", e);
        }
    }

    private ObjectNode toJson(TaskDefinition taskDefinition) {
        ObjectNode node = JsonNodeFactory.instance.objectNode();
        node.put("definitionId", taskDefinition.getDefinitionId());

        // Definition state
        DefinitionState definitionState = taskDefinition.getDefinitionState();
        ObjectNode objectNode = node.putObject("definitionState");
        objectNode.put("definitionBatchBuildState", definitionState.getDefinitionBatchBuildState().toString());
        objectNode.put("definitionGeneralState", definitionState.getDefinitionGeneralState().toString());
        objectNode.put("definitionUpdateState", definitionState.getDefinitionUpdateState().toString());

        // subscription Id
        node.put("subscriptionId", taskDefinition.getSubscriptionId());
        node.put("ctsName", taskDefinition.getCtsName());
        node.put("pluginName", taskDefinition.getPluginName());
        node.put("zkDataVersion", taskDefinition.getZkDataVersion());
        ObjectNode subscriptionNode = node.putObject("subscription");
        subscriptionNode.put("maxParallm", taskDefinition.getSubscription().getMaxParallm());
        subscriptionNode.put("minParallm", taskDefinition.getSubscription().getMinParallm());
        subscriptionNode.put("isSingleton", taskDefinition.getSubscription().isSingleton());
        // Written with toString so fromJson can read it back with NodeRoleCgy.valueOf. The three
        // state enums above follow the same rule.
        subscriptionNode.put("roleCgy", taskDefinition.getSubscription().getRoleCgy().toString());
        ArrayNode ipListNode = subscriptionNode.putArray("iplist");
        // Each destination is cast to String, so the destinations must all be strings. fromJson
        // reads iplist back into the array it passes to assigNode.
        for (Object ip : taskDefinition.getSubscription().getDestinations().toArray()) {
            ipListNode.add((String) ip);
        }
        return node;
    }
}
