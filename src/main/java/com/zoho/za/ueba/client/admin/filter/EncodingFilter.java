/*
 * Servlet filter that sets the request character encoding before passing the request on. Before
 * that, it may store an integrated product's name in the session when the Referer points at that
 * product's URL. The product's port and name are read from ADSProductDetails into a static
 * JSONObject shared by every instance, and the query is retried on later requests while that
 * object stays empty. The constructor and destroy both call the no-argument init, which restores
 * the "utf-8" default; init(FilterConfig) may then override it from init parameters.
 */
package com.zoho.za.ueba.client.admin.filter;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.db.DBUtil;

import java.io.IOException;
import java.sql.Connection;
import java.util.logging.Level;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class EncodingFilter implements Filter
{

	private FilterConfig filterConfig = null;
	/**
	 * Passed to setCharacterEncoding on every request; it is "utf-8" unless an "encoding" init
	 * parameter replaced it.
	 */
	private String encoding = null;
	private String contentType = null;
	/**
	 * Stays empty when the query failed or found no row, so setPamXFrame then queries the database
	 * again on each request.
	 */
	private static JSONObject pam360Data = new JSONObject();

	public EncodingFilter()
	{
		LogWriter.EXCEPTION.log(Level.INFO, "EncodingFilter within the Constructor");
		init();
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException
	{
		LogWriter.EXCEPTION.log(Level.INFO, "EncodingFilter init(FiltetConfig) Method");
		this.filterConfig = filterConfig;
		String encoding = filterConfig.getInitParameter("encoding");
		// A missing init parameter leaves the earlier value in place, so the constructor's "utf-8"
		// default survives.
		if (encoding != null)
		{
			this.encoding = encoding;
		}
		String contentType = filterConfig.getInitParameter("contentType");
		if (contentType != null)
		{
			// For example, contentType "text/html" with encoding "utf-8" gives
			// "text/html;charset=utf-8"; this reads the init parameter itself, not the field.
			this.contentType = contentType + ";charset=" + encoding;
		}
	}

	public void init()
	{
		LogWriter.EXCEPTION.log(Level.INFO, "EncodingFilter init Method");
		this.filterConfig = null;
		this.encoding = "utf-8";
	}

	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException
	{
		// Runs before the encoding is set and before the rest of the chain.
		setPamXFrame(servletRequest);
		servletRequest.setCharacterEncoding(encoding);
		filterChain.doFilter(servletRequest, servletResponse);
	}

	@Override
	public void destroy()
	{
		LogWriter.EXCEPTION.log(Level.INFO, "EncodingFilter Destroy Method");
		init();
	}
	/**
	 * Needs two checks: the Referer must contain the stored port, and it must equal the product
	 * URL plus one trailing slash, ignoring case. A Referer pointing at a deeper page of the
	 * product does not match. getSession creates a session when the request has none.
	 */
	public static void setPamXFrame(ServletRequest servletRequest)
	{
		if (pam360Data.isEmpty())
			setPam360Data();
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		HttpSession session = request.getSession();
		String referer = request.getHeader("Referer");
		if (!pam360Data.isEmpty())
		{
			String port = pam360Data.getString("PORT");
			if (referer != null && referer.contains(port))
			{
				String productURL = pam360Data.getString("INTEGRATED_PRODUCT_NAME");
				if (referer.equalsIgnoreCase(CommonUtil.getProductURL(productURL) + "/"))
				{
					session.setAttribute("APPSPANE_PRODUCT_NAME", productURL);
				}
			}
		}
	}

	/**
	 * Reads only the first matching row into the shared cache. On any error the cache stays empty
	 * and the error is logged, and the finally block closes the data set and connection in every
	 * case.
	 */
	private static void setPam360Data()
	{

		Connection conn = null;
		DataSet dataSet = null;
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSProductDetails"));
			query.addSelectColumn(Column.getColumn("ADSProductDetails", "*"));
			Criteria criteria = new Criteria(Column.getColumn("ADSProductDetails", "INTEGRATED_PRODUCT_NAME"), "ManageEngine PAM360", QueryConstants.EQUAL);
			query.setCriteria(criteria);
			conn = RelationalAPI.getInstance().getConnection();
			dataSet = RelationalAPI.getInstance().executeQuery(query, conn);
			if (dataSet != null && dataSet.next())
			{
				pam360Data.put("PORT", dataSet.getAsString("PORT"));
				pam360Data.put("INTEGRATED_PRODUCT_NAME", dataSet.getAsString("INTEGRATED_PRODUCT_NAME"));
			}
		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe("While setting the product name for the x-frame issue " + LogWriter.getStackTrace(e));
		}
		finally
		{
			DBUtil.closeDataSetAndConnection(dataSet, conn);
		}
	}
}
