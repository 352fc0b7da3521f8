/*
 * Holds the fixed values that the search-cluster management code shares: table names, file paths,
 * command lines, output markers, action names and the localisation keys shown to users or placed
 * in alert mails. Most members are constants. The ErrorCodes enum maps each failure case to its
 * message key through getErrorMessage. The paths are joined from DAEUtils folder fields once, when
 * the class is first loaded. Two static fields can change at run time, jvmconfigfilepath and
 * numberOfshards, and every caller in the process sees the same value.
 */
package com.zoho.za.dae.escluster;

import com.zoho.za.dae.utils.DAEUtils;

import java.io.File;

/**
 * No instance state is used; every member is static, so callers reach the values through the class
 * name.
 */
public class ESConstants {  
	/**
	 * The three table names are private and are read only through the getters below, so callers
	 * cannot replace them.
	 */
	private static final String ESNODE_DETAILS_TABLE = "ESNodesDetails";
	private static final String ESCLUSTER_SETTINGS_TABLE = "ESClusterSettings";
	private static final String COMPONENT_DETAILS_TABLE = "ESComponentDetails";
	
	
	public static String getEsnodeDetailsTable(){
		return ESNODE_DETAILS_TABLE;
	}
	
	public static String getSettingsTablename(){
		return ESCLUSTER_SETTINGS_TABLE;
	}
	
	public static String getComponentDetailsTableName(){
		return COMPONENT_DETAILS_TABLE;
	}
	
	public final static String ADSPRODUCTPARAMS = "ADSPRODUCTPARAMS";
	/**
	 * This is raw text, unlike ErrorCodes.INSUFFICIENTSPACE, which maps to a localisation key;
	 * inside the enum the bare name means the enum constant.
	 */
	public final static String INSUFFICIENTSPACE = "Insufficient disk space";
	
	public final static String UNBUNDLE_FILENAME = "Unbundle.xml";
	public final static String BUNDLE_FILENAME = "Bundled.xml";
	public final static String LEAD_PRODUCT_INFO_FILENAME = "LeadProductInfo.properties";
	/**
	 * The values from here on that begin with ads.admin.serchenginemgmt are resource-bundle keys,
	 * not display text, and must match entries in the message files.
	 */
	public final static String LINUX_NOT_SUPPORTED = "ads.admin.serchenginemgmt.display.linuxnotsupported";
	public final static String DISTRIBUTED_NOT_SUPPORTED = "ads.admin.serchenginemgmt.display.distributednotsupported";
	/**
	 * path.repo and path.data are the Elasticsearch settings for the snapshot repository location
	 * and the data directories.
	 */
	public final static String PATH_REPO = "path.repo";
	public final static String PATH_DATA = "path.data";
	
	
    /**
     * Failure codes kept apart from the text shown to users; the text is looked up separately by
     * getErrorMessage.
     */
    static public enum ErrorCodes {
        ERROR_STOPING_SERVICE_INVALID_JAVAHOME,
        ERROR_REMOVING_DATA,
        ERROR_BUILDING_CONGIGFILE,
        ERROR_BUILDING_JVMCONGIGFILE,
        ERROR_COPYINGFILES,
        ERROR_DISPLAY_INVALID_DIR,
        ERROR_COPYINGFILES_INVALID_DIR,
        ERROR_COPYING_CONFIGFILES,
        ERROR_COPYING_JVMCONFIGFILES,
        ERROR_STARTING_SERVICE_INSUFFICIENTHEAP,
        ERROR_COPYING_JREFILES,
        ERROR_INSTALLING_SERVICE,
        ERROR_INVALID_JAVAHOME,
        ERROR_STARTING_SERVICE,
        ERROR_STARTING_SERVICE_RESTART,
        ERROR_UPGRADING_SERVICE,
        ERROR_STOPING_SERVICE,
        ERROR_DELETING_NODE,
        ERROR_DELETE_DATABASE,
        ERROR_REMOVING_FROM_INTEGRATION,
        ERROR_ADDING_TODATABASE,
        ERROR_COPYING_NEWLOCATION,
        ERROR_CHANGING_DIR,
        ERROR_BUILDING_LOCALCONFIG_FILE,
        AUTHENTICATION_FAILED,
        FAILED_INSTALLING_NEWLOCATION,
        FAILED_STARTING_NEWLOCATION,
        FAILED_APPLY_SETTINGS,
        HOST_NOT_REACHABLE,
        LOCALHOST_NOT_ALLOWED,
        PORT_NOT_AVAILABLE,
        UNKNOWN_NODE,
        JRE_NOTCOMPATIBLE,
        ACCESSDENIEDFORDIR,
        ALERTNOTSET,
        FAILED_TO_ACCESS,
        DUPLICATE_HOST, 
        ALREADY_UNASSIGNEDSHARDS_PRESENT,
        NOT_ENOUGH_SPACE_LOG360, 
        NOT_ENOUGH_SPACE_LOG360_COPYDATA, 
        NOT_ENOUGH_SPACE_MASTER, 
        NOT_ENOUGH_SPACE_ANY_NODE, 
        SIZEDETAILS_NOT_AVAILABLE, 
        NOT_ENOUGH_SPACE_FOR_REPLICA, 
        REPLICA_NOT_ALLOWED_NODE_FLOODWATERMARK,
        INSUFFICIENTSPACE, 
        FAILED_TO_CONNECT, 
        SERVICE_MARKED_FOR_DELETION,
        FILES_PRESENT_ALREADY,
        REMOTE_ES_NOT_CONNECTED;
        
        /**
         * Maps a code to its message key through a switch, for example AUTHENTICATION_FAILED gives
         * the failed_authenticationfailed key. Every current constant has a case. A constant added
         * later without a case falls through to null, so callers that build messages must handle
         * that. Passing null throws NullPointerException, because a switch on an enum reads the
         * ordinal.
         */
        public static String getErrorMessage(ErrorCodes errorCode){
        	switch(errorCode){
        	case ERROR_STOPING_SERVICE_INVALID_JAVAHOME : return "ads.admin.serchenginemgmt.display.failed_errorstoppingESservice_invalidjavahome_retry";
        	case ERROR_REMOVING_DATA : return "ads.admin.serchenginemgmt.display.failed.removing.data_troubleshoot";
        	case ERROR_BUILDING_CONGIGFILE : return "ads.admin.serchenginemgmt.display.failed_errorinbuildingconfigfile";
        	case ERROR_BUILDING_JVMCONGIGFILE : return "ads.admin.serchenginemgmt.display.failed_errorinbuildingjvmconfigfile";
        	case ERROR_COPYINGFILES : return "ads.admin.serchenginemgmt.display.failed_errorcopyingfolder_retry";
        	case ERROR_DISPLAY_INVALID_DIR : return "ads.admin.serchenginemgmt.display.failed_errorcopyingfolder_invalid_dir";
        	case ERROR_COPYINGFILES_INVALID_DIR : return "ads.admin.serchenginemgmt.display.invalid_dir"; 
        	case ERROR_COPYING_CONFIGFILES : return "ads.admin.serchenginemgmt.display.failed_errorcopyingconfigfile_retry";
        	case ERROR_COPYING_JVMCONFIGFILES : return "ads.admin.serchenginemgmt.display.failed_errorcopyingjvmconfigfile";
        	case ERROR_STARTING_SERVICE_INSUFFICIENTHEAP :return "ads.admin.serchenginemgmt.display.failed_errorstartingservice_retry_insufficientheap";
        	case ERROR_COPYING_JREFILES : return "ads.admin.serchenginemgmt.display.failed_errorcopyingjrefolder_retry";
        	case ERROR_INSTALLING_SERVICE : return "ads.admin.serchenginemgmt.display.failed_errorinstallingESservice_retry";
        	case ERROR_INVALID_JAVAHOME : return "ads.admin.serchenginemgmt.display.failed_invalidjavahome_retry";
        	case ERROR_STARTING_SERVICE : return "ads.admin.serchenginemgmt.display.failed_errorstartingservice_retry";
        	case ERROR_UPGRADING_SERVICE : return "ads.admin.serchenginemgmt.display.failed_errorupgradingservice";
        	case ERROR_STARTING_SERVICE_RESTART : return "ads.admin.serchenginemgmt.display.failed_errorstartingservice_restart";
        	case ERROR_STOPING_SERVICE : return "ads.admin.serchenginemgmt.display.failed_errorstopingservice"; 
        	case ERROR_DELETING_NODE : return "ads.admin.serchenginemgmt.display.failed_errordeleteingnode";
        	case ERROR_DELETE_DATABASE : return "ads.admin.serchenginemgmt.display.failed_errordeleteingnodefromdatabase";
        	case ERROR_REMOVING_FROM_INTEGRATION : return "ads.admin.serchenginemgmt.display.failed_to_remove_from_integration";
        	case ERROR_ADDING_TODATABASE : return "ads.admin.serchenginemgmt.display.failed_errorAddingtoDatabase_retry";
        	case ERROR_COPYING_NEWLOCATION : return "ads.admin.serchenginemgmt.display.failed_errorincopyingfilesnewloc"; 
        	case ERROR_CHANGING_DIR : return "ads.admin.serchenginemgmt.display.failed_errorchangingDir";
        	case ERROR_BUILDING_LOCALCONFIG_FILE : return "ads.admin.serchenginemgmt.display.failed_errorinbuildingLocalconfigfile";
        	case ALERTNOTSET : return "ads.admin.serchenginemgmt.display.alert_not_activated"; 
        	case AUTHENTICATION_FAILED : return "ads.admin.serchenginemgmt.display.failed_authenticationfailed";
        	case FAILED_INSTALLING_NEWLOCATION : return "ads.admin.serchenginemgmt.display.error_failedtoinstallESinNewLocation";
        	case FAILED_STARTING_NEWLOCATION : return "ads.admin.serchenginemgmt.display.error_failedtostartESinNewLocation";
        	case FAILED_APPLY_SETTINGS : return "ads.admin.serchenginemgmt.display.failedtoapplysettings"; 
        	case HOST_NOT_REACHABLE : return "ads.admin.serchenginemgmt.display.hostNotReachable";
        	case LOCALHOST_NOT_ALLOWED : return "ads.admin.serchenginemgmt.display.enterhost_notLocalhost";
        	case PORT_NOT_AVAILABLE : return "ads.admin.serchenginemgmt.display.failed_portnotavailable";
        	case UNKNOWN_NODE : return "ads.admin.serchenginemgmt.display.unknownnode";
        	case JRE_NOTCOMPATIBLE : return "ads.admin.serchenginemgmt.display.failed_javanotcompatible_retry";
        	case ACCESSDENIEDFORDIR : return "ads.admin.serchenginemgmt.display.accessdeniedfordir";
        	case FAILED_TO_ACCESS : return "ads.admin.serchenginemgmt.display.failedtoAccessMachine";
            case DUPLICATE_HOST : return "ads.admin.serchenginemgmt.display.failed.hostAlreadyAdded";
            case ALREADY_UNASSIGNEDSHARDS_PRESENT : return "ads.admin.serchenginemgmt.display.failed.unassignedShardsPresent";
            case NOT_ENOUGH_SPACE_ANY_NODE : return "ads.admin.serchenginemgmt.display.failed.notEnoughSpaceAnyNode";
            case NOT_ENOUGH_SPACE_LOG360 : return "ads.admin.serchenginemgmt.display.failed.notEnoughSpaceLog360";
            case NOT_ENOUGH_SPACE_LOG360_COPYDATA : return "ads.admin.serchenginemgmt.display.failed.notEnoughSpaceLog360_CopyData";
            case NOT_ENOUGH_SPACE_MASTER : return "ads.admin.serchenginemgmt.display.failed.notEnoughSpaceMaster";
            case SIZEDETAILS_NOT_AVAILABLE : return "ads.admin.serchenginemgmt.display.failed.sizeDetailsNotAvailable";
            case NOT_ENOUGH_SPACE_FOR_REPLICA : return "ads.admin.serchenginemgmt.display.failed.notEnoughSpaceReplica";
            case REPLICA_NOT_ALLOWED_NODE_FLOODWATERMARK : return "ads.admin.serchenginemgmt.display.failed.ReplicaNotAllowed_NodeWatermark";
            case INSUFFICIENTSPACE : return "ads.admin.serchenginemgmt.display.failed.notEnoughSpaceToCopy_retry";
            case FAILED_TO_CONNECT : return "ads.admin.serchenginemgmt.display.failed.didnotConnect_troubleshoot";
            // This enum case and the class field SERVICE_MARKED_FOR_DELETION share a name but
            // differ: this one yields a message key, and the field holds raw service-control text.
            case SERVICE_MARKED_FOR_DELETION : return "ads.admin.serchenginemgmt.display.failed.installationFailed_serviceMarkedForDeletion_revert";
            case FILES_PRESENT_ALREADY : return "ads.admin.serchenginemgmt.display.failed.filespresentAlready";
            case REMOTE_ES_NOT_CONNECTED : return "ads.admin.serchenginemgmt.display.failed.remoteESNotConnected";
        	}
        	// The compiler requires this return, because a switch over an enum with no default
        	// does not count as covering every case.
        	return null;
        }
    };
    

	/**
	 * The path constants are joined with File.separator when the class loads, so they keep the
	 * PRODUCT_FOLDER_PATH value of that moment. If that field were null then, the word null would
	 * become part of the path.
	 */
	public static final String TEMPJVMOPTIONFILE = DAEUtils.PRODUCT_FOLDER_PATH+File.separator+"temp"+File.separator+"jvm.options";
	public static final String JRESOURCE = DAEUtils.PRODUCT_FOLDER_PATH+File.separator+"jre";
	public static final String CONFIGFILEPATH = DAEUtils.PRODUCT_FOLDER_PATH+File.separator+"temp"+File.separator+"elasticsearch.yml";
	/**
	 * Substrings of ping summaries that show zero packet loss; the first matches the Windows form
	 * and the second the Linux form.
	 */
	public static final String ALL_PACKETS_RECEIVED = " Lost = 0";
	public static final String ALL_PACKETS_RECEIVED_LINUX = ", 0% packet loss";
	public static final String DESTINATION_NOT_REACHABLE = "Destination host unreachable";
	public static final String DEVICE_NOT_READY = "The device is not ready";
	/**
	 * Service-control output markers like this one are matched as plain substrings, so they must
	 * keep the exact spelling and spacing of the tool output.
	 */
	public static final String COMMAND_EXECUTED_SUCCESSFULLY = "Remote command returned 0(0x0)";
	public static final String ES_SERVER_DOWN = "ES_NOT_CONNECTED";
	public static final String ES_IPCHANGED = "ES_IP_CHANGED";
	public static final String CONNECTION_REFUSED = "ads.admin.serchenginemgmt.display.failed.connectionRefused";
	public static final String REPLICA_NOT_ALLOWED = "ads.admin.serchenginemgmt.display.tooltip.ReplicaSettingNotAllowed";
    /**
     * The leading and trailing spaces are part of the value, so the string can be joined to a Java
     * path and further arguments with no added separator.
     */
    public static final String JAVA_CHECK_WINDOWS = " java -XshowSettings:properties -version ";
    public static final String JAVA_CHECK_WINDOWS_SERVER_VM = "Server VM";
    
    
    public static final String DELETE_NOW = "DELETENOW";
    public static final String REMOVE_COMPONENT = "REMOVECOMPONENT";
    public static final String AUTH_FAILED = "Auth fail";
    public static final String FAILED = "Failed";
    public static final String REVERT = "REVERT";
    public static final String INDICIES = "indices";
	/**
	 * This field is public, static and not final, so any code can repoint it and every later
	 * reader sees the change. Its first value comes from DAEUtils.daEfolderPath at class load, not
	 * from PRODUCT_FOLDER_PATH as the other paths do.
	 */
	public static String jvmconfigfilepath = DAEUtils.daEfolderPath+File.separator+"config"+File.separator+"jvm.options";
	public static final String ES_USER = "elasticsearch";
	public static final String BUNDLEDCONFFILE = DAEUtils.PRODUCT_FOLDER_PATH + File.separator + "conf"+ File.separator + "bundled_products.conf";
	public static final String TEMPFOLDERLOC = DAEUtils.PRODUCT_FOLDER_PATH + File.separator + "temp";
    public static final String PRODUCT_PROPERTIES_FILE_PATH = DAEUtils.PRODUCT_FOLDER_PATH + File.separator + "conf" + File.separator + "product.conf";
    public static final String SHARE_NAME = "snapshotShare";
	public static final String NOT_LOOKING_FOR_CORRECT_IP  = "ads.admin.serchenginemgmt.display.failed.destination_not_looking_for_correct_ip_retry";
    
    /**
     * Keys for the progress messages shown while a node operation runs, from copying files through
     * installing and starting the service.
     */
    public static final String WAITING_FOR_NODE = "ads.admin.serchenginemgmt.display.loading_waitingfornodetobelive";
	public static final String STARTING_SERVICE = "ads.admin.serchenginemgmt.display.loading_startingesservice";
	public static final String WAITING_TO_STOP = "ads.admin.serchenginemgmt.display.loading_waitingfornodetostop";
	public static final String STOPING_SERVICE = "ads.admin.serchenginemgmt.display.loading_stopingesservice";
	public static final String COPYING_FOLDER = "ads.admin.serchenginemgmt.display.loading_copyingesfolder";
	public static final String COPYING_JRE_FOLDER = "ads.admin.serchenginemgmt.display.loading_copyingjavafolder";
	public static final String COPYING_CONFIG_FILE = "ads.admin.serchenginemgmt.display.loading_copyingconfigfile";
	public static final String COPYING_JVMCONFIG_FILE = "ads.admin.serchenginemgmt.display.loading_copyingjvmconfigfile";
	public static final String REMOVED_DATA_FROM_NODE = "ads.admin.serchenginemgmt.display.data_removed";
	public static final String INSTALLING_SERVICE = "ads.admin.serchenginemgmt.display.loading_installingESservice";
	public static final String CHECKING_JRE = "ads.admin.serchenginemgmt.display.loading_checkingjava";
	public static final String CHANGING_PORT = "ads.admin.serchenginemgmt.display.loading_changingport";
	public static final String REMOVING_DATAFROM_NODE = "ads.admin.serchenginemgmt.display.loading_removingdatafromselectednode";
	
	/**
	 * Status keys for node state: inactive or active, for a plain node or for the master.
	 */
	public static final String INACTIVE = "ads.admin.serchenginemgmt.display.inactive";
	public static final String INACTIVE_RESTART_FAILED = "ads.admin.serchenginemgmt.display.inactive.restart_failed";
	public static final String INACTIVE_MASTER = "ads.admin.serchenginemgmt.display.inactive_master";
	public static final String ACTIVE = "ads.admin.serchenginemgmt.display.active";
	public static final String ACTIVE_MASTER = "ads.admin.serchenginemgmt.display.active.master";
    public static final String RESTARTING_ES = "ads.admin.serchenginemgmt.display.loading.restarting";
	public static final String INITIATED = "ads.admin.serchenginemgmt.display.initiated";
	public static final String RETRYING_INSTALLATION = "ads.admin.serchenginemgmt.display.loading_retrying_installation";
	
	/**
	 * Shard count held once for the whole process. It starts at 1, and the setter stores any int
	 * without checking, so zero or negative values pass through to whatever reads it.
	 */
	private static int numberOfshards = 1;
	public static int getNumberOfshards() {
		return numberOfshards;
	}

	public static void setNumberOfshards(int numberOfshards) {
		ESConstants.numberOfshards = numberOfshards;
	}

	public final static String JAVA_CHECK = "java -version";
	public final static String HOSTNAME = "hostname";
    public static final String UPDATING_CREDENTIALS = "ads.admin.serchenginemgmt.display.loading_updatingcredentials";
    public static final String LOADING_INITIATED = "ads.admin.serchenginemgmt.display.loading_initiated";
    public static final String NOTHING_CHANGED = "ads.admin.serchenginemgmt.display.nothingtochange";
    public static final String CREDENTIALSVERIFIED = "ads.admin.serchenginemgmt.display.credentials_verified";
    
	/**
	 * Prints the operating system architecture through WMI on Windows, while LINUXARCHITECTURE
	 * below prints 32 or 64 on Linux.
	 */
	public static final String WINDOWSARCHCOMMAND = "wmic os get osarchitecture";
	/**
	 * Subject and body keys for alert mails come in pairs. The shared-storage body is split into
	 * two parts, which suggests it is put together around other content.
	 */
	public static final String MAILNODEDOWNSUBJECT = "ads.admin.serchenginemgmt.MAILNODEDOWNSUBJECT";
	public static final String MAILNODEDOWNMESSAGE = "ads.admin.serchenginemgmt.MAILNODEDOWNMESSAGE";
	public static final String MAILSTORAGESUBJECT = "ads.admin.serchenginemgmt.MAILSTORAGESUBJECT";
	public static final String MAILSTORAGEMESSAGE = "ads.admin.serchenginemgmt.MAILSTORAGEMESSAGE";
	public static final String MAIL_SHARED_STORAGE_SUBJECT = "ads.admin.serchenginemgmt.MAIL_SHARED_STORAGE_SUBJECT";
	public static final String MAIL_SHARED_STORAGE_MESSAGE_PART1 = "ads.admin.serchenginemgmt.MAIL_SHARED_STORAGE_MESSAGE_PART1";
	public static final String MAIL_SHARED_STORAGE_MESSAGE_PART2 = "ads.admin.serchenginemgmt.MAIL_SHARED_STORAGE_MESSAGE_PART2";
    
	public final static String MAILDATAPATHNOTACCESSIBLE_SUBJECT = "ads.admin.serchenginemgmt.display.esdatanonaccessible.subject";
	public final static String MAILDATAPATHNOTACCESSIBLE_MESSAGE = "ads.admin.serchenginemgmt.display.esdatanonaccessible.body";
	
	public final static String MAILNODEDOWNSUBJECT_ESNOTCONNECTED = "ads.admin.serchenginemgmt.display.esnotconnected.subject";
	public final static String MAILNODEDOWNMESSAGE_ESNOTCONNECTED = "ads.admin.serchenginemgmt.display.esnotconnected.body";
		
	/**
	 * Unlike most mail keys here, these and the two disk-threshold keys below lack the
	 * ads.admin.serchenginemgmt prefix, so they resolve against different bundle entries.
	 */
	public final static String MAIL_INDEXING_STOPPED_ES_DISK_THRESHOLD_CROSSED_SUBJECT = "es.indexing_stopped_disk_threshold_limit_crossed.subject";
    public final static String MAIL_INDEXING_STOPPED_ES_DISK_THRESHOLD_CROSSED_BODY = "es.indexing_stopped_disk_threshold_limit_crossed.body";	
    
	public final static String MAIL_ES_DISK_THRESHOLD_CROSSED_SUBJECT = "es.disk_threshold_limit_crossed.subject";
	public final static String MAIL_ES_DISK_THRESHOLD_CROSSED_BODY = "es.disk_threshold_limit_crossed.body";
	
	public final static String MAIL_ES_IP_CHANGE_MESSAGE = "ads.admin.serchenginemgmt.display.esipchange.body";
	public final static String MAIL_ES_IP_CHANGE_SUBJECT = "ads.admin.serchenginemgmt.display.esipchange.subject";
    
	public final static String INIT_FILENAME = "initES.sh";
	
    /**
     * Names of alert and restart settings, looked up by these exact strings.
     */
    public static final String ALERT_FOR_NODESTATUS = "alertForNodeStatus"; 
    public static final String ALERT_FOR_NODESTORAGE = "alertForNodeStorage";
    public static final String AUTO_RESTART_CHILD_NODE = "auto_restart_child_node";
    /**
     * Elasticsearch cluster setting for the flood-stage disk watermark; once a node passes it,
     * Elasticsearch blocks writes to indices with shards on that node.
     */
    public static final String ES_DISK_THRESHOLD_SPACE = "cluster.routing.allocation.disk.watermark.flood_stage";
    public static final String STORAGE_VALUE_ALERT = "StorageValueForAlert";
    /**
     * The Elasticsearch target name that addresses every index in one request.
     */
    public static final String ALL_INDEX = "_all";
	/**
	 * Action names for node and cluster operations; they serve as identifiers, so a change must be
	 * made wherever they are compared.
	 */
	public final static String ADD_NODE = "ADDNODE";    
	public final static String DELETE = "DELETENODE";
	public final static String START = "STARTSERVER";
	public final static String STOP = "STOPSERVER";
	public final static String UPDATE_STATIC_SETTING = "updateStaticSetting";
	public final static String EDIT_CONFIGRATION = "EDITCONFIGURATION";
	
	public final static String RETRY = "RETRY";
    /**
     * Windows error text markers, compared against command output to choose the failure case, for
     * example WRONGCREDENTIALS against a failed network login.
     */
    public final static String SYSTEM53ERROR = "System error 53 has occurred";
	public final static String RESTART = "RESTART";
	public final static String SUCCESS = "Success";
	public final static String WRONGCREDENTIALS="The user name or password is incorrect";
	/**
	 * JVM startup text, reported when the requested heap cannot be reserved, which corresponds to
	 * ERROR_STARTING_SERVICE_INSUFFICIENTHEAP.
	 */
	public final static String INSUFFICIENTHEAP="Could not reserve enough space for object heap";
	public final static String INVALIDJAVAHOME="Could not find any executable java binary. Please install java in your PATH or set JAVA_HOME";
	public final static String ACCESSDENIED="Access is denied";
	public final static String INVALID_DIR="No such file or directory";
	public final static String PATH_NOT_FOUND="The system cannot find the path specified";
	public final static String DRIVE_NOT_FOUND="The system cannot find the drive specified";
	
	/**
	 * Windows service states as printed by service-control queries.
	 */
	public final static String SERVICE_STOPPED="STOPPED";
	public final static String SERVICE_RUNNING="RUNNING";
	public final static String SERVICE_START_PENDING="START_PENDING";
	public final static String SERVICE_NOT_INSTALLED="The specified service does not exists as an installed service";
	/**
	 * This holds the same text as SERVICE_NOT_INSTALLED, so an output check against either one
	 * matches the same lines.
	 */
	public final static String SERVICE_UNKNOWN_STATUS="The specified service does not exists as an installed service";
	public final static String SERVICE_MARKED_FOR_DELETION = "The specified service has been marked for deletion";
	public final static String ACCESSDENIED_LINUX="Permission denied";
	public final static String LINUXARCHITECTURE = " getconf LONG_BIT";
	public static final String WINDOWS = "WINDOWS";
	public final static String STARTCLUSTER = "startCluster";
    public static final String RESTARTES = "RESTARTES";
	public final static String STOPCLUSTER = "stopCluster";
	/**
	 * Column names read from the settings table that getSettingsTablename returns.
	 */
	public static final String SETTINGNAME = "SETTING_NAME";
	public static final String VALUE = "VALUE";
	public final static String VERIFYCREDENTIALS = "VERIFYCREDENTIALS";
	public static final String LOG360 = "ManageEngine Log360";
	/**
	 * Prefix placed before node names; any check on it must use the exact text int_.
	 */
	public static final String INTEGRATED_NODEPREFIX = "int_";
	public static final String EVENELOGANALYZER = "EventLog Analyzer";
	/**
	 * These numeric limits are given without units here, so any change must follow how callers
	 * apply them as timeouts, poll intervals or counts.
	 */
	public static final long EXTENDED_TIMEOUT_LOCKFILE = 120000l;
    public static final long DEFAULT_ES_RECOVERY_POLL_INTERVAL = 10000l;
	public static final int COUNTER_THRESHOLD = 6;
    public static final String ES_RECOVERY_STATUS_IMPL_CLASS = "ES_RECOVERY_STATUS_IMPL_CLASS";
    



}
