/*
 * Keeps flow statement attribute ids stable across updates and cleans up after deletes. Before an
 * update, it maps each old attribute, keyed by its attribute kind, to its id, then writes those
 * ids into the matching attributes of the new bean. After each database event it logs the
 * statement id. After a delete, it removes the statement's own workflow action for types flagged
 * as having non-reusable actions. For timer statements deleted during an update of the parent
 * flow, it also clears the scheduled timer.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.FlowBuilderBean;
import com.calvodex.sdpod.v3api.bean.FlowStatementBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.workflow.flow.FlowBuilderAttributes;
import com.calvodex.sdpod.v3api.workflow.flow.WFStatement;
import com.calvodex.sdpod.v3api.workflow.util.FlowBuilderUtil;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.HashMap;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class FlowStatementListener implements EntityListener {
	private static final WFLogger WF_LOGGER = WFLogger.getLogger(FlowStatementListener.class.getSimpleName());
	String clientStatementId =null;

	public FlowStatementListener() {
	}

	/**
	 * Retains the ids of the existing attributes while updating Flowstatement Attributes.
	 */
	@Override
	public void beforeDBEvent(EntityEvent e) throws Exception {
		if (EventType.UPDATE.equals(e.getType())) {
			FlowStatementBean bean=(FlowStatementBean) e.new_beanobj;
			FlowStatementBean oldBean=(FlowStatementBean) e.old_ro_beanobj;
			HashMap<FlowBuilderAttributes.FLOW_STATEMENT_ATTRIBUTES,Long> attrDetails=new  HashMap<>();
			if (oldBean.getAttributes()!=null) {
				JSONArray attrArr=oldBean.getAttributes();
				int attrArrLen=attrArr.length();
				for (int i = 0; i < attrArrLen; i++) {
					JSONObject obj=attrArr.getJSONObject(i);
					// Attributes are keyed by kind, so if two old attributes share a kind, the
					// later one's id wins.
					FlowBuilderAttributes.FLOW_STATEMENT_ATTRIBUTES attr=FlowBuilderAttributes.FLOW_STATEMENT_ATTRIBUTES.getValueFromJSON(obj);
					attrDetails.put(attr,obj.getLong("id"));
				}
			}
			if (bean.getAttributes()!=null) {
				JSONArray attrArr=bean.getAttributes();
				int attrArrLen=attrArr.length();
				for (int i = 0; i < attrArrLen; i++) {
					JSONObject obj=attrArr.getJSONObject(i);
					FlowBuilderAttributes.FLOW_STATEMENT_ATTRIBUTES attr=FlowBuilderAttributes.FLOW_STATEMENT_ATTRIBUTES.getValueFromJSON(obj);
					// A kind missing from the old bean yields null here, and org.json's put with a
					// null value removes any "id" key from the new attribute.
					obj.put("id", attrDetails.get(attr));
				}
			}
		}
	}
	
	@Override
	public void afterDBEvent(EntityEvent e) throws Exception {
		// Deletes have no new bean, so the id then comes from the old bean.
		WF_LOGGER.log(e.getType().toString() + " Statement id - " + (e.new_beanobj != null ? e.new_beanobj.getId() : e.old_ro_beanobj.getId()));

		if (EventType.DELETE.equals(e.getType())) {
			JSONObject type = e.old_ro_beanobj.getJSONObject("type");
			String statementType = type.getString("name");
			// Only non-reusable actions belong to this statement alone, so only those are deleted
			// along with it.
			if(WorkFlowRuleUtil.isStatementTypeHasNonReusableAction(statementType)) {
				JSONObject action = e.old_ro_beanobj.optJSONObject("action");
				if(action != null) {
					Long wfactionID = action.getLong("id");
					InternalAPICallDetail.InternalAPICallResult wfactionDeleteCallResult = InternalAPICallDetail.InternalAPICallBuilder
							.getBuilderForDeleteAPI(Entity.getByName("wfaction"), wfactionID).buildAndInvoke();
					// A failed action delete is only logged, and the statement delete still
					// stands.
					if(!wfactionDeleteCallResult.isAPICallSuccessfull()) {
						JSONObject resultJson = wfactionDeleteCallResult.getResultJSON();
						JSONObject errorMsg = resultJson.optJSONObject("response_status");
						WF_LOGGER.log(Level.SEVERE, "WFAction deletion failed. Reason : " + errorMsg + " WFActionID: " + wfactionID);
					}
				}
			}

			if(e.getType() == EventType.DELETE) {
				FlowStatementBean oldBean=(FlowStatementBean) e.old_ro_beanobj;
				WFStatement.STATEMENT_TYPES flowStatementType = oldBean.getType();
				if(flowStatementType == WFStatement.STATEMENT_TYPES.TIMER) {
					// Cleanup runs only when this delete is a sub-request of a parent UPDATE,
					// because the parent's current bean is read as a FlowBuilderBean to get the
					// flow name.
					if(e.request.isSubRequest() && ((APIRequest.SubApiRequest)e.request).getParentRequest().operation == EntityOperation.UPDATE) {
						APIRequest parentReq = ((APIRequest.SubApiRequest)e.request).getParentRequest();
						FlowBuilderBean flowBuilderBean = (FlowBuilderBean) parentReq.inputData.getCurrentBeanObject();
						String timerName = oldBean.getString("name");
						// The timer is found by its node name, the flow name, the statement id,
						// its action and the module entity named by the old bean.
						FlowBuilderUtil.clearScheduledTimerOnTimerNodeDelete(timerName, flowBuilderBean.getName(), oldBean.getId(),oldBean.getAction(),Entity.getByName(oldBean.getModuleName()));
					}
				}
			}
		}
	}

	/**
	 * Returning false asks for no notification when a delete fails.
	 */
	public boolean isNotificationNeededForDeleteFailure() {
		return false;
	}

}
