/*
 * Applies license files and computes the notification shown for the current subscription.
 * upgradeLicense first validates the given file through `upgrade`. If that fails,
 * `applyLog360License` pulls this product's component license out of the file, writes it to its
 * own location through `LicenseManager`, and runs `upgrade` once more. Afterwards it refreshes
 * `LicenseUtil` data and copies the subscription type and notification into the HTTP session.
 * getNotification reads the shared `ProductSubscriptionInfo` singleton, so its result depends on
 * that refresh having happened. storeFile and getBuildProcessorArchitecture are file helpers used
 * by `LicenseAPI`.
 */
package com.zoho.za.ueba.client.api.license;

import com.adventnet.tools.prevalent.CMDClass;
import com.adventnet.tools.prevalent.Validation;
import com.adventnet.tools.prevalent.Wield;
import com.manageengine.ads.fw.license.LicenseManager;
import com.manageengine.ads.fw.license.LicenseXMLParser;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.constants.UserNotification;
import com.zoho.za.ueba.common.licensing.EditionType;
import com.zoho.za.ueba.common.licensing.LicenseUtil;
import com.zoho.za.ueba.common.licensing.ProductSubscriptionInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class LicenseHandler {
    
    
    public static boolean upgradeLicense(HttpServletRequest request,String licensePath)
    {
		boolean isSuccess = false;
		try {
	       isSuccess = upgrade(licensePath);
			if (!isSuccess)  
			{
				isSuccess = applyLog360License(licensePath);
			}
			// License data is refreshed even when both attempts failed, so the session below
			// reflects whichever license is in force afterwards.
			LicenseUtil.setLicenseData();
			HttpSession session = request.getSession();
			session.setAttribute("subscriptionType",	Integer.toString(ProductSubscriptionInfo.getInstance().subscriptionType));
			session.setAttribute("notification", getNotification().toString());
			LicenseUtil.updateLicenseDetailsToMetracker();
			// Equivalent to returning isSuccess.
			if(!isSuccess)
             return false;
        else    
            return true;
		
		
		
	}
	catch (Exception e)
	{
		LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		return false;
	}
        
}
private static boolean upgrade(String filePath) {
	try {
		
		String serverHomePath = System.getProperty("server.dir");
		CMDClass cmd = new CMDClass();
		// Validation uses the first entry of the file's user list. An empty list makes elementAt
		// throw, which the catch turns into false.
		String user = (String) cmd.getUserList(filePath).elementAt(0);
		
		Wield wield = Wield.getInstance();
    	Validation validateRegisterLicense=Validation.getInstance();
    	JSONObject jsonNotif = getNotification();
    	// On successful validation the license file is copied into the server directory, and true
    	// is returned.
    	if(wield.doValidation(serverHomePath, user, filePath, false, true)){				
    		Boolean upgrade = validateRegisterLicense.copyLicenseFile(serverHomePath, filePath);
    		jsonNotif.put(String.valueOf(UserNotification.UserNotificationType.notifyDisappear.ordinal()), UserNotification.UserNotificationID.licApplySuccess.id);
    		return true;
    	}
    	else
    	{
			Wield licenseObj = Wield.getInstance();
			licenseObj.validateInvoke("Analytics");
    		jsonNotif.put(String.valueOf(UserNotification.UserNotificationType.notifyDisappear.ordinal()),UserNotification.UserNotificationID.licApplyFailed.id);
    		return false;
    	}

    } catch (Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			return false;
      }
    		
    }

    public static boolean applyLog360License(String licensePath)
    {
		boolean upgradeStatus = false;
		try  
		{
			LicenseXMLParser xmlParser;
			String productName = CommonUtil.getProductName();
			xmlParser = new LicenseXMLParser(licensePath);

			// If the file holds no component for this product, false is returned and nothing is
			// written.
			if(!xmlParser.isComponentPresent(productName))
				return upgradeStatus;

			LogWriter.UEBA.info("Log360 License : Log License is available! Going to upgrade UEBA");
			
			String uebaLicense = xmlParser.getComponentLicense(productName);
			// The extracted component text is turned into a file by LicenseManager, and that path
			// is validated by upgrade. upgrade never calls back here, so the fallback goes only
			// one level deep.
			LicenseManager licenseManager = new LicenseManager(productName, uebaLicense);
			String uebaLicensePath = licenseManager.getLicenseFileLocation();

			upgradeStatus = upgrade(uebaLicensePath);
		}
		catch(Exception e)
		{
			// Errors are logged at info level and reported as false, like a missing component.
			LogWriter.UEBA.info("Error while applying Log360 license : " + e.getMessage());
		}
		return upgradeStatus;
	}
    /*
	 * this method saves the uploaded file and returns the license file location
	 * 
	 * @param fileName browsed file name
	 * 
	 * @param formFile file from request
	 * 
	 * @return storedLocation license file location
	 */
	public static String storeFile(String fileName, File formFile) throws Exception {
		FileOutputStream fout = null;
		File saveFile = null;
		InputStream fileInput = null;
		try {
			fileInput = new FileInputStream(formFile);
			// The whole upload is read into memory before the target directory or file is touched.
			byte[] file = new byte[fileInput.available()];
			fileInput.read(file);
			String currentPath = System.getProperty("user.dir");
			String directory = currentPath + File.separator + "license";
			File saveDir = new File(directory);
			if (!saveDir.exists()) {
				saveDir.mkdirs();
			}
			// The name is joined straight onto the license directory, and FileOutputStream
			// truncates any existing file of that name.
			saveFile = new File(directory + File.separator + fileName);
			fout = new FileOutputStream(saveFile);
			fout.write(file);
			// The finally block closes the stream again, which has no effect on an already closed
			// FileOutputStream.
			fout.close();
			LogWriter.GENERAL.log(Level.INFO, "The License File " + fileName + " stored successfully...");
			return saveFile.getAbsolutePath();
		} catch (FileNotFoundException ex) {
			LogWriter.GENERAL.log(Level.WARNING, "Exception while storing the licence file under license directory ", ex);
			throw ex;
		} catch (IOException ex) {
			LogWriter.GENERAL.log(Level.WARNING, "Exception while storing the licence file under license directory ", ex);
			throw ex;
		} finally {
			try {
				if (fout != null) {
					fout.close();
				}
			} catch (Exception e) {
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			}
			try {
				if (fileInput != null) {
					fileInput.close();
				}
			} catch (Exception e) {
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			}
		}

	}
     public static JSONObject getNotification() {
		
		try {
			Date today = new Date();
			JSONObject notifObj = new JSONObject();
			ProductSubscriptionInfo instance = ProductSubscriptionInfo.getInstance();
			// Whole days since install, using integer division by 86,400,000 ms, so 47.9 days
			// counts as 47.
			int daysSinceInstalled = (int) ((today.getTime() - instance.installedDate.getTime()) / (24 * 60 * 60 * 1000));

			// Trials fall into three bands: 0–5 days, 6–45 days and over 45 days. For example, a
			// registered trial on day 20 lands in the middle band but below 30, so no notification
			// is added.
			if ((instance.subscriptionType == EditionType.Trial.ordinal())|| (instance.subscriptionType == EditionType.ExtendedTrial.ordinal())) {
				if (daysSinceInstalled <= 5) {
					if (!instance.isRegistered) {
						notifObj.put(String.valueOf(UserNotification.UserNotificationType.notifyAlways.ordinal()), UserNotification.UserNotificationID.trialFirst5Days.id);
					} else {
						notifObj.put(String.valueOf(UserNotification.UserNotificationType.notifyAlways.ordinal()), UserNotification.UserNotificationID.trialAboutToExpire.id);
					}
				} else if (daysSinceInstalled <= 45) {
					if (!instance.isRegistered) {
						// User has not registered
						notifObj.put(String.valueOf(UserNotification.UserNotificationType.notifyAlways.ordinal()), UserNotification.UserNotificationID.trialRegisterToExtend.id);
					} else {
						if (daysSinceInstalled >= 30) {
							// User has been Extended Trial
							notifObj.put(String.valueOf(UserNotification.UserNotificationType.notifyAlways.ordinal()), UserNotification.UserNotificationID.extendedTrial.id);
						}
					}
				} else {
					// User trial has been expired
					notifObj.put(String.valueOf(UserNotification.UserNotificationType.notifyAlways.ordinal()), UserNotification.UserNotificationID.trialExpire.id);
				}
			} else if (instance.subscriptionType == EditionType.Free.ordinal()) {
				// Free editions skip the 5-day band. Registered users get extendedTrial only on
				// days 30–45, and past 45 days trialExpire is set whether or not the user
				// registered.
				if (daysSinceInstalled <= 45) {
					if (!instance.isRegistered) {
						notifObj.put(String.valueOf(UserNotification.UserNotificationType.notifyAlways.ordinal()), UserNotification.UserNotificationID.registerForTrial.id);
					} else if (daysSinceInstalled >= 30) {
						notifObj.put(String.valueOf(UserNotification.UserNotificationType.notifyAlways.ordinal()), UserNotification.UserNotificationID.extendedTrial.id);
					}
				} else {
					// User trial has been expired
					notifObj.put(String.valueOf(UserNotification.UserNotificationType.notifyAlways.ordinal()), UserNotification.UserNotificationID.trialExpire.id);
				}
			}
			// Subscription types other than Trial, ExtendedTrial and Free, such as Standard, yield
			// an empty object.
			return notifObj;
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		// null is returned only after an exception, for example when installedDate is null.
		return null;
	}

	public static String getBuildProcessorArchitecture(String fileHome) {
		String processorArchitecture = null;
		try {
			// A null argument falls back to the SERVER_HOME property plus conf.
			if (fileHome == null) {
				fileHome = System.getProperty("SERVER_HOME")+ File.separator + "conf";
			}
			Properties installProp = new Properties();
			File installFile = new File(fileHome + File.separator + "product.conf");
			// A missing product.conf leaves the result null, and no file is created.
			if (installFile.exists()) {
				installProp.load(new FileInputStream(installFile));
				processorArchitecture = installProp.getProperty("product.processor_architecture");
				// A missing key is written back as "32", so later calls read the stored value
				// instead of defaulting again.
				if (processorArchitecture == null) {
					installProp.setProperty("product.processor_architecture", "32");
					installProp.store(new FileOutputStream(installFile), null);
					processorArchitecture = "32";
				}
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return processorArchitecture;
	}
}
