/*
 * Task-side record of one definition that ties together its id, CTS name and derived CTS id,
 * plugin name, zkDataVersion, definition state and subscription. The converter fills an instance
 * through the protected setters, and setCtsName keeps ctsId in step with ctsName. Several methods
 * read through the subscription, so it must be set before getSubscriptionId, setSubscriptionId,
 * toString, equals or getClone is called. The constructors that take a DefinitionState set it, and
 * so does setSubscription. getClone copies the object together with its subscription, and the
 * static helpers build subscription ids from the fields.
 */
package udms.core.process.model.impl;

import udms.core.process.model.api.Definition;
import udms.core.process.model.api.DefinitionState;
import udms.core.process.model.api.Subscription;
import udms.core.repository.api.QName;

/**
 * Task-level view of a definition: its id, state, subscription, CTS name and
 * plugin name.
 */
public class TaskDefinition implements Cloneable {

    /**
     * These names only label lines in toString.
     */
    private static final String DEFINITION_ID = "definitionId";
    private static final String CTS_NAME = "ctsName";
    private static final String SUBSCRPITION_ID = "subscriptionId";
    private static final String ZK_DATA_VERSION = "zkDataVersion";
    private static final String DEFINITION_GENERAL_STATE = "definitionGeneralState";
    private static final String DEFINITION_BATCHBUILD_STATE = "definitionBatchBuildState";
    private static final String DEFINITION_UPDATE_STATE = "definitionUpdateState";
    private static final String PLUGIN_NAME = "pluginName";

    private String definitionId = "";

    private Subscription subscription;

    /**
     * Stays at -1 until setZkDataVersion runs. equals compares it, so two instances that differ
     * only here are unequal.
     */
    private int zkDataVersion = -1;

    private String ctsName = "";
    /**
     * Derived from ctsName in setCtsName and null until that runs. The static getSubscriptionId
     * reads it directly, so an unset value shows there as the text null.
     */
    private String ctsId;

    private String pluginName = "";

    private DefinitionState definitionState;

    public String getPluginName() {
        return pluginName;
    }

    protected void setPluginName(final String pluginName) {
        this.pluginName = pluginName;
    }

    public String getCtsName() {
        return ctsName;
    }

    /**
     * Get the CTS id of the cts name
     *
     * @return the CTS ID
     */
    public String getCtsId() {
        return this.ctsId;
    }

    protected void setCtsName(final String ctsName) {
        this.ctsName = ctsName;
        // Recomputing here keeps ctsId matching ctsName on every change, since ctsName has no
        // other setter.
        this.ctsId = QName.getCTSId(ctsName);
    }

    public TaskDefinition(final Definition definition, final DefinitionState definitionState) {
        this.definitionId = definition.getDefinitionID();
        this.definitionState = definitionState;
        // Both DefinitionState constructors take the subscription from the state. The other
        // constructors leave it null.
        this.subscription = definitionState.getSubscription();
    }

    public TaskDefinition(final String definitionId, final DefinitionState definitionState) {
        this.definitionId = definitionId;
        this.definitionState = definitionState;
        this.subscription = definitionState.getSubscription();
    }

    public TaskDefinition() {

    }

    public TaskDefinition(final String definitionId) {
        this.definitionId = definitionId;
    }

    public String getDefinitionId() {
        return definitionId;
    }

    protected void setDefinitionId(final String definitionId) {
        this.definitionId = definitionId;
    }

    public String getSubscriptionId() {
        return subscription.getSubscriptionId();
    }

    /**
     * @return the subscription
     */
    public Subscription getSubscription() {
        return this.subscription;
    }

    /**
     * @param subscription
     *            the subscription to set
     */
    protected void setSubscription(final Subscription subscription) {
        this.subscription = subscription;
    }

    public void setSubscriptionId(final String subId) {
        // Writes into the subscription object rather than into a field of this class, so
        // subscription must already be set. The converter calls setSubscription first for this
        // reason.
        this.subscription.setSubscriptionId(subId);
    }

    public int getZkDataVersion() {
        return zkDataVersion;
    }

    protected void setZkDataVersion(final int zkDataVersion) {
        this.zkDataVersion = zkDataVersion;
    }

    public DefinitionState getDefinitionState() {
        return definitionState;
    }

    public void setDefinitionState(final DefinitionState definitionState) {
        this.definitionState = definitionState;
    }

    @Override
    public String toString() {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append("<Task Definition Content>").append('\n');
        strBuilder.append(DEFINITION_ID).append(": ").append(definitionId).append('\n');
        strBuilder.append(SUBSCRPITION_ID).append(": ").append(subscription.getSubscriptionId()).append('\n');
        strBuilder.append(CTS_NAME).append(": ").append(ctsName).append('\n');
        strBuilder.append(PLUGIN_NAME).append(": ").append(pluginName).append('\n');
        strBuilder.append(ZK_DATA_VERSION).append(": ").append(zkDataVersion).append('\n');
        strBuilder.append(DEFINITION_GENERAL_STATE).append(": ").append(definitionState.getDefinitionGeneralState())
            .append('\n');
        strBuilder.append(DEFINITION_BATCHBUILD_STATE).append(": ")
            .append(definitionState.getDefinitionBatchBuildState()).append('\n');
        strBuilder.append(DEFINITION_UPDATE_STATE).append(": ").append(definitionState.getDefinitionUpdateState())
            .append('\n');
        strBuilder.append("subscription : ").append(subscription.toString());

        return strBuilder.toString();
    }

    @Override
    public boolean equals(Object obj) {
        // Compares the subscription id rather than the whole subscription, and checks the
        // definition state last. ctsId is not compared because it follows from ctsName.
        TaskDefinition td = (TaskDefinition) obj;
        if (td.getCtsName().equals(ctsName) && td.getDefinitionId().equals(definitionId)
            && td.getPluginName().equals(pluginName)
            && td.getSubscriptionId().equals(subscription.getSubscriptionId()) && td.getZkDataVersion() == zkDataVersion) {
            if (td.getDefinitionState().equals(definitionState))
                return true;
            else
                return false;
        } else {
            return false;
        }

    }

    @Override
    public int hashCode() {
        // Uses a subset of the fields compared in equals, so equal objects hash alike.
        int result = 17;
        // For example, a fresh TaskDefinition() hashes to 486695566. The three empty strings and
        // the null subscription each add 0, so 17 becomes 15699857 after four rounds, and 31 *
        // 15699857 + (-1) gives the result.
        result = 31 * result + (ctsName == null ? 0 : ctsName.hashCode());
        result = 31 * result + (definitionId == null ? 0 : definitionId.hashCode());
        result = 31 * result + (pluginName == null ? 0 : pluginName.hashCode());
        String subId = subscription == null ? null : subscription.getSubscriptionId();
        result = 31 * result + (subId == null ? 0 : subId.hashCode());
        result = 31 * result + zkDataVersion;
        return result;
    }

    public TaskDefinition getClone() {
        try {
            // Object.clone copies fields shallowly, so only the subscription is replaced with its
            // own clone and definitionState stays shared with the original. The class implements
            // Cloneable, so this call does not reach the null return.
            TaskDefinition ret = (TaskDefinition) this.clone();
            ret.setSubscription(this.subscription.getClone());
            return ret;
        } catch (CloneNotSupportedException e) {
            return null;
        }

    }

    /**
     * Get Subscription Id
     *
     * Builds the subscription id from the combination of Role Category,
     * CTS ID and Definition ID.
     *
     * @param definition
     * @return the subscription id
     */
    public static String getSubscriptionId(final TaskDefinition definition) {
        // For role INDEXER, ctsId c7 and definition id Index_a this gives INDEXER:c7:Index_a,
        // since name() yields the enum constant name.
        StringBuilder builder = new StringBuilder(definition.subscription.getRoleCgy().name());
        builder.append(':').append(definition.ctsId).append(':').append(definition.definitionId);
        return builder.toString();
    }

    public static String getSubIdForDispatcher(String ctsName) {
        // String.valueOf turns a null name into the text null, giving null_DISPATCHER. For cts1
        // the result is cts1_DISPATCHER.
        return new StringBuilder(String.valueOf(ctsName)).append("_DISPATCHER").toString();
    }
}
