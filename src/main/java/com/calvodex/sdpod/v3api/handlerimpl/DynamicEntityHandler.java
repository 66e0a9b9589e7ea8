/*
 * Serves one entity's records from the store, driven by the entity's definition. Fields are used
 * for validation, listeners for events before and after each write, children for deleting dropped
 * child records, and the history table for change logs. handleOperation sets the thread's
 * APIContext; dispatch then checks convenience operations first, then child-record operations,
 * then the base operation. Protected hooks such as list info, criteria, links, metainfo filters
 * and history building return neutral results here; they are the points a subclass overrides.
 * Child deletes during an update go through the child entity's own handler as sub-requests, so the
 * child's listeners run and the context nests and then unwinds.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EntityListener;
import com.calvodex.sdpod.v3api.listener.EventType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves an entity's records over the store: GET of one record or a list, ADD, UPDATE, DELETE,
 * child records, metainfo, history and allowed values. Each step is a hook that a subclass may
 * override.
 */
public class DynamicEntityHandler extends DefaultEntityHandler {

    /**
     * Set once by the constructor; every lookup of a table, field or listener goes through it.
     */
    protected Entity entity;

    public DynamicEntityHandler(Entity entity) {
        this.entity = entity;
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws Exception {
        // The request is the thread's context while it is handled; the caller's comes back after.
        APIRequest callerRequest = APIContext.getAPIRequest();
        APIContext.setAPIRequest(apiRequest);
        try {
            return dispatch(apiRequest);
        } catch (Exception e) {
            // Errors are logged and rethrown unchanged; the finally block restores the context
            // both on success and on failure.
            handleError(apiRequest, e);
            throw e;
        } finally {
            APIContext.setAPIRequest(callerRequest);
        }
    }

    private APIResult dispatch(APIRequest apiRequest) throws Exception {
        String operationName = apiRequest.convenienceOperationName;
        // Convenience names are checked before anything else, so a metainfo, history or
        // allowed-values call ignores both operation and childEntity.
        if (DefaultOperations.METAINFO.getOperationName().equals(operationName)) {
            return new APIResult(new JSONObject().put("metainfo", getMetaInfoFor(apiRequest)));
        } else if (DefaultOperations.HISTORY.getOperationName().equals(operationName)) {
            return getHistory(apiRequest);
        } else if (DefaultOperations.ALLOWED_VALUES.getOperationName().equals(operationName)) {
            return getAllowedValues(apiRequest);
        } else if (!operationName.isEmpty()) {
            throw new SDPAPIException("api.operation.not.supported", 4000);
        }
        // This check comes before the switch, so any request with childEntity set goes to the
        // child path, whatever its operation.
        if (apiRequest.childEntity != null) {
            return handleChildOperation(apiRequest);
        }
        switch (apiRequest.operation) {
            case GET:
                return apiRequest.id == null ? getList(apiRequest) : get(apiRequest);
            case ADD:
                return add(apiRequest);
            case UPDATE:
                return update(apiRequest);
            // Any operation other than GET, ADD or UPDATE is handled as a DELETE.
            default:
                return delete(apiRequest);
        }
    }

    private APIResult get(APIRequest apiRequest) throws Exception {
        DataObject dobj = new DataObject();
        // getRow throws 4007 for an unknown id before anything else runs.
        dobj.addRow(getRow(apiRequest.id));
        EntityBeanObject bean = convertToJSON(apiRequest, dobj);
        // The record links to each of its entity's operations, then to its custom links.
        String path = entity.getPath() + "/" + apiRequest.id;
        JSONArray links = new JSONArray();
        // With operations [history] and record 5 under /changes, this gives the href
        // /changes/5/_history. addCustomLinks then adds self as /changes/5.
        entity.getOperations().forEach(op -> links.put(new JSONObject().put("name", op).put("href", path + "/_" + op)));
        addCustomLinks(apiRequest.id, apiRequest, bean, false, entity.getOperations(), links, path);
        return new APIResult(new JSONObject().put(entity.getName(), bean).put("links", links));
    }

    private APIResult getList(APIRequest apiRequest) throws Exception {
        // list_info is read from input_data. modifyListInfo checks fields_required before any rows
        // are read.
        ListInfo listInfo = modifyListInfo(new ListInfo(apiRequest.inputData.getInputJSON().optJSONObject("list_info")), apiRequest, entity.getName());
        JSONArray records = converToJSONArray(apiRequest, new SelectQuery(entity.getTableName()), listInfo);
        return new APIResult(new JSONObject().put(entity.getPluralName(), records).put("list_info", listInfo.toJSONObject()));
    }

    private APIResult add(APIRequest apiRequest) throws Exception {
        // The input must hold an object under the entity's singular name, otherwise getJSONObject
        // throws JSONException.
        EntityBeanObject bean = entity.newBean().fill(apiRequest.inputData.getInputJSON().getJSONObject(entity.getName()));
        // Unknown keys fail with 4001 before any listener runs; id is allowed through.
        validateFields(bean.keySet());
        // Before-listeners run ahead of id assignment and the write, so one that throws stops the
        // add and nothing is stored.
        fireListeners(new EntityEvent(EventType.ADD, bean, null, apiRequest), true);
        assignAttributeIds(bean);
        // The id the store gives is put back on the bean, so the after-listeners and the answer
        // both see it.
        bean.put("id", Persistence.add(toRow(entity.getTableName(), bean)).get("id"));
        fireListeners(new EntityEvent(EventType.ADD, bean, null, apiRequest), false);
        return new APIResult(new JSONObject().put(entity.getName(), bean));
    }

    private APIResult update(APIRequest apiRequest) throws Exception {
        Row row = getRow(apiRequest.id);
        // The two beans are separate copies of the same row: oldBean stays as stored and newBean
        // takes the input.
        EntityBeanObject oldBean = toBean(row);
        EntityBeanObject newBean = toBean(row);
        // A JSON null in the input clears the field.
        JSONObject input = apiRequest.inputData.getInputJSON().getJSONObject(entity.getName());
        // Keys missing from the input keep their stored values. JSONObject.put with a null value
        // removes the key from newBean.
        input.keySet().forEach(key -> newBean.put(key, input.isNull(key) ? null : input.get(key)));
        // Set before the child cascade and the listeners, so both can read the pending record from
        // InputData.
        apiRequest.inputData.setCurrentBeanObject(newBean);
        // Runs before the listeners and takes the child collection fields out of newBean, so
        // neither the listeners nor the row write see those fields.
        deleteDroppedChildren(apiRequest, newBean);
        EntityEvent event = new EntityEvent(EventType.UPDATE, newBean, oldBean, apiRequest);
        fireListeners(event, true);
        // Ids are assigned after the before-listeners, so attributes those listeners add also get
        // ids.
        assignAttributeIds(newBean);
        DataObject olddo = new DataObject();
        olddo.addRow(toRow(entity.getTableName(), oldBean));
        DataObject newdo = new DataObject();
        newdo.addRow(toRow(entity.getTableName(), newBean));
        // Computes the diff and, when history is on, adds a history row to newdo without writing
        // it yet.
        List<FieldDiff> fieldDiffs = addHistoryForOperation(apiRequest.id, "UPDATE", null, newdo, olddo, null, oldBean, newBean);
        // Only changed columns are validated. For example, input {title: "New"} on a record titled
        // "Old" checks only title.
        if (!skipFieldDiffValidationForUpdate(oldBean, newBean)) {
            validateFields(fieldDiffs.stream().map(FieldDiff::getFieldOrColName).collect(Collectors.toList()));
        }
        // The entity's own row is taken from newdo, which by now may also hold the history row.
        Persistence.update(newdo.getRow(entity.getTableName()));
        // The history row is written once the hooks have filled it, when it tells of a change.
        Row historyRow = entity.isHistoryNeeded() ? newdo.getRow(entity.getHistoryTable()) : null;
        // A history row with no diff and no description is dropped, so an update that changes
        // nothing leaves no history; the default hook sets no description.
        if (historyRow != null && (!fieldDiffs.isEmpty() || historyRow.get("description") != null)) {
            Persistence.add(historyRow);
        }
        // After-listeners receive the same event object the before-listeners saw.
        fireListeners(event, false);
        return new APIResult(new JSONObject().put(entity.getName(), newBean));
    }

    private APIResult delete(APIRequest apiRequest) throws Exception {
        // The stored record is read first. This gives 4007 for an unknown id and passes listeners
        // the record as it was; the event has no new bean.
        EntityEvent event = new EntityEvent(EventType.DELETE, null, getPartialData(apiRequest.id), apiRequest);
        fireListeners(event, true);
        // Deletes only the row with this id in the entity's table.
        Persistence.delete(entity.getTableName(), idCriteria(entity, apiRequest.id));
        fireListeners(event, false);
        return new APIResult(new JSONObject().put("response_status", new JSONObject().put("status", "success")));
    }

    /**
     * Child records missing from the updated collection field are deleted through their own
     * handler, each as a sub-request of this update.
     */
    private void deleteDroppedChildren(APIRequest apiRequest, EntityBeanObject newBean) throws Exception {
        for (Map.Entry<String, String> child : entity.getChildren().entrySet()) {
            // The collection is taken out of the bean in every case. When the field is absent from
            // the input, the existing children are left alone.
            JSONArray keptChildren = (JSONArray) newBean.remove(child.getKey());
            if (keptChildren == null) {
                continue;
            }
            // Ids are compared as strings, so 7 and "7" match. For example, kept [3, 5] with
            // stored children 3, 4 and 5 deletes only 4.
            List<String> keptIds = keptChildren.toList().stream().map(String::valueOf).collect(Collectors.toList());
            // The child entity must be registered, since Entity.getByName returns null for an
            // unknown name.
            Entity childEntity = Entity.getByName(child.getValue());
            // Children point back to their parent through a column named after this entity plus
            // _id, e.g. change_id.
            Criteria ofRecord = new Criteria(Column.getColumn(childEntity.getTableName(), entity.getName() + "_id"), apiRequest.id, Criteria.EQUAL);
            for (EntityBeanObject childBean : childEntity.getHandler().getRecords(ofRecord)) {
                if (!keptIds.contains(String.valueOf(childBean.getId()))) {
                    // A sub-request keeps the parent's user and flags itself internal. Going
                    // through handleOperation runs the child entity's listeners and nests
                    // APIContext.
                    APIRequest subRequest = new APIRequest.SubApiRequest(apiRequest, childEntity, EntityOperation.DELETE);
                    subRequest.id = childBean.getId();
                    childEntity.getHandler().handleOperation(subRequest);
                }
            }
        }
    }

    // Adds or deletes a child record (e.g. scheduled_timer) of the request's record.
    private APIResult handleChildOperation(APIRequest apiRequest) throws Exception {
        Entity childEntity = apiRequest.childEntity;
        // Only checks that the parent exists, giving 4007 if it does not; the row itself is not
        // used.
        getRow(apiRequest.id);
        EntityBeanObject childObj;
        if (apiRequest.operation == EntityOperation.ADD) {
            childObj = childEntity.newBean().fill(apiRequest.inputData.getInputJSON().getJSONObject(childEntity.getName()));
            // The child records which entity and which record own it, in the entity and record_id
            // keys.
            childObj.put("entity", entity.getName()).put("record_id", apiRequest.id);
            childObj.put("id", Persistence.add(toRow(childEntity.getTableName(), childObj)).get("id"));
        } else if (apiRequest.operation == EntityOperation.DELETE) {
            // Read before the delete so the history entry can show what was removed.
            childObj = childEntity.getHandler().getPartialData(apiRequest.childId);
            Persistence.delete(childEntity.getTableName(), idCriteria(childEntity, apiRequest.childId));
        } else {
            // Child records support only ADD and DELETE; any other operation fails with 4000.
            throw new SDPAPIException("api.operation.not.supported", 4000);
        }
        DataObject childDO = new DataObject();
        childDO.addRow(toRow(childEntity.getTableName(), childObj));
        Map<String, Long> entityIDMap = Map.of(entity.getName(), apiRequest.id, childEntity.getName(), childObj.getId());
        // The operation name joins the child name and the lower-cased operation, e.g.
        // scheduled_timer_add or scheduled_timer_delete.
        addHistoryForChildOperation(apiRequest.id, childEntity, childEntity.getName() + "_" + apiRequest.operation.name().toLowerCase(), null, childObj, childDO, entityIDMap);
        return new APIResult(new JSONObject().put(childEntity.getName(), childObj));
    }

    private APIResult getHistory(APIRequest apiRequest) throws Exception {
        // Checks that the record exists first, so an unknown id gives 4007 rather than an empty
        // history.
        getRow(apiRequest.id);
        JSONArray history = new JSONArray();
        // Rows are matched on record_id, the column that newHistoryRow fills.
        for (Row row : Persistence.get(entity.getHistoryTable(), new Criteria(Column.getColumn(entity.getHistoryTable(), "record_id"), apiRequest.id, Criteria.EQUAL))) {
            // The row values pass through their JSON text to give a separate copy before
            // transformHistoryJson changes it.
            history.put(transformHistoryJson(new JSONObject(new JSONObject(row.getValues()).toString()), row));
        }
        return new APIResult(new JSONObject().put("history", history));
    }

    // The records of the field's lookup entity that the field may take; input_data names the field.
    private APIResult getAllowedValues(APIRequest apiRequest) throws Exception {
        JSONObject input = apiRequest.inputData.getInputJSON();
        // input_data must name the field, otherwise getString throws JSONException; a name that is
        // not a field of the entity fails with 4001.
        String fieldName = input.getString("field");
        validateFields(List.of(fieldName));
        Field field = entity.getFields().get(fieldName);
        // The field needs a lookup_entity that names a registered entity.
        Entity referEnt = Entity.getByName(field.getLookupEntity());
        // Without a record id there is no current value. With one, the value is read from the
        // stored record, giving 4007 if the record is missing.
        Object currentValueInDB = apiRequest.id != null ? getPartialData(apiRequest.id).opt(fieldName) : null;
        // The default hook returns the base criteria unchanged, which is null here; a subclass
        // narrows the choices by returning its own criteria.
        Criteria criteria = modifyCriteriaForReferEntityAllowedValues(null, referEnt, apiRequest.id, field, input, currentValueInDB, new ArrayList<>(), apiRequest);
        JSONArray values = new JSONArray();
        referEnt.getHandler().getRecords(criteria).forEach(values::put);
        return new APIResult(new JSONObject().put("allowed_values", values));
    }

    // Each flow statement attribute without an id gets a fresh one, as a new attribute row would.
    private static void assignAttributeIds(EntityBeanObject bean) {
        // Only a top-level attributes array is handled; a bean without one passes through
        // untouched.
        JSONArray attributes = bean.optJSONArray("attributes");
        for (int i = 0; attributes != null && i < attributes.length(); i++) {
            if (!attributes.getJSONObject(i).has("id")) {
                // Attributes that already have an id keep it, so repeated updates do not renumber
                // them.
                attributes.getJSONObject(i).put("id", Persistence.nextId());
            }
        }
    }

    private void fireListeners(EntityEvent event, boolean beforeWrite) throws Exception {
        // Listeners run in definition order, and the first one to throw stops the others and the
        // operation.
        for (EntityListener listener : entity.getListeners()) {
            if (beforeWrite) {
                listener.beforeDBEvent(event);
            } else {
                listener.afterDBEvent(event);
            }
        }
    }

    // Names that are not fields of the entity give 4001 listing them.
    private void validateFields(Collection<String> names) throws SDPAPIException {
        // id is always accepted even though it is never declared. For example, names [title, foo]
        // with only title defined throw 4001 listing [foo].
        List<String> invalidFields = names.stream().filter(name -> !"id".equals(name) && !entity.getFields().containsKey(name)).collect(Collectors.toList());
        if (!invalidFields.isEmpty()) {
            throw new SDPAPIException(4001, invalidFields);
        }
    }

    private Row getRow(Long id) throws SDPAPIException {
        Row row = Persistence.getRow(entity.getTableName(), id);
        // A missing row gives 4007, which every path reading a record by id relies on.
        if (row == null) {
            throw new SDPAPIException("api.record.not.found", 4007);
        }
        return row;
    }

    private static Criteria idCriteria(Entity entity, Long id) {
        return new Criteria(Column.getColumn(entity.getTableName(), "id"), id, Criteria.EQUAL);
    }

    private static Row toRow(String tableName, JSONObject json) {
        Row row = new Row(tableName);
        // Copying through the JSON text separates the row's values from the bean, so later edits
        // to the bean do not reach the row.
        JSONObject copy = new JSONObject(json.toString());
        copy.keySet().forEach(column -> row.set(column, copy.get(column)));
        return row;
    }

    // A copy of the row as a bean of this entity.
    public EntityBeanObject toBean(Row row) {
        // The row values go through their JSON text, giving a copy that does not share nested
        // values with the stored row.
        return entity.newBean().fill(new JSONObject(new JSONObject(row.getValues()).toString()));
    }

    public List<EntityBeanObject> getRecords(Criteria criteria) {
        // Each row becomes its own bean; no matching rows gives an empty list.
        return Persistence.get(entity.getTableName(), criteria).stream().map(this::toBean).collect(Collectors.toList());
    }

    public EntityBeanObject getPartialData(Long id) throws SDPAPIException {
        return toBean(getRow(id));
    }

    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        // Returns the base criteria unchanged; override this to narrow the allowed values.
        return baseCrit;
    }

    protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {
        return true;
    }

    protected boolean includeChildFields(Field f, Field childfield, InputData inputData) {
        return true;
    }

    // Adds the record's own link.
    protected void addCustomLinks(Long eid, APIRequest apiRequest, EntityBeanObject eob, boolean forListView, List<String> includeList, JSONArray links, String path) {
        // The default adds only the record's self link, using the path the caller built.
        links.put(new JSONObject().put("name", "self").put("href", path));
    }

    protected boolean skipFieldDiffValidationForUpdate(EntityBeanObject oldBean, EntityBeanObject withChanges) {
        // Returns false, so every update validates the names of its changed fields.
        return false;
    }

    // Builds the history row of the operation into newdo; the caller writes it.
    protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        // The diff is computed whether or not history is on, because update also validates the
        // changed names with it.
        List<FieldDiff> fieldDiffs = getDiff(olddo, newdo);
        if (entity.isHistoryNeeded()) {
            // The diff entries are stored in their JSON form; newHistoryRow adds the operation,
            // description, user and time.
            newdo.addRow(newHistoryRow(id, operation, desc, new JSONArray(fieldDiffs.stream().map(FieldDiff::toJSONObject).collect(Collectors.toList()))));
        }
        return fieldDiffs;
    }

    protected void addHistoryForChildOperation(Long parentId, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap) throws Exception {
        // Unlike update history, this row is written at once whenever history is on, even when
        // nothing else changes.
        if (entity.isHistoryNeeded()) {
            Persistence.add(newHistoryRow(parentId, operation, desc, new JSONArray().put(new JSONObject().put("field", childEntity.getName()).put("new_value", childObj))));
        }
    }

    private Row newHistoryRow(Object id, String operation, String desc, JSONArray diff) {
        Row historyRow = new Row(entity.getHistoryTable());
        historyRow.set("record_id", id);
        historyRow.set("operation", operation);
        historyRow.set("description", desc);
        historyRow.set("diff", diff);
        // Reads the user from APIContext, so a request must be set on the thread; handleOperation
        // makes sure one is.
        historyRow.set("by", APIContext.getAPIRequest().userId);
        historyRow.set("time", System.currentTimeMillis());
        return historyRow;
    }

    // The columns whose values differ between the entity's rows in the two data objects.
    protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception {
        Row oldRow = olddo.getRow(entity.getTableName());
        Row newRow = newdo.getRow(entity.getTableName());
        // Takes the union of both rows' columns, so columns that appear on only one side are
        // compared too.
        Set<String> columns = new LinkedHashSet<>(oldRow.getValues().keySet());
        columns.addAll(newRow.getValues().keySet());
        List<FieldDiff> fieldDiffs = new ArrayList<>();
        for (String column : columns) {
            Object oldValue = oldRow.get(column);
            Object newValue = newRow.get(column);
            // Each value is wrapped in a one-element array so that JSONArray.similar compares
            // nested JSON by content rather than by identity. For example, an old title "Old" and
            // a new title "New" give one diff.
            if (!new JSONArray().put(oldValue).similar(new JSONArray().put(newValue))) {
                fieldDiffs.add(new FieldDiff(column, oldValue, newValue));
            }
        }
        return fieldDiffs;
    }

    // The fields in metainfo, each with the child fields and custom attributes that apply.
    protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
        JSONObject fields = new JSONObject();
        for (Field field : entity.getFields().values()) {
            // The navigation info passed to this hook is always null here.
            if (!includeFieldInMetainfo(field, apiRequest.inputData, null)) {
                continue;
            }
            JSONObject fieldMeta = field.getMetaInfo();
            if (!field.getChildFields().isEmpty()) {
                JSONObject childFields = new JSONObject();
                // A child field is kept only when the includeChildFields hook accepts it for this
                // input.
                field.getChildFields().values().stream().filter(child -> includeChildFields(field, child, apiRequest.inputData))
                        .forEach(child -> childFields.put(child.getName(), child.getMetaInfo()));
                fieldMeta.put("fields", childFields);
            }
            JSONObject customAttributes = getCustomAttributesForField(field, true, apiRequest, null);
            // Custom attributes are merged last, so they overwrite keys of the same name from the
            // definition.
            customAttributes.keySet().forEach(key -> fieldMeta.put(key, customAttributes.get(key)));
            fields.put(field.getName(), fieldMeta);
        }
        return new JSONObject().put("name", entity.getName()).put("fields", fields);
    }

    protected JSONObject getCustomAttributesForField(Field f, boolean includeSubFields, APIRequest apiRequest, NavigationInfo navigationInfo) {
        return new JSONObject();
    }

    // Names the user who made the change.
    protected JSONObject transformHistoryJson(JSONObject historyJson, Row rowData) throws Exception {
        // by holds the user id that newHistoryRow stored; when no user row is found, the raw id is
        // left in place.
        Row user = Persistence.getRow("AaaUser", historyJson.opt("by"));
        if (user != null) {
            historyJson.put("by", new JSONObject().put("id", user.get("id")).put("name", user.get("name")));
        }
        return historyJson;
    }

    // Each workflow detail becomes a diff entry: the value it had before a dissociation, else the value it took.
    protected void populateWorkFlowHistory(String operation, JSONObject workFlowDescription, JSONArray diffArray) {
        // For example, operation WORKFLOW_DISSOCIATED with {name: "Change Lifecycle"} adds an
        // entry holding the name as old_value; any other operation puts it under new_value.
        String valueKey = operation.startsWith("WORKFLOW_DISSOCIATED") ? "old_value" : "new_value";
        workFlowDescription.keySet().forEach(key -> diffArray.put(new JSONObject().put("field", key).put(valueKey, workFlowDescription.get(key))));
    }

    protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
        // Only the entity's own row in the data object is read.
        return toBean(dobj.getRow(entity.getTableName()));
    }

    // The rows the query selects, each keeping only id and the required fields when list_info names any.
    protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception {
        List<String> requiredFields = listInfo.getRequiredFields();
        JSONArray records = new JSONArray();
        // Rows come from the entity's own table, filtered by the query's criteria.
        for (EntityBeanObject bean : getRecords(query.getCriteria())) {
            if (requiredFields != null) {
                // For example, fields_required [title] turns {id: 1, title: "A", state: "open"}
                // into {id: 1, title: "A"}; an empty list leaves only id.
                bean.keySet().removeIf(key -> !"id".equals(key) && !requiredFields.contains(key));
            }
            records.put(bean);
        }
        return records;
    }

    protected ListInfo modifyListInfo(ListInfo listInfo, APIRequest apiRequest, String module) throws Exception {
        // Checked here so that an unknown required field fails with 4001 before any rows are read.
        if (listInfo.getRequiredFields() != null) {
            validateFields(listInfo.getRequiredFields());
        }
        return listInfo;
    }
}
