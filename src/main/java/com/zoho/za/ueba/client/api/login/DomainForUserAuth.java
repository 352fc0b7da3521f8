/*
 * Answers a POST asking which login domain an account name belongs to. When the
 * GET_POSSIBLE_DOMAINS parameter parses as true, it looks up AaaLogin rows whose NAME equals the
 * username parameter and puts the DOMAINNAME of the first match under DOMAIN. In every other case
 * the JSON object stays empty. The object is JavaScript-encoded before it is written to the
 * response.
 */
package com.zoho.za.ueba.client.api.login;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.DataObject;
import com.manageengine.ads.fw.util.CommonUtil;

import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class DomainForUserAuth extends HttpServlet {

	private static final Logger LOGGER = Logger.getLogger(DomainForUserAuth.class.getName());

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) {
		JSONObject responseInfo = new JSONObject();
		try {
			PrintWriter out = response.getWriter();
			// Boolean.parseBoolean accepts only "true", ignoring case, so a value such as "yes"
			// skips the lookup and the reply is {}.
			if (request.getParameter("GET_POSSIBLE_DOMAINS") != null
					&& Boolean.parseBoolean(request.getParameter("GET_POSSIBLE_DOMAINS"))) {
				String username = request.getParameter("username");
				SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("AaaLogin"));
				sql.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
				sql.addSelectColumn(Column.getColumn("AaaLogin", "DOMAINNAME"));
				Criteria userCrit = new Criteria(Column.getColumn("AaaLogin", "NAME"), username, QueryConstants.EQUAL);
				sql.setCriteria(userCrit);
				DataObject domainDO = CommonUtil.getPersistence().get(sql);
				// If several logins share the name, only the first row's domain is returned. If
				// none match, DOMAIN is left out.
				if (!domainDO.isEmpty()) {
					responseInfo.put("DOMAIN", domainDO.getFirstValue("AaaLogin", "DOMAINNAME"));
				}
			}
			out.println(IAMEncoder.encodeJavaScript(responseInfo));
		} catch (Exception e) {
			// The failure is logged at FINE without the stack trace. Nothing further is written to
			// the response.
			LOGGER.log(Level.FINE, "Unable to find technician domainname");
		}
	}
}
