/*
 * Exposes HTTP endpoints for managing anomaly models: listing, component and report lookups,
 * saving, deleting, enabling or disabling, and sharing with technicians. Each public method parses
 * request parameters, mostly JSON strings, delegates to AnomalyModelingHandler,
 * AnomalyModelingUtil, UEBAComponentsSync and related helpers, and writes a JSON body back.
 * Callers reach the methods through one lazily created shared instance. Methods that change models
 * record TechnicianAudit entries for both success and failure, and several of them then start a
 * GlobalSearchRunnable on a new thread. Component sync takes two calls: syncComponentReports
 * starts it, and isSyncCompleted is polled for the outcome. Every method catches Exception and
 * logs it, and no catch block writes a response body.
 */
package com.zoho.za.ueba.client.api.settings.anomalymodeling;

import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.api.app.GlobalSearchRunnable;
import com.zoho.za.ueba.client.api.reports.ReportUtil;
import com.zoho.za.ueba.client.api.settings.risk.RiskHandler;
import com.zoho.za.ueba.client.api.settings.technician.TechnicianAudit;
import com.zoho.za.ueba.client.util.DataMaskUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.constants.UVHConstants;
import com.zoho.za.ueba.common.util.GeneralUtil;
import com.zoho.za.ueba.common.util.JSONUtil;
import com.zoho.za.ueba.common.util.ProductUtil;
import com.zoho.za.ueba.server.dbsync.UEBAComponentsSync;

import java.net.URLDecoder;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnomalyModelingAPI {
    /**
     * Declared volatile so that the double-checked locking in getInstance never hands another
     * thread a reference to a partly constructed object.
     */
    private static volatile AnomalyModelingAPI instance = null;

    /**
     * Returns the single shared instance, creating it on first use. The object keeps no
     * per-request state, so all threads can share it.
     */
    public static AnomalyModelingAPI getInstance(){
        // The first check, made without the lock, keeps later calls from synchronizing. The second
        // check, inside the lock, stops two threads that both saw null from each creating an
        // instance.
        if(instance == null){
            synchronized(AnomalyModelingAPI.class){
                if(instance == null){
                    instance = new AnomalyModelingAPI();
                }
            }
        }
        return instance;
    }

    /**
     * Reads the JSON string in "req", which must contain a boolean "isPredefinedModel". If it is
     * missing or unparsable, getBoolean throws, the exception is logged, and no body is written.
     */
    public void getAnomalyModels(HttpServletRequest request, HttpServletResponse response){
        try {
            JSONObject inputJSONObject = new JSONObject(request.getParameter("req"));
            ClientRequest cReq = new ClientRequest(request, response);
            boolean isPredefinedModel = inputJSONObject.getBoolean("isPredefinedModel");
            // If "tableparams" or "tablenavigate" is absent, an empty object is passed instead, so
            // the handler always receives non-null paging and sorting input.
            JSONObject tableInputParams = inputJSONObject.has("tableparams") ? inputJSONObject.getJSONObject("tableparams") : new JSONObject();
            JSONObject tableNavigate = inputJSONObject.has("tablenavigate") ? inputJSONObject.getJSONObject("tablenavigate") : new JSONObject();
            JSONObject resultObject = AnomalyModelingHandler.getAnomalyModelsTableData(isPredefinedModel, tableInputParams, tableNavigate, cReq);
            GeneralUtil.setResponseJSON(response, resultObject.toString());

        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    public void getComponents(HttpServletRequest request, HttpServletResponse response){
        try {
            JSONObject returnObject = new JSONObject();
            // Reports failure only when both conditions hold: there are no stored component
            // reports, and none of the products in COMPONENT_NAMES is integrated. Either one alone
            // is enough to return the component list.
            if(AnomalyModelingHandler.isComponentsReportsEmpty() && ProductUtil.getIntegratedProducts(AnomalyModelingUtil.COMPONENT_NAMES).length() == 0){
                returnObject.put("status",false);
                // errMsg holds a message key rather than literal text, presumably resolved by the
                // client.
                returnObject.put("errMsg","ueba.anomaly_modeling.no_components_integrated_msg");
            } else {
                returnObject.put("status",true);
                returnObject.put("components",AnomalyModelingHandler.getComponents());
            }
            GeneralUtil.setResponseJSON(response,returnObject.toString());
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    public void getComponentReports(HttpServletRequest request, HttpServletResponse response){
        try {
            ClientRequest cReq = new ClientRequest(request, response);
            // PRODUCT_ID is required. When it is absent, Long.valueOf(null) throws
            // NumberFormatException, which is only logged.
            Long productId = Long.valueOf(request.getParameter("PRODUCT_ID"));
            JSONArray jsonArray = AnomalyModelingHandler.componentsReportsHierarchy(productId, cReq);
            GeneralUtil.setResponseJSON(response,jsonArray.toString());
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * Starts the sync of integrated components and reports Success true as soon as that call
     * returns without throwing. The outcome of the sync is reported later by isSyncCompleted.
     */
    public void syncComponentReports(HttpServletRequest request, HttpServletResponse response){
        try {
            JSONObject retObject = new JSONObject();

            UEBAComponentsSync.syncIntegratedComponents();
            retObject.put("Success", true);
            GeneralUtil.setResponseJSON(response,retObject.toString());
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    public void isSyncCompleted(HttpServletRequest request, HttpServletResponse response){
        try {
            JSONObject retObject = new JSONObject();

            // The reply's "status" is the inverse of the in-progress flag: true means the sync has
            // finished and the remaining fields are filled in.
            boolean isSyncInProgress = UEBAComponentsSync.getSyncInProgress();
            retObject.put("status",!isSyncInProgress);

            if(!isSyncInProgress){
                // Failed components are sent once and then cleared, so the next poll after a
                // failed sync does not report the same failures again.
                List failedComponentList = UEBAComponentsSync.getFailedComponents();
                if(failedComponentList.size() > 0){
                    retObject.put("failedComponents",failedComponentList.toString());
                    UEBAComponentsSync.clearFailedComponents();
                }
                retObject.put("isComponentsIntegrated",UEBAComponentsSync.hasIntegratedComponents());
                // Only read once the sync has finished. The client sends its current report
                // selection, and AnomalyModelingUtil works out which of those reports no longer
                // exist after the sync.
                JSONArray reportsSelected = new JSONArray(request.getParameter("reportsSelected"));
                JSONArray deletedReports = AnomalyModelingUtil.getDeletedReports(reportsSelected);
                retObject.put("deletedReports", deletedReports);
            }

            GeneralUtil.setResponseJSON(response,retObject.toString());
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    public void getReportFilter(HttpServletRequest request, HttpServletResponse response){
        try {
            JSONArray reportsList = new JSONArray(request.getParameter("reportsSelected"));
            ClientRequest cReq = new ClientRequest(request, response);
            // Builds the filter options for the reports the client has currently selected.
            // getModelData reuses this handler call for a stored model's reports.
            JSONArray returnList = AnomalyModelingHandler.reportsFilterData(reportsList, cReq);
            GeneralUtil.setResponseJSON(response,returnList.toString());
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /*For getting custom group dropdown and location tree data */
    public void getAnomalyModelFormData(HttpServletRequest request, HttpServletResponse response){
        try {
            ClientRequest cReq = new ClientRequest(request, response);

            // Group dropdown entries come from the custom-report category, labelled through the
            // caller's resource bundle.
            JSONArray customGroupData = ReportUtil.getSubCategoryGroupsDropDownData(UVHConstants.get("CATEGORY_CUSTOM_REPORT"),cReq.getRb());
            // The result must contain both "rscHierarchyData" and "defaultCustomCard". If either
            // is missing, the getters below throw and nothing is written.
            JSONObject rscHierarchyData = RiskHandler.rscHierarchyTreeData(cReq);
            JSONObject returnObject = new JSONObject();
            returnObject.put("anomalyLocationData", rscHierarchyData.getJSONArray("rscHierarchyData"));
            returnObject.put("defaultLocationData", rscHierarchyData.getJSONObject("defaultCustomCard"));
            returnObject.put("customGroupData",customGroupData);

            GeneralUtil.setResponseJSON(response,returnObject.toString());
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    public void getModelData(HttpServletRequest request, HttpServletResponse response){
        try {
            ClientRequest cReq = new ClientRequest(request, response);
            JSONObject returnObject = new JSONObject();
            // "modelId" is required. A missing or non-numeric value throws NumberFormatException
            // before any authorisation check.
            long modelId = Long.parseLong(request.getParameter("modelId"));

            // When the user is not authorised for the model, the reply is an empty JSON object
            // rather than an error.
            if(AnomalyModelingHandler.isModelAuthorisedToUser(modelId,cReq.getUserId())){
                 JSONObject modelData = AnomalyModelingHandler.getAnomalyModelData(modelId, cReq);
                 returnObject.put("model",modelData);
                 // Filter and mapping-field data are derived from the model's stored
                 // "reportsSelected", so the edit form reopens with the same reports that
                 // getReportFilter and getMappingFieldPopup would give for that selection.
                 JSONArray reportsList = modelData.getJSONArray("reportsSelected");
                 returnObject.put("filterData", AnomalyModelingHandler.reportsFilterData(reportsList, cReq));
                 returnObject.put("mappingFieldsPopupData", AnomalyModelingHandler.mappingFieldsPopupData(reportsList, cReq));
            }
            GeneralUtil.setResponseJSON(response,returnObject.toString());
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    public void saveModel(HttpServletRequest request, HttpServletResponse response){
        // Declared outside the try so the catch block can choose between the create and edit audit
        // actions. If parsing fails before modelId is read, the value stays -1 and the failure is
        // audited as a create.
        int modelId = -1;
        String modelName = "";
        try {
            JSONObject model = new JSONObject(request.getParameter("model"));
            ClientRequest cReq = new ClientRequest(request, response);

            // A modelId of -1 marks a new model. Any other value is treated as an edit of an
            // existing model.
            modelId = model.getInt("modelId");
            modelName = model.getString("modelName");

            // Pre-check result: status true lets the save go ahead. When status is false, the
            // presence of an "IS_AUDIT" key decides whether the rejection is audited. In both
            // failure cases this object, including its errMsg, is what gets written back.
            JSONObject retObject = AnomalyModelingHandler.preCheckAnomalyModelSave(model, cReq);
            if(retObject.getBoolean("status")){//save or edit
                // Replaced with a fresh object, so a successful save or edit replies with only the
                // handler's status.
                retObject = new JSONObject();
                if(modelId == -1){//save
                    LogWriter.GENERAL.severe("save Model : " + model.toString());
                    retObject.put("status", AnomalyModelingHandler.saveAnomalyModel(model, cReq));
                    TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.ANOMALY_MODEL, TechnicianAudit.TechinicianAuditActions.CREATE_ANOMALY_MODEL, TechnicianAudit.TechinicianAuditStatus.SUCCESS, "ueba.techAudit.details.anomaly_model_create_success", modelName);
                }else{//edit
                    // Marks the model as an edit before updateAnomalyModel receives it, so the
                    // handler can tell an update from a create.
                    model.put("isEdit", true);
                    LogWriter.GENERAL.severe("update Model : " + model.toString());
                    retObject.put("status", AnomalyModelingHandler.updateAnomalyModel(model, cReq));
                    TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.ANOMALY_MODEL, TechnicianAudit.TechinicianAuditActions.EDIT_ANOMALY_MODEL, TechnicianAudit.TechinicianAuditStatus.SUCCESS, "ueba.techAudit.details.anomaly_model_edit_success", modelName);
                }
                // Refreshes global search on a separate thread, so the response does not wait for
                // it.
                new Thread(new GlobalSearchRunnable()).start();
                DataMaskUtil.getOtherFieldNameList();//refreshing data mask field names
            }else if(retObject.has("IS_AUDIT")) {
                // The rejection from the pre-check is audited with the pre-check's own errMsg as
                // the detail, under the create or edit action according to modelId.
                if(modelId == -1){
                    TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.ANOMALY_MODEL, TechnicianAudit.TechinicianAuditActions.CREATE_ANOMALY_MODEL, TechnicianAudit.TechinicianAuditStatus.FAILED, retObject.get("errMsg"), modelName);
                }else{
                    model.put("isEdit", true);
                    TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.ANOMALY_MODEL, TechnicianAudit.TechinicianAuditActions.EDIT_ANOMALY_MODEL, TechnicianAudit.TechinicianAuditStatus.FAILED, retObject.get("errMsg"), modelName);
                }
            }
            // Written through ClientRequest, unlike the endpoints that use
            // GeneralUtil.setResponseJSON. On the path where status is false and "IS_AUDIT" is
            // absent, this still runs and returns the unaudited pre-check result.
            cReq.writeResponse(retObject.toString());
        } catch (Exception e) {
            if(modelId == -1){
                TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.ANOMALY_MODEL, TechnicianAudit.TechinicianAuditActions.CREATE_ANOMALY_MODEL, TechnicianAudit.TechinicianAuditStatus.FAILED, "ueba.techAudit.details.anomaly_model_create_failed");
            }else{
                TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.ANOMALY_MODEL, TechnicianAudit.TechinicianAuditActions.EDIT_ANOMALY_MODEL, TechnicianAudit.TechinicianAuditStatus.FAILED, "ueba.techAudit.details.anomaly_model_edit_failed");
            }
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }

    }

    public void getMappingFieldPopup(HttpServletRequest request, HttpServletResponse response){
        try {
            // "reportsSelected" must be a JSON array string. The popup lists the mapping fields
            // for exactly these reports.
            JSONArray reportList = new JSONArray(request.getParameter("reportsSelected"));
            ClientRequest cReq = new ClientRequest(request, response);
            JSONObject result = AnomalyModelingHandler.mappingFieldsPopupData(reportList, cReq);
            GeneralUtil.setResponseJSON(response,result.toString());
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    public void deleteModels(HttpServletRequest request, HttpServletResponse response){
        try {
            JSONArray modelIds = new JSONArray(request.getParameter("modelIds"));
            ClientRequest cReq = new ClientRequest(request, response);

            // Splits the requested ids into those the current user may delete and those they may
            // not. Only the authorised ids are passed on for deletion.
            JSONObject authorisedModels = AnomalyModelingHandler.getAuthorisedModelIdsForDeletion(modelIds, cReq.getUserId());

            Long[] authorisedModelIds = JSONUtil.toLongArray(authorisedModels.getJSONArray("authorisedModelIds"));
            Long[] unAuthorisedModelIds = JSONUtil.toLongArray(authorisedModels.getJSONArray("unAuthorisedModelIds"));

            // Names are looked up for every requested id before deleteAnomalyModels runs, so the
            // audit entries below use names read before the rows change. An id with no name is
            // audited with an empty string.
            Map<Long, String> modelNames =  AnomalyModelingHandler.getModelName(JSONUtil.JSONArrayToList(modelIds));

            JSONObject retObject = new JSONObject();
            boolean status = AnomalyModelingHandler.deleteAnomalyModels(authorisedModelIds);
            // Example: ids [5,7] where 7 is unauthorised and the delete succeeds. Model 5 gets a
            // success audit, 7 gets a failed audit, and the reply is isSuccess false with the
            // unauthorised-access errMsg.
            if(status){
                for (Long modelId : authorisedModelIds) {
                    TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.ANOMALY_MODEL, TechnicianAudit.TechinicianAuditActions.DELETE_ANOMALY_MODEL, TechnicianAudit.TechinicianAuditStatus.SUCCESS, "ueba.techAudit.details.anomaly_model_delete_success", modelNames.getOrDefault(modelId, ""));
                }
                if (unAuthorisedModelIds.length > 0) {
                    for (Long modelId : unAuthorisedModelIds) {
                        TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.ANOMALY_MODEL, TechnicianAudit.TechinicianAuditActions.DELETE_ANOMALY_MODEL, TechnicianAudit.TechinicianAuditStatus.FAILED, "ueba.techAudit.details.anomaly_model_delete_failed", modelNames.getOrDefault(modelId, ""));
                    }
                    status = false;
                    retObject.put("errMsg", "ueba.anomaly_modeling.model_unauthorised_access");
                }
            }else{
                // When the delete itself reports failure, one generic failure audit is written
                // with no model name, and the unauthorised ids are not audited one by one.
                TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.ANOMALY_MODEL, TechnicianAudit.TechinicianAuditActions.DELETE_ANOMALY_MODEL, TechnicianAudit.TechinicianAuditStatus.FAILED, "ueba.techAudit.details.anomaly_models_delete_failed");
            }
            retObject.put("isSuccess",status);
            // Global search is refreshed whether or not the delete succeeded.
            new Thread(new GlobalSearchRunnable()).start();
            cReq.writeResponse(retObject.toString());
        } catch (Exception e) {
            TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.ANOMALY_MODEL, TechnicianAudit.TechinicianAuditActions.DELETE_ANOMALY_MODEL, TechnicianAudit.TechinicianAuditStatus.FAILED, "ueba.techAudit.details.anomaly_models_delete_failed");
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    public void enableDisableModels(HttpServletRequest request, HttpServletResponse response){
        // Declared outside the try so the catch block can choose the audit action. It defaults to
        // false, so an exception before the flag is parsed is audited as a disable failure.
        boolean isEnabled = false;
        try {
            JSONObject retObject = new JSONObject();
            JSONArray modelIds = new JSONArray(request.getParameter("modelIds"));
            ClientRequest cReq = new ClientRequest(request, response);

            // Authorisation is checked before the enable or disable flag is read, so the same
            // split is used for both actions.
            JSONObject authorisedModels = AnomalyModelingHandler.getAuthorisedModelIdsForEnableDisable(modelIds, cReq.getUserId());

            // Boolean.parseBoolean returns true only for "true" (ignoring case). A missing or
            // malformed parameter means disable, and for hideReport it means false.
            isEnabled = Boolean.parseBoolean(request.getParameter("isEnabled"));
            boolean hideReport = Boolean.parseBoolean(request.getParameter("hideReport"));
            Long[] authorisedModelIds = JSONUtil.toLongArray(authorisedModels.getJSONArray("authorisedModelIds"));
            Long[] unAuthorisedModelIds = JSONUtil.toLongArray(authorisedModels.getJSONArray("unAuthorisedModelIds"));
            boolean status;
            if(isEnabled) {
                // The handler returns the ids it could not enable, and status is true only when
                // that list is empty. Authorised ids missing from the list get success audits.
                // Each audit fetches its model name with a separate getModelName call.
                List<Long> failedModelIds = AnomalyModelingHandler.enableAnomalyModels(authorisedModelIds);
                status = failedModelIds.isEmpty();
                if(authorisedModelIds.length > 0){
                    for (Long modelId : authorisedModelIds) {
                        if (!failedModelIds.contains(modelId)) {
                            TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.ANOMALY_MODEL, TechnicianAudit.TechinicianAuditActions.ENABLE_ANOMALY_MODEL, TechnicianAudit.TechinicianAuditStatus.SUCCESS, "ueba.techAudit.details.anomaly_model_enable_success", AnomalyModelingHandler.getModelName(modelId));
                        }
                    }
                }
                for (Long modelId : failedModelIds) {
                    TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.ANOMALY_MODEL, TechnicianAudit.TechinicianAuditActions.ENABLE_ANOMALY_MODEL, TechnicianAudit.TechinicianAuditStatus.FAILED, "ueba.techAudit.details.anomaly_model_enable_failed", AnomalyModelingHandler.getModelName(modelId));
                }
                // Any unauthorised id forces status to false even when every authorised model was
                // enabled. Example: authorised [1,2], failed [2], unauthorised [3] gives a success
                // audit for 1, failed audits for 2 and 3, and isSuccess false.
                if (unAuthorisedModelIds.length > 0) {
                    status = false;
                    retObject.put("errMsg", "ueba.anomaly_modeling.model_unauthorised_access");
                    for (Long modelId : unAuthorisedModelIds) {
                        TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.ANOMALY_MODEL, TechnicianAudit.TechinicianAuditActions.ENABLE_ANOMALY_MODEL, TechnicianAudit.TechinicianAuditStatus.FAILED, "ueba.techAudit.details.anomaly_model_enable_failed", AnomalyModelingHandler.getModelName(modelId));
                    }
                }
            }else{
                // Mirrors the enable branch, except that hideReport is passed through to the
                // disable call.
                List<Long> failedModelIds = AnomalyModelingHandler.disableAnomalyModels(authorisedModelIds, hideReport);
                status = failedModelIds.isEmpty();
                if(authorisedModelIds.length > 0){
                    for (Long modelId : authorisedModelIds) {
                        if (!failedModelIds.contains(modelId)) {
                            TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.ANOMALY_MODEL, TechnicianAudit.TechinicianAuditActions.DISABLE_ANOMALY_MODEL, TechnicianAudit.TechinicianAuditStatus.SUCCESS, "ueba.techAudit.details.anomaly_model_disable_success", AnomalyModelingHandler.getModelName(modelId));
                        }
                    }
                }
                for (Long modelId : failedModelIds) {
                    TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.ANOMALY_MODEL, TechnicianAudit.TechinicianAuditActions.DISABLE_ANOMALY_MODEL, TechnicianAudit.TechinicianAuditStatus.FAILED, "ueba.techAudit.details.anomaly_model_disable_failed", AnomalyModelingHandler.getModelName(modelId));
                }
                if (unAuthorisedModelIds.length > 0) {
                    status = false;
                    retObject.put("errMsg", "ueba.anomaly_modeling.model_unauthorised_access");
                    for (Long modelId : unAuthorisedModelIds) {
                        TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.ANOMALY_MODEL, TechnicianAudit.TechinicianAuditActions.DISABLE_ANOMALY_MODEL, TechnicianAudit.TechinicianAuditStatus.FAILED, "ueba.techAudit.details.anomaly_model_disable_failed", AnomalyModelingHandler.getModelName(modelId));
                    }
                }
            }
            new Thread(new GlobalSearchRunnable()).start();
            retObject.put("isSuccess",status);
            cReq.writeResponse(retObject.toString());
        } catch (Exception e) {
            if(isEnabled){
                TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.ANOMALY_MODEL, TechnicianAudit.TechinicianAuditActions.ENABLE_ANOMALY_MODEL, TechnicianAudit.TechinicianAuditStatus.FAILED, "ueba.techAudit.details.anomaly_models_enable_failed");
            }else {
                TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.ANOMALY_MODEL, TechnicianAudit.TechinicianAuditActions.DISABLE_ANOMALY_MODEL, TechnicianAudit.TechinicianAuditStatus.FAILED, "ueba.techAudit.details.anomaly_models_disable_failed");
            }
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }




    public void shareTechniciansPopUp(HttpServletRequest request, HttpServletResponse response){
        JSONObject resultObject = new JSONObject();

        try {
            // The content type is set first because this method writes through response.getWriter
            // directly instead of the shared JSON helpers.
            response.setContentType("application/json;charset=utf-8");

            ClientRequest cReq = new ClientRequest(request, response);
            long modelId = Long.parseLong(request.getParameter("modelId"));
            long userId = cReq.getUserId();
            // Sharing data is keyed by the model's report id. An unauthorised user gets an empty
            // JSON object printed.
            if(AnomalyModelingHandler.isModelAuthorisedToUser(modelId,userId)){
                resultObject =AnomalyModelingHandler.getShareTechnicianPopUpData(
                        cReq, AnomalyModelingHandler.getReportIdFromModelId(modelId));
            }
            response.getWriter().print(resultObject);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    public void getAllTechiniciansPopup(HttpServletRequest request, HttpServletResponse response){
        JSONObject resultObject;
        try {
            response.setContentType("application/json;charset=utf-8");

            JSONObject inputJSONObject = new JSONObject(request.getParameter("req"));

            ClientRequest cReq = new ClientRequest(request, response);
            // optLong returns 0 when "modelId" is absent. The report id lookup below runs before
            // the authorisation check.
            long modelId = inputJSONObject.optLong("modelId");
            long reportId = AnomalyModelingHandler.getReportIdFromModelId(modelId);
            long userId = cReq.getUserId();
            // When the user is not authorised, nothing is printed and only the content type has
            // been set.
            if (AnomalyModelingHandler.isModelAuthorisedToUser(modelId, userId)) {
                boolean dataOnly = inputJSONObject.optBoolean("dataOnly");
                // The "dataOnly" flag chooses between returning just the technician table rows,
                // for paging, and the full popup data.
                if (dataOnly) {
                    resultObject = AnomalyModelingHandler.getTechniciansTableData(inputJSONObject, reportId, cReq);
                } else {
                    resultObject = AnomalyModelingHandler.getTechnicianPopupdata(inputJSONObject, reportId, cReq);
                }
                response.getWriter().print(resultObject);
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }



    public void updateShareReportToTechnician(HttpServletRequest request, HttpServletResponse response){
        // Declared outside the try so the failure audit in the catch block can carry the name. If
        // an exception occurs before the name is read, it stays empty.
        String modelName = "";
        try {
            response.setContentType("application/json;charset=utf-8");

            // Unlike the other endpoints, "req" is URL-decoded as UTF-8 before it is parsed as
            // JSON.
            JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));

            Long modelId = inputJSONObject.optLong("modelId");
            long reportId = AnomalyModelingHandler.getReportIdFromModelId(modelId);
            // The name is read before the authorisation check, so rejected and failed attempts are
            // audited with the model's name.
            modelName = AnomalyModelingHandler.getModelName(modelId);
            ClientRequest cReq = new ClientRequest(request, response);
            long userId = cReq.getUserId();
            if (AnomalyModelingHandler.isModelAuthorisedToUser(modelId, userId)) {
                // optJSONArray gives null for any list the client leaves out, so the handler
                // methods below receive null in that case.
                JSONArray addTechnicianEntryList = inputJSONObject.optJSONArray("addTechnicianEntryList");
                JSONArray delTechnicianEntryList = inputJSONObject.optJSONArray("delTechnicianEntryList");
                JSONArray selectedTechniciansList = inputJSONObject.optJSONArray("selectedTechniciansList");
                JSONArray preSelectedList = inputJSONObject.optJSONArray("preSelectedList");
                boolean selectAll = inputJSONObject.optBoolean("selectAll");
                // Called on every authorised update with the selectAll flag and the selected list.
                // The two branches below then apply the per-technician changes.
                AnomalyModelingHandler.updateShareToAllTechnicians(reportId, selectAll, selectedTechniciansList);
                JSONObject returnJson = new JSONObject();
                // With select-all, the pre-selected list is passed. Otherwise only the added and
                // removed technician entries are applied.
                if (selectAll) {//if select all technicians checkbox has been selected
                    AnomalyModelingHandler.updateShareReportToAllTechnician(reportId, preSelectedList);
                } else {
                    AnomalyModelingHandler.updateShareReportToTechnician(reportId, addTechnicianEntryList, delTechnicianEntryList);
                }
                TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.ANOMALY_MODEL, TechnicianAudit.TechinicianAuditActions.SHARE_ANOMALY_MODEL, TechnicianAudit.TechinicianAuditStatus.SUCCESS, "ueba.techAudit.details.anomaly_model_share_success", modelName);
                // A successful update replies with an empty JSON object. An unauthorised request
                // gets a failure audit and no body.
                response.getWriter().print(returnJson);
            }else{
                TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.ANOMALY_MODEL, TechnicianAudit.TechinicianAuditActions.SHARE_ANOMALY_MODEL, TechnicianAudit.TechinicianAuditStatus.FAILED, "ueba.techAudit.details.anomaly_model_share_failed", modelName);
            }
        } catch (Exception e) {
            TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.ANOMALY_MODEL, TechnicianAudit.TechinicianAuditActions.SHARE_ANOMALY_MODEL, TechnicianAudit.TechinicianAuditStatus.FAILED, "ueba.techAudit.details.anomaly_model_share_failed", modelName);
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }



    public void showReportSharedTechnicians(HttpServletRequest request, HttpServletResponse response) {

        try {

            response.setContentType("application/json;charset=utf-8");
            ClientRequest cReq = new ClientRequest(request, response);
            // "modelId" is required. A missing or malformed value throws NumberFormatException
            // before the report id lookup.
            Long modelId = Long.parseLong(request.getParameter("modelId"));
            long reportId = AnomalyModelingHandler.getReportIdFromModelId(modelId);

            long userId = cReq.getUserId();
            JSONArray techniciansArray= new JSONArray();
            // An unauthorised user gets an empty JSON array instead of the list of technicians the
            // report is shared with.
            if (AnomalyModelingHandler.isModelAuthorisedToUser(modelId, userId)) {
                techniciansArray = AnomalyModelingHandler.showReportSharedTechnicians(reportId);
            }
             response.getWriter().print(techniciansArray);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }


}
