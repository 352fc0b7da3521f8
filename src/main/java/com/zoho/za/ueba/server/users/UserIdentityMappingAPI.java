/*
 * Serves the user identity mapping screens over HTTP. Each request method reads its inputs from
 * servlet request parameters and converts them to JSON objects, arrays, longs or booleans. It then
 * hands them to static methods of UserIdentityMappingHandler and writes the returned JSON through
 * GeneralUtil.setResponseJSON. The class keeps no per-request state; its one field is the lazily
 * built shared instance returned by getInstance. Several of the methods that create, edit, delete
 * or toggle identifiers and mapping configurations also record a technician audit entry. Any
 * exception is caught inside the method and logged via LogWriter, and no response body is written
 * on that path.
 */
package com.zoho.za.ueba.server.users;

import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.api.settings.technician.TechnicianAudit;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.entities.EntitiesUtil;
import com.zoho.za.ueba.common.util.GeneralUtil;
import com.zoho.za.ueba.common.util.JSONUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no field besides the shared instance, so all request data lives in method locals and
 * nothing carries over between calls.
 */
public class UserIdentityMappingAPI {
	
	/**
	 * Declared volatile so that a thread passing the unlocked first null check in getInstance also
	 * sees a fully constructed object.
	 */
	private static volatile UserIdentityMappingAPI instance = null;

	/**
	 * Uses double-checked locking: the outer null test skips the lock once the instance exists,
	 * and the inner test under the class lock stops two threads that both saw null from each
	 * creating an instance.
	 */
	public static UserIdentityMappingAPI getInstance() {
		if (instance == null) {
			synchronized (UserIdentityMappingAPI.class) {
				if (instance == null) {
					instance = new UserIdentityMappingAPI();
				}
			}
		}
		return instance;
	}
	
	
	/**
	 * Needs both req, a JSON object, and domainDetails, a JSON array, as request parameters; if
	 * either is absent or is not valid JSON, construction throws before the handler is called and
	 * only a log entry results.
	 */
	public void getUIMDetails(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject inputJSONObject = new JSONObject(request.getParameter("req"));
			JSONArray domainDetails = new JSONArray(request.getParameter("domainDetails"));
			
			ClientRequest cReq = new ClientRequest(request, response);
			JSONObject resultObject = UserIdentityMappingHandler.getUIMTableData(inputJSONObject, domainDetails, cReq);
			
			// The response is written only after the handler returns, so a handler exception
			// leaves it unwritten; the same order holds in every method below.
			GeneralUtil.setResponseJSON(response, resultObject.toString());
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
	
	/**
	 * Reads no parameters of its own: it asks the handler for domain details with an empty array
	 * and true, then returns only the domainDetailsArray member; if that key is missing,
	 * getJSONArray throws and nothing is written.
	 */
	public void getDomainDetails(HttpServletRequest request, HttpServletResponse response) {
		try {
			ClientRequest clientRequest = new ClientRequest(request, response);
			JSONArray domainDetailsArray = UserIdentityMappingHandler.getDomainDetails(new JSONArray(), true, clientRequest.getRb()).getJSONArray("domainDetailsArray");
			GeneralUtil.setResponseJSON(response, domainDetailsArray.toString());
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
	
	/**
	 * Boolean.parseBoolean yields true only for a case-insensitive "true", so a missing parameter
	 * or a value such as "yes" or "1" is passed to the handler as false.
	 */
	public void showOrHideADEntityFromDashboard(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONArray userIDs = new JSONArray(request.getParameter("userIDs"));
			boolean isHideFromDashboard = Boolean.parseBoolean(request.getParameter("isHideFromDashboard"));

			JSONObject returnObject = UserIdentityMappingHandler.showOrHideADEntity(userIDs, isHideFromDashboard, request);
			GeneralUtil.setResponseJSON(response, returnObject.toString());
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
	
	public void toggleWatchList(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONArray userIDs = new JSONArray(request.getParameter("userIDs"));
			// The parameter is named isWatchlisted, with a lower-case l unlike the local; any
			// value but "true", including absence, is forwarded as false.
			boolean isWatchListed = Boolean.parseBoolean(request.getParameter("isWatchlisted"));

			// The JSON array of ids is turned into a List before the call, and the raw request is
			// forwarded along with it.
			JSONObject returnObject = EntitiesUtil.updateEntitiesWatchlistDetails(JSONUtil.JSONArrayToList(userIDs), isWatchListed, true, request);
			GeneralUtil.setResponseJSON(response, returnObject.toString());
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
	
	public void getVerifiedOrUnVerifiedUsers(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject inputJSONObject = new JSONObject(request.getParameter("req"));
			// Each of the three ids is optional: an absent parameter becomes -1, while a present
			// but non-numeric value such as "abc" throws NumberFormatException and the request
			// ends in the catch block.
			long adEntityId = request.getParameter("entityId") == null ? -1 : Long.parseLong(request.getParameter("entityId"));
			long mappingId = request.getParameter("MAPPING_ID") == null ? -1 : Long.parseLong(request.getParameter("MAPPING_ID"));
			long categoryId = request.getParameter("CATEGORY_ID") == null ? -1 : Long.parseLong(request.getParameter("CATEGORY_ID"));
			// IS_APPROVED is kept as the raw string, or null when absent, rather than parsed to a
			// boolean, so the handler can tell absent apart from an explicit false.
			Object isVerified = request.getParameter("IS_APPROVED");
			

			ClientRequest cReq = new ClientRequest(request, response);
			JSONObject resultObject = UserIdentityMappingHandler.getVerifiedOrUnVerifiedUsers(inputJSONObject, adEntityId, mappingId, categoryId, isVerified, cReq);

			GeneralUtil.setResponseJSON(response, resultObject.toString());
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	public void getAnomaliesDetails(HttpServletRequest request, HttpServletResponse response) {
		try {
			// UNIQUE_ID is required: Long.parseLong(null) throws NumberFormatException, so a
			// missing parameter skips the handler call and is only logged.
			long uniqueId = Long.parseLong(request.getParameter("UNIQUE_ID"));
			JSONObject inputJSONObject = new JSONObject(request.getParameter("req"));
			ClientRequest clientRequest = new ClientRequest(request, response);

			JSONObject resultObject = UserIdentityMappingHandler.getAnomaliesDetails(inputJSONObject, uniqueId, clientRequest);

			GeneralUtil.setResponseJSON(response, resultObject.toString());
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
	
	public void getADInfo(HttpServletRequest request, HttpServletResponse response) {
		try {
			// Both ids are required and are parsed before ClientRequest is built; the handler
			// receives only clientRequest.getRb(), not the whole ClientRequest.
			long entityId = Long.parseLong(request.getParameter("ENTITY_ID"));
			long domainId = Long.parseLong(request.getParameter("DOMAIN_ID"));

			ClientRequest clientRequest = new ClientRequest(request, response);

			JSONArray returnArray = UserIdentityMappingHandler.getADInfo(entityId, domainId, clientRequest.getRb());

			GeneralUtil.setResponseJSON(response, returnArray.toString());
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
	
	public void getLatestEvents(HttpServletRequest request, HttpServletResponse response) {
		try {
			long entityId = Long.parseLong(request.getParameter("ENTITY_ID"));
			// from and range are parsed with Integer.parseInt and passed through unchanged, so a
			// value beyond int range, such as 3000000000, throws and the request is only logged.
			int from = Integer.parseInt(request.getParameter("from"));
			int range = Integer.parseInt(request.getParameter("range"));

			ClientRequest clientRequest = new ClientRequest(request, response);

			JSONArray latestEventsArray = UserIdentityMappingHandler.getLatestEvents(entityId, clientRequest.getRb(), from, range);

			GeneralUtil.setResponseJSON(response, latestEventsArray.toString());
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
	
	public void getCategories(HttpServletRequest  request, HttpServletResponse response) {
		try {
			// Unlike most methods here, ClientRequest is built before ENTITY_ID is parsed, but a
			// bad ENTITY_ID still throws before the handler runs.
			ClientRequest cReq = new ClientRequest(request, response);
			long entityId = Long.parseLong(request.getParameter("ENTITY_ID"));
			JSONArray returnObject = UserIdentityMappingHandler.getCategoryWithPendingCount(cReq.getRb(), entityId);
			
			GeneralUtil.setResponseJSON(response, returnObject.toString());
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}	
	
	/**
	 * Needs no ClientRequest: the handler gets just the two required ids, and its array is written
	 * as is.
	 */
	public void getCategoriesIdentifierList(HttpServletRequest  request, HttpServletResponse response) {
		try {
			long entityId = Long.parseLong(request.getParameter("ENTITY_ID"));
			long categoryId = Long.parseLong(request.getParameter("CATEGORY_ID"));

			JSONArray returnArray = UserIdentityMappingHandler.getCategoryIdentifierList(entityId, categoryId);

			GeneralUtil.setResponseJSON(response, returnArray.toString());
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
	
	public void saveIdentifier(HttpServletRequest  request, HttpServletResponse response) {
		// Declared outside the try so the catch block can pick the create or edit audit action; if
		// parsing mappingConfiguration or the precheck throws, it is still false and the failure
		// is audited as a create.
		boolean isUpdate=false;
		try {
		  JSONObject mappingDetails= new JSONObject(request.getParameter("mappingConfiguration"));
		  // The precheck runs before anything is saved, and its status chooses between saving and
		  // recording a failure; its object is what the client receives in both cases.
		  JSONObject returnObject = UserIdentityMappingHandler.preCheckIdentifierDetails(mappingDetails);
		  // An edit is detected by the mere presence of a MAPPING_ID key: opt returns null only
		  // for an absent key, so {"MAPPING_ID": 0} or an explicit JSON null still counts as an
		  // update.
		  isUpdate=( mappingDetails.opt("MAPPING_ID") != null);
		  // getString throws if MAPPING_NAME is missing, which sends control to the catch block,
		  // whose audit calls carry no mapping name.
		  String mappingName = mappingDetails.getString("MAPPING_NAME"); 
		  if(returnObject.getBoolean("status")) {
			// The precheck's status is replaced by the result of saveOrUpdateIdentifier, so the
			// response reports the save outcome and not just the precheck.
			returnObject.put("status",UserIdentityMappingHandler.saveOrUpdateIdentifier(mappingDetails));
			if(!isUpdate) {
				TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.USER_IDENTITY_MAPPING, TechnicianAudit.TechinicianAuditActions.SAVE_IDENTIFIER, TechnicianAudit.TechinicianAuditStatus.SUCCESS, "ueba.techAudit.details.identifier_create_success",mappingName);
			}
			else {
				TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.USER_IDENTITY_MAPPING, TechnicianAudit.TechinicianAuditActions.EDIT_IDENTIFIER, TechnicianAudit.TechinicianAuditStatus.SUCCESS, "ueba.techAudit.details.identifier_edit_success",mappingName);
			}
		  }
		  else {
			  // The precheck failed, so nothing is saved; the failure audit can still name the
			  // mapping because MAPPING_NAME was read before the branch.
			  if(!isUpdate)
				  TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.USER_IDENTITY_MAPPING, TechnicianAudit.TechinicianAuditActions.SAVE_IDENTIFIER, TechnicianAudit.TechinicianAuditStatus.FAILED, "ueba.techAudit.details.identifier_create_failure",mappingName);
			  else
				  TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.USER_IDENTITY_MAPPING, TechnicianAudit.TechinicianAuditActions.EDIT_IDENTIFIER, TechnicianAudit.TechinicianAuditStatus.FAILED, "ueba.techAudit.details.identifier_edit_failure",mappingName);
		  }
		  GeneralUtil.setResponseJSON(response, returnObject.toString());
		}catch(Exception e) {
			if(!isUpdate)
				  TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.USER_IDENTITY_MAPPING, TechnicianAudit.TechinicianAuditActions.SAVE_IDENTIFIER, TechnicianAudit.TechinicianAuditStatus.FAILED, "ueba.techAudit.details.identifier_create_failure");
			  else
				  TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.USER_IDENTITY_MAPPING, TechnicianAudit.TechinicianAuditActions.EDIT_IDENTIFIER, TechnicianAudit.TechinicianAuditStatus.FAILED, "ueba.techAudit.details.identifier_edit_failure");
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
	
	/**
	 * Both ids are required. Only the status field of the handler's result is sent back, while
	 * MAPPING_NAME from the same result goes into the audit entry.
	 */
	public void deleteIdentifier(HttpServletRequest request, HttpServletResponse response) {
		try {
			long entityId = Long.parseLong(request.getParameter("ENTITY_ID"));
			long mappingId = Long.parseLong(request.getParameter("MAPPING_ID"));
			JSONObject returnObject=UserIdentityMappingHandler.deleteIdentifier(mappingId, entityId);
			// returnObject.get throws JSONException when MAPPING_NAME is absent, so the handler's
			// result must carry it on success and failure alike, or control moves to the catch
			// block, which records a failure without a name.
			if(returnObject.getBoolean("status")) {
				TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.USER_IDENTITY_MAPPING, TechnicianAudit.TechinicianAuditActions.DELETE_IDENTIFIER, TechnicianAudit.TechinicianAuditStatus.SUCCESS, "ueba.techAudit.details.identifier_delete_success", returnObject.get("MAPPING_NAME"));
			}
			else {
				TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.USER_IDENTITY_MAPPING, TechnicianAudit.TechinicianAuditActions.DELETE_IDENTIFIER, TechnicianAudit.TechinicianAuditStatus.FAILED, "ueba.techAudit.details.identifier_delete_failure", returnObject.get("MAPPING_NAME"));
			}
			GeneralUtil.setResponseJSON(response, new JSONObject()
					.put("status", returnObject.getBoolean("status")).toString());
		} catch (Exception e) {
			TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.USER_IDENTITY_MAPPING, TechnicianAudit.TechinicianAuditActions.DELETE_IDENTIFIER, TechnicianAudit.TechinicianAuditStatus.FAILED, "ueba.techAudit.details.identifier_delete_failure");
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * params is a JSON array handed to the handler with the raw request; this method records no
	 * audit itself and answers {"status": true} or {"status": false}.
	 */
	public void approveIdentifier(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONArray inputArray = new JSONArray(request.getParameter("params"));
			boolean status = UserIdentityMappingHandler.approveIdentifier(inputArray, request);
			
			GeneralUtil.setResponseJSON(response, new JSONObject().put("status", status).toString());
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
	
	
	public void rejectIdentifier(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONArray inputArray = new JSONArray(request.getParameter("params"));
			boolean status = UserIdentityMappingHandler.rejectIdentifier(inputArray, request);
			// Only a false result is audited here, as a failed reject; an exception while parsing
			// or inside the handler is logged but not audited.
			if(!status) {
				TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.USER_IDENTITY_MAPPING, TechnicianAudit.TechinicianAuditActions.REJECT_USER, TechnicianAudit.TechinicianAuditStatus.FAILED, "ueba.techAudit.details.uim_reject_user_failure");
			}
			
			GeneralUtil.setResponseJSON(response, new JSONObject().put("status", status).toString());
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
	
	/**
	 * MAPPING_ID and CATEGORY_ID go to the handler as raw strings, null when absent, rather than
	 * defaulting to -1 as elsewhere; isIdentifier is false unless the parameter is "true".
	 */
	public void getMappingConfigurationFormData(HttpServletRequest request,HttpServletResponse response) {
		try {
			ClientRequest cReq = new ClientRequest(request,response);
			Object mappingId = request.getParameter("MAPPING_ID");
			boolean isIdentifier=Boolean.parseBoolean(request.getParameter("isIdentifier"));
			Object categoryId = request.getParameter("CATEGORY_ID");

			JSONObject returnObject = UserIdentityMappingHandler.getMappingConfigurationFormData(cReq,mappingId, isIdentifier,categoryId);
			GeneralUtil.setResponseJSON(response, returnObject.toString());
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	public void getTargetAttributeColumns(HttpServletRequest  request, HttpServletResponse response) {
		try {
			ClientRequest cReq = new ClientRequest(request, response);
			long categoryId = Long.parseLong(request.getParameter("CATEGORY_ID"));

			// CATEGORY_ID is required; the handler is called with the client's language suffix and
			// a fixed -1 as its last argument.
			JSONArray returnArray = UserIdentityMappingHandler.getTargetAttributeColumns(categoryId, cReq.languageSuffix(),-1);
			GeneralUtil.setResponseJSON(response, returnArray.toString());
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
	
	public void getMappingConfigurations(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject inputJSONObject = new JSONObject(request.getParameter("req"));
			ClientRequest clientRequest = new ClientRequest(request, response);
			// The parsed req object is passed with the ClientRequest, and the handler's result is
			// returned whole.
			JSONObject returnObject = UserIdentityMappingHandler.getMappingConfigurationsList(inputJSONObject,clientRequest);
			GeneralUtil.setResponseJSON(response, returnObject.toString());
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
	
	public void saveMappingConfiguration(HttpServletRequest request, HttpServletResponse response) {
		// Starts at -1 outside the try so the catch block treats a failure before MAPPING_ID is
		// read as a create.
		long mappingId=-1;
		try {
			JSONObject mappingDetails= new JSONObject(request.getParameter("mappingConfiguration"));
			JSONObject returnObject = UserIdentityMappingHandler.preCheckMappingConfiguration(mappingDetails);
			// -1 marks a new configuration: with no MAPPING_ID key, optLong returns the default -1
			// and the create path runs; a client that sends MAPPING_ID -1 also lands on create.
			mappingId = mappingDetails.optLong("MAPPING_ID", -1);
			String mappingName = mappingDetails.getString("MAPPING_NAME");
			if (returnObject.getBoolean("status")) {
				if( mappingId == -1) {
					// The handler is given returnObject itself, and status is read from it again
					// right after, so the save outcome is expected to be written into that object;
					// the response then carries the same object.
					UserIdentityMappingHandler.saveMappingConfiguration(mappingDetails,returnObject);
					if(returnObject.getBoolean("status"))
						TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.USER_IDENTITY_MAPPING, TechnicianAudit.TechinicianAuditActions.CREATE_MAPPING_CONFIGURATION, TechnicianAudit.TechinicianAuditStatus.SUCCESS, "ueba.techAudit.details.mapping_configuration_create_success", mappingName);
					else
						TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.USER_IDENTITY_MAPPING, TechnicianAudit.TechinicianAuditActions.CREATE_MAPPING_CONFIGURATION, TechnicianAudit.TechinicianAuditStatus.FAILED, "ueba.techAudit.details.mapping_configuration_create_failure", mappingName);
				}
				else {
					// Follows the same in-place contract as the create path:
					// updateMappingConfiguration must leave its outcome in returnObject's status
					// key.
					UserIdentityMappingHandler.updateMappingConfiguration(mappingDetails,returnObject);
					if(returnObject.getBoolean("status")) 
						TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.USER_IDENTITY_MAPPING, TechnicianAudit.TechinicianAuditActions.EDIT_MAPPING_CONFIGURATION, TechnicianAudit.TechinicianAuditStatus.SUCCESS, "ueba.techAudit.details.mapping_configuration_edit_success", mappingName);
					else
						TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.USER_IDENTITY_MAPPING, TechnicianAudit.TechinicianAuditActions.EDIT_MAPPING_CONFIGURATION, TechnicianAudit.TechinicianAuditStatus.FAILED, "ueba.techAudit.details.mapping_configuration_edit_failure", mappingName);
				}
			}
			else {
				if(mappingId == -1) {
					// When the precheck supplies both errMsg and domainName, errMsg becomes the
					// audit detail key and domainName its argument, in place of the generic
					// failure key and mapping name; if only one of the two is present, the generic
					// failure is recorded.
					if(returnObject.has("errMsg") && returnObject.has("domainName"))
						TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.USER_IDENTITY_MAPPING, TechnicianAudit.TechinicianAuditActions.CREATE_MAPPING_CONFIGURATION, TechnicianAudit.TechinicianAuditStatus.FAILED, returnObject.getString("errMsg") , returnObject.getString("domainName"));
					else
						TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.USER_IDENTITY_MAPPING, TechnicianAudit.TechinicianAuditActions.CREATE_MAPPING_CONFIGURATION, TechnicianAudit.TechinicianAuditStatus.FAILED, "ueba.techAudit.details.mapping_configuration_create_failure", mappingName);
				}
				else {
					// Makes the same choice between the precheck's errMsg and the generic key, but
					// under the edit action.
					if(returnObject.has("errMsg") && returnObject.has("domainName"))
						TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.USER_IDENTITY_MAPPING, TechnicianAudit.TechinicianAuditActions.EDIT_MAPPING_CONFIGURATION, TechnicianAudit.TechinicianAuditStatus.FAILED, returnObject.getString("errMsg"), returnObject.getString("domainName"));
					else
						TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.USER_IDENTITY_MAPPING, TechnicianAudit.TechinicianAuditActions.EDIT_MAPPING_CONFIGURATION, TechnicianAudit.TechinicianAuditStatus.FAILED, "ueba.techAudit.details.mapping_configuration_edit_failure", mappingName);
				}
			}
			GeneralUtil.setResponseJSON(response,returnObject.toString());
		}catch(Exception e) {
			if(mappingId == -1)
				  TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.USER_IDENTITY_MAPPING, TechnicianAudit.TechinicianAuditActions.CREATE_MAPPING_CONFIGURATION, TechnicianAudit.TechinicianAuditStatus.FAILED, "ueba.techAudit.details.mapping_configuration_create_failure");
			  else
				  TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.USER_IDENTITY_MAPPING, TechnicianAudit.TechinicianAuditActions.EDIT_MAPPING_CONFIGURATION, TechnicianAudit.TechinicianAuditStatus.FAILED, "ueba.techAudit.details.mapping_configuration_edit_failure");
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
	
	/**
	 * Unlike deleteIdentifier, the whole handler result is returned to the client. MAPPING_NAME
	 * must be present for either audit call, or get throws and the catch block records a failure
	 * without a name.
	 */
	public void deleteMappingConfiguration(HttpServletRequest request, HttpServletResponse response) {
		try {
			long mappingId = Long.parseLong(request.getParameter("MAPPING_ID"));

			JSONObject returnObject = UserIdentityMappingHandler.deleteMappingConfiguration(mappingId);
			if(returnObject.getBoolean("status")) 
				TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.USER_IDENTITY_MAPPING, TechnicianAudit.TechinicianAuditActions.DELETE_MAPPING_CONFIGURATION, TechnicianAudit.TechinicianAuditStatus.SUCCESS, "ueba.techAudit.details.mapping_configuration_delete_success", returnObject.get("MAPPING_NAME"));
			else
				TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.USER_IDENTITY_MAPPING, TechnicianAudit.TechinicianAuditActions.DELETE_MAPPING_CONFIGURATION, TechnicianAudit.TechinicianAuditStatus.FAILED, "ueba.techAudit.details.mapping_configuration_delete_failure", returnObject.get("MAPPING_NAME"));

			GeneralUtil.setResponseJSON(response, returnObject.toString());
		} catch (Exception e) {
			TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.USER_IDENTITY_MAPPING, TechnicianAudit.TechinicianAuditActions.DELETE_MAPPING_CONFIGURATION, TechnicianAudit.TechinicianAuditStatus.FAILED, "ueba.techAudit.details.mapping_configuration_delete_failure");
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	public void enableDisableMappingConfiguration(HttpServletRequest request, HttpServletResponse response) {
		// Declared outside the try so the catch block can audit the matching enable or disable
		// failure; parseBoolean never throws, so by the time any exception occurs the flag already
		// holds the parsed value.
		boolean isEnable = false;
		try {
			isEnable = Boolean.parseBoolean(request.getParameter("IS_ENABLED"));

			// No success audit is recorded in this method; the handler receives the full request
			// along with the flag.
			JSONObject returnObject = UserIdentityMappingHandler.enableDisableMappingConfiguration(request, isEnable);
			
			GeneralUtil.setResponseJSON(response, returnObject.toString());
		} catch (Exception e) {
			if(isEnable) 
				TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.USER_IDENTITY_MAPPING, TechnicianAudit.TechinicianAuditActions.ENABLE_MAPPING_CONFIGURATION, TechnicianAudit.TechinicianAuditStatus.FAILED, "ueba.techAudit.details.mapping_configurations_enable_failure");
			else
				TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.USER_IDENTITY_MAPPING, TechnicianAudit.TechinicianAuditActions.DISABLE_MAPPING_CONFIGURATION, TechnicianAudit.TechinicianAuditStatus.FAILED, "ueba.techAudit.details.mapping_configurations_disable_failure");

			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
	
	public void getDomainDetailsForMappingId(HttpServletRequest request, HttpServletResponse response) {
		try {
			// MAPPING_ID is required; the handler's result is serialised directly, with no member
			// extracted.
			long mappingId = Long.parseLong(request.getParameter("MAPPING_ID"));
			ClientRequest clientRequest = new ClientRequest(request, response);

			GeneralUtil.setResponseJSON(response, UserIdentityMappingHandler.getDomainDetailsForMappingId(mappingId, clientRequest.getRb()).toString());
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
	
	public void unMapperUsersList(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject inputJSONObject = new JSONObject(request.getParameter("req"));
			// The ids are written into the parsed req object, overwriting any MAPPING_ID or
			// DOMAIN_ID keys the client sent there, so the handler reads all filters from one JSON
			// object.
			inputJSONObject.put("MAPPING_ID", Long.parseLong(request.getParameter("MAPPING_ID")));
			// DOMAIN_ID is optional, so a request without it stores {"DOMAIN_ID": -1}; MAPPING_ID
			// has no default, and a missing one throws before this point.
			long domainId=request.getParameter("DOMAIN_ID")==null ? -1 :Long.parseLong(request.getParameter("DOMAIN_ID"));
			inputJSONObject.put("DOMAIN_ID", domainId);
			ClientRequest clientRequest = new ClientRequest(request, response);
			JSONObject returnObject = UserIdentityMappingHandler.unMappedUsersList(clientRequest,inputJSONObject);
			GeneralUtil.setResponseJSON(response, returnObject.toString());
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
	
	/**
	 * Shapes its input exactly as unMapperUsersList does and differs only in calling
	 * mappedUsersList.
	 */
	public void mapperUsersList(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject inputJSONObject = new JSONObject(request.getParameter("req"));
			inputJSONObject.put("MAPPING_ID", Long.parseLong(request.getParameter("MAPPING_ID")));
			long domainId=request.getParameter("DOMAIN_ID")==null ? -1 :Long.parseLong(request.getParameter("DOMAIN_ID"));
			inputJSONObject.put("DOMAIN_ID", domainId);
			ClientRequest clientRequest = new ClientRequest(request, response);
			JSONObject returnObject = UserIdentityMappingHandler.mappedUsersList(clientRequest,inputJSONObject);
			GeneralUtil.setResponseJSON(response, returnObject.toString());
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
	
	public void saveTargetValueForUnMappedUsers(HttpServletRequest request, HttpServletResponse response) {
		try {
			// All three parameters are required: a JSON object of target values, the mapping id,
			// and a JSON array of manual values to remove. If any is missing or malformed, parsing
			// throws and the handler is never reached.
			JSONObject userValueObject= new JSONObject(request.getParameter("userTargetValueObject"));
			long mappingId=Long.parseLong(request.getParameter("MAPPING_ID"));
			JSONArray removeEntityManualTargetValues=new JSONArray(request.getParameter("removeEntityManualTargetValues"));
			// Only the handler's boolean is returned, wrapped as {"status": ...}; no audit entry
			// is recorded for this save.
			boolean isSuccess = UserIdentityMappingHandler.saveTargetValueForUnMappedUsers(userValueObject, mappingId,removeEntityManualTargetValues);
			GeneralUtil.setResponseJSON(response, new JSONObject().put("status", isSuccess).toString());
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
	
	public void getVerifiedIdentifiers(HttpServletRequest request, HttpServletResponse response) {
		try {
			// ENTITY_ID is required; the handler receives both the language suffix and getRb from
			// the same ClientRequest.
			long entityId = Long.parseLong(request.getParameter("ENTITY_ID"));
			ClientRequest clientRequest = new ClientRequest(request, response);
			JSONArray returnArray = UserIdentityMappingHandler.getVerifiedIdentifierWithCategory(entityId, clientRequest.languageSuffix(),clientRequest.getRb());
			GeneralUtil.setResponseJSON(response, returnArray.toString());
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
}
