/*
 * Runs a Swing window where an operator picks a target database server, enters its connection
 * details, tests the connection and saves it. The constructor loads the built-in database details
 * and the resource bundle, then initComponents places every widget, wires the listeners and
 * selects the active database type. Selecting that type runs callMSSQLUI or callMYSQLUI, which
 * move and prefill the fields. Save validates the input, checks the server through ChangeDBServer,
 * creates the database, can migrate the tables, rewrites the configuration and then exits the JVM.
 * The static migrateData and sslNeeded flags hold the radio choices, and the SSL choice is also
 * written into ChangeDBServer.mssql_ssl_require.
 */
package com.zoho.za.ueba.common.db.dbmanager;

import com.adventnet.db.migration.util.DBMigrationUtil;
import com.adventnet.mfw.Starter;
import com.adventnet.mfw.logging.LoggerUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.common.db.dbmanager.dbchange.ChangeDBUtil;
import com.zoho.za.ueba.server.i18n.CdbResouceBundle;
import com.zoho.za.ueba.server.i18n.UEBAI18N;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JOptionPane;

public class ChangeDBServerGUI extends javax.swing.JFrame 
{
	/**
	 * Title for the dialogs. It is static and not final: doSaveDBOperation overwrites it with the
	 * message returned by ChangeDBServer.createDB, so later dialogs use that message as their
	 * title.
	 */
	private static String alertTitle		= "Change DataBase";
	/**
	 * Details of the built-in database from ChangeDBServer.getInbuildDBDetails. The keys read are
	 * DB_SERVER_TYPE (first combo entry), DB_SERVER_NAME (server code for non-MSSQL checks),
	 * HOST_NAME, PORT (a Long), DB_NAME and USERNAME.
	 */
	private HashMap dbDetMap 				= null;
	/**
	 * Static so that main can load it to show the PPM alert before any frame exists. The
	 * constructor assigns it again in every case.
	 */
	private static CdbResouceBundle rBundle = null;
	/**
	 * Whether Save migrates the tables before it rewrites the configuration. It starts true, the
	 * Yes/No radios update it, and it also decides the exit code after an MSSQL save.
	 */
	private static boolean migrateData		= true;
	/**
	 * Remembers the SSL radio choice so that callMSSQLUI can preselect the matching button each
	 * time the MSSQL layout is built.
	 */
	private static boolean sslNeeded 		= false;

    /**
     * Both fields must be set before initComponents, because it reads dbDetMap for the combo
     * entries and rBundle for every label.
     */
    public ChangeDBServerGUI() throws Exception 
    {  
       dbDetMap = ChangeDBServer.getInbuildDBDetails();
       rBundle = UEBAI18N.getInitInstance().getCdbBundle(Locale.getDefault());
       initComponents();
    }
			
    /**
     * Creates every widget and places it with fixed pixel bounds. It then attaches the listeners
     * and selects the active database type, which already triggers the server-type listener while
     * the window is being built.
     */
    private void initComponents() 
    {
		serverTypeLabel = new javax.swing.JLabel();
        serverType = new javax.swing.JComboBox();
        sqlinstance = new javax.swing.JComboBox();
        sqlinstancelabel = new javax.swing.JLabel();
        addressLabel = new javax.swing.JLabel();
		serverAddress = new javax.swing.JTextField();
        port = new javax.swing.JTextField();
		authtypelabel = new javax.swing.JLabel();
        dblabel = new javax.swing.JLabel();
        portlabel = new javax.swing.JLabel();
		winauthtype = new javax.swing.JRadioButton();
		sqlauthtype = new javax.swing.JRadioButton();
        database = new javax.swing.JTextField();
		userLabel = new javax.swing.JLabel();
        userName = new javax.swing.JTextField();
        pwdlabel = new javax.swing.JLabel();
		password = new javax.swing.JPasswordField();
        cancelButton = new javax.swing.JButton();
        testButton = new javax.swing.JButton();
        saveButton = new javax.swing.JButton();
        migrateDataYesButton = new javax.swing.JRadioButton();
        migrateDataNoButton = new javax.swing.JRadioButton();
        migrateDataLabel = new javax.swing.JLabel();
        migrateDataBtGroup = new javax.swing.ButtonGroup();
        sslRequireYesButton = new javax.swing.JRadioButton();
        sslRequireNoButton= new javax.swing.JRadioButton();
        sslRequireLabel = new javax.swing.JLabel();
        sslRequireBtGroup = new javax.swing.ButtonGroup();
        
        // Closing the window ends the whole process, the same as the Cancel button.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
      
        // jPanel1 can be used here because its field initializer runs before the constructor body
        // calls this method.
        jPanel1.setBorder(javax.swing.BorderFactory.createTitledBorder(rBundle.getString("ueba.changedb.text.database_setup_wizard")));
        serverTypeLabel.setText(rBundle.getString("ueba.changedb.text.server_type"));
        add(serverTypeLabel);
        serverTypeLabel.setBounds(40, 70, 100,20);
        // The combo always has two entries: the built-in server type taken from dbDetMap, followed
        // by the fixed MSSQL entry. The cast at the copy step requires the map value to be a
        // String.
        ArrayList serverTypeList = new ArrayList();
        serverTypeList.add(dbDetMap.get("DB_SERVER_TYPE"));
        serverTypeList.add("MSSQL Server");
        int size = serverTypeList.size();
        String[] serverTypeArr = new String[size];
        for(int i=0;i<size;i++)
        {
        	serverTypeArr[i] = (String) serverTypeList.get(i);
        }
        serverType.setModel(new javax.swing.DefaultComboBoxModel(serverTypeArr));
        add(serverType);
        serverType.setBounds(180, 70, 180,24);
        // On every server-type change, all connection fields are cleared first, so nothing typed
        // for one server type carries over to the other.
        serverType.addActionListener(new java.awt.event.ActionListener() {			
            public void actionPerformed(java.awt.event.ActionEvent evt) {
            	String stype= serverType.getSelectedItem().toString();
		        try{
		        	serverAddress.setText("");
					port.setText("");				
					database.setText("");
					userName.setText("");
					password.setText("");
							
		        	if("MSSQL Server".equals(stype))
	        		{
		        		 // The MSSQL path continues only when checkBCPFiles returns "BCP OK". Any
		        		 // other result is logged, shown as a resource key and ends the process.
		        		 // When the key mentions install_sql_native_client, the help page is
		        		 // opened before exiting.
		        		 String alertMsg = ChangeDBServer.checkBCPFiles();
		        		  if(!"BCP OK".equals(alertMsg))
		        		  {
		        			  ChangeDBUtil.logger(alertMsg);
		        			  JOptionPane.showMessageDialog(null,rBundle.getString(alertMsg),alertTitle,JOptionPane.WARNING_MESSAGE);
		        			  if (alertMsg.indexOf("install_sql_native_client") != -1) 
		        			  {
		        				  			 Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler http://www.vendor.example/log-management/ueba/help/database-migration.html");
		        					         System.exit(0);
		        			  }
		        			  System.exit(0);
		        			  
		        		  }
		        		  else 
		        		  {
		        			  callMSSQLUI();
		        		  }
					 }
		        	 else if((stype.equalsIgnoreCase("Mysql Server"))||(stype.equalsIgnoreCase("PostgreSQL Server")))
	        		  {
	        		  	callMYSQLUI();
	        		  }
		        }
	        	catch(Exception e)
	        	{
	        		LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
	        	}
            }
        });	
        
        // This default is kept only if getActiveDB throws. Because "mssql" does not equal "MSSQL
        // Server", the layout offsets below then follow the non-MSSQL branch (inc 0, dec -30).
        String stype = "mssql";
        try
        {
        	// Maps the active database code to its combo label: "mysql" becomes MySQL Server,
        	// "mssql" becomes MSSQL Server and "postgres" becomes PostgreSQL Server. The instance
        	// selector is shown only for MSSQL.
        	stype	= ChangeDBServer.getActiveDB();
          
        	if("mysql".equals(stype))
        	{
        		stype="MySQL Server";
        		sqlinstance.setVisible(false);
    			sqlinstancelabel.setVisible(false);
        	}
        	else if("mssql".equals(stype))
        	{
        		stype="MSSQL Server";
        		sqlinstance.setVisible(true);
    			sqlinstancelabel.setVisible(true);	
        	}
        	else if(stype.equals("postgres")) 	
        	{	stype="PostgreSQL Server";
	    		sqlinstance.setVisible(false);
	    		sqlinstancelabel.setVisible(false);
        	}
        	// JComboBox fires its action event on setSelectedItem when the item is in its list, so
        	// the listener above runs here and calls callMSSQLUI or callMYSQLUI. The setBounds
        	// calls that follow then override the positions it set, and the database field is
        	// cleared again further down.
        	serverType.setSelectedItem(stype);	       
        }
        catch(Exception e)
    	{
    		LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
    	}
        
		addressLabel.setText(rBundle.getString("ueba.changedb.text.host_name"));
	    add(addressLabel);
        addressLabel.setBounds(40, 120, 110,15);
        
        // Falls back to localhost only when the server-type listener did not already fill in a
        // host.
        if(serverAddress.getText().equals(""))
		{
        	serverAddress.setText("localhost");	            	
		}
		add(serverAddress);
	    serverAddress.setBounds(180, 120, 180, 19);	
		// When focus leaves the host field with MSSQL selected, the instance list is fetched from
		// that host. Each entry has the form "host;instance;port". The first entry's host and port
		// are copied back, so "DBHOST;SQLEXPRESS;1433" sets the address to DBHOST and the port to
		// 1433.
		serverAddress.addFocusListener(new FocusAdapter() {
				    @Override
				    public void focusLost(FocusEvent evt) 
				    {
				    	String stype= serverType.getSelectedItem().toString();
		            	if("MSSQL Server".equals(stype))
				    	{
				    		sqlinstance.setModel(new javax.swing.DefaultComboBoxModel(getNamedInstance(serverAddress.getText())));
		            		
		            		if(sqlinstance.getSelectedItem() != null)
		            		{
		                        String instance_details = sqlinstance.getSelectedItem().toString();
		        	            String[] values = instance_details.split(";");
		        	            serverAddress.setText(values[0]);
		        	            // A port is copied only when the entry has a third field, meaning
		        	            // the reply carried a tcp value. Otherwise the port field keeps
		        	            // what it had.
		        	            if(values.length>2)
		        	            {
		        	              port.setText(values[2]);
		        	            }
		        	         }
				    	}
				    	
				    }
				});
		
        add(portlabel);
        portlabel.setText(rBundle.getString("ueba.changedb.text.port"));
        portlabel.setBounds(40, 150, 110,15);
        
        add(port);
        port.setBounds(180, 150, 180,19);		        

        add(sqlinstancelabel);
        sqlinstancelabel.setText(rBundle.getString("ueba.changedb.text.select_mssql_server_instances"));
        sqlinstancelabel.setBounds(40, 180, 420,24);
        
        add(sqlinstance);
        sqlinstance.setBounds(40, 210, 320,24);
        // Picking an instance applies the same "host;instance;port" split as the focus handler. A
        // two-part entry such as "DBHOST;SQLEXPRESS" changes only the address.
        sqlinstance.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
            	String instance_details = sqlinstance.getSelectedItem().toString();
	            String[] values = instance_details.split(";");
	            serverAddress.setText(values[0]);
	            if(values.length>2)
	            {
	              port.setText(values[2]);
	            }
            }
        });
		// Vertical layout offsets. For MSSQL, inc = 60 pushes the database, migration, SSL and
		// authentication rows below the instance selector. For other servers, dec = -30 pulls the
		// user, password and button rows up, because those rows are not shown.
		int inc = 0;
		int dec = 0;
		if("MSSQL Server".equals(stype))
		{
		 inc = 60;
		}
		else{
        	dec = -30;
        	}
		
		dblabel.setText(rBundle.getString("ueba.changedb.text.database_name"));            
        add(dblabel);
        dblabel.setBounds(40, 180+inc, 110,15);
		
        database.setEditable(true);
        database.setText("");	     
        add(database);
        database.setBounds(180, 180+inc, 180,19);	
        
  
  
        migrateDataLabel.setText("Migrate Data");
        add(migrateDataLabel);
        migrateDataLabel.setBounds(40, 210+inc, 133, 15);
        
        migrateDataYesButton.setText("Yes");
        add(migrateDataYesButton);
        migrateDataYesButton.setBounds(173, 210+inc, 60, 15);
        
        migrateDataNoButton.setText("No");
        add(migrateDataNoButton);
        migrateDataNoButton.setBounds(243, 210+inc, 60, 15);
        
        sslRequireLabel.setText("SSL Encrypted");
        add(sslRequireLabel);
        sslRequireLabel.setBounds(40, 240+inc, 133, 15);
        
        sslRequireYesButton.setText("Yes");
        add(sslRequireYesButton);
        sslRequireYesButton.setBounds(173, 240+inc, 60, 15);
        
        sslRequireNoButton.setText("No");
        add(sslRequireNoButton);
        sslRequireNoButton.setBounds(233, 240+inc, 60, 15);
        
        
        authtypelabel.setText(rBundle.getString("ueba.changedb.text.connect_using"));
        add(authtypelabel);
        authtypelabel.setBounds(40, 240+inc, 110, 15);
        
        winauthtype.setText(rBundle.getString("ueba.changedb.text.windows_authentication"));
        add(winauthtype);
        winauthtype.setBounds(30, 270+inc, 180, 15);
        
		sqlauthtype.setText(rBundle.getString("ueba.changedb.text.sql_server_authentication"));
        add(sqlauthtype);
        sqlauthtype.setBounds(200, 270+inc, 200, 15);
        
        // From here on inc is 120 for MSSQL, so the user row lands at 270+120 = 390, the password
        // row at 420 and the buttons at 460. For other servers these rows sit at 240, 270 and 310.
        if("MSSQL Server".equals(stype))
		{
			inc=120;
		}

       // Preselects the migration radios from the static flag, so the choice from an earlier
       // window in the same JVM is kept.
       if(migrateData){
        	migrateDataYesButton.setSelected(true);
        	migrateDataNoButton.setSelected(false);
        }
        else{
        	migrateDataYesButton.setSelected(false);
        	migrateDataNoButton.setSelected(true);
        }
        migrateDataYesButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ChangeDBServerGUI.migrateData=true; 
            }
        });
        migrateDataNoButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ChangeDBServerGUI.migrateData=false; 
            }
        });
       
       // The ButtonGroup makes Yes and No exclusive. The listeners above are what actually update
       // migrateData.
       migrateDataBtGroup.add(migrateDataYesButton);
     
      	migrateDataBtGroup.add(migrateDataNoButton);
      	
      	// The SSL choice is written both to sslNeeded and to ChangeDBServer.mssql_ssl_require.
      	// isNamedInstance appends that suffix to its jTDS URL, so Yes adds ";ssl=require" and No
      	// adds nothing.
      	sslRequireYesButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
            		sslRequireNoButton.setSelected(false);
      				ChangeDBServerGUI.sslNeeded=true;		
      				ChangeDBServer.mssql_ssl_require = ";ssl=require";
      				
            }
        });
      	
      	sslRequireNoButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
            		sslRequireYesButton.setSelected(false);
      				ChangeDBServerGUI.sslNeeded=false;
      				ChangeDBServer.mssql_ssl_require = "";
            }
        });
     
      	sslRequireBtGroup.add(sslRequireYesButton);
      	sslRequireBtGroup.add(sslRequireNoButton);

  		// The two authentication radios are not in a ButtonGroup, so each listener clears the
  		// other one. Windows authentication also hides and clears the credentials, because Save
  		// then skips the username check.
  		winauthtype.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
            		sqlauthtype.setSelected(false);
                  	userLabel.setVisible(false);
       				userName.setVisible(false);
       				pwdlabel.setVisible(false);
       			    password.setVisible(false);
       			    userName.setText("");
       			    password.setText("");
            }
        });
        
        // Switching to SQL authentication shows the credential fields and fills in "sa" when no
        // user name has been entered yet.
        sqlauthtype.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
            	winauthtype.setSelected(false);
            	userLabel.setVisible(true);
		        userName.setVisible(true);
		        pwdlabel.setVisible(true);
		        password.setVisible(true);
            	if(userName.getText().equals(""))
            	{
            		userName.setText("sa");	
            		password.setText("");
            	}
            }
        });
        
       
        userLabel.setText(rBundle.getString("ueba.changedb.text.username"));
        add(userLabel);
        userLabel.setBounds(40, 270+(inc)+dec, 110,15);
		
        add(userName);
		userName.setBounds(180, 270+(inc)+dec, 180,19);	
			
        pwdlabel.setText(rBundle.getString("ueba.changedb.text.password"));
        add(pwdlabel);
        pwdlabel.setBounds(40, 300+(inc)+dec, 110,15);
        
        add(password);
        password.setText("");
        password.setBounds(180, 300+(inc)+dec, 180,19);       
        
        
        cancelButton.setText(rBundle.getString("ueba.changedb.button.cancel"));
        add(cancelButton);
        cancelButton.setBounds(140, 340+(inc)+dec, 80,25);
        // Cancel ends the process without saving anything. These buttons use mouse listeners, so
        // the handlers run on mouse events rather than through the buttons' action events.
        cancelButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                  System.exit(0);
            }
        });
        
        
        testButton.setText(rBundle.getString("ueba.changedb.button.test_connection"));
        add(testButton);
        testButton.setBounds(230, 340+(inc)+dec, 130,25);
        // Test runs on mouse release and does the same validation as Save, but it only reports the
        // result and leaves the window open.
        testButton.addMouseListener(new java.awt.event.MouseAdapter() {
		    public void mouseReleased(java.awt.event.MouseEvent evt) 
			{
		      	int button = evt.getButton();
		      	 doCheckDBOperation();
		    }
        });   
      
        saveButton.setText(rBundle.getString("ueba.changedb.button.save"));
        add(saveButton);
        saveButton.setBounds(50, 340+(inc)+dec, 80,25);
        // Save either leaves the window open after showing an error, or finishes by calling
        // System.exit.
        saveButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                 doSaveDBOperation();
        	   }
        });
        
    	
		// The titled panel is added last and covers the upper 360x300 area as a frame around the
		// form.
		jPanel1.setBounds(0, 0, 360, 300);
        add(jPanel1);
        setTitle(rBundle.getString("ueba.changedb.window_title.db_configuration"));
        // The window icon is loaded from images/systray_enabled.png under the directory given by
        // the server.home system property.
        String meImg = System.getProperty("server.home") + File.separator + "images" + File.separator + "systray_enabled.png";
        Image image = Toolkit.getDefaultToolkit().getImage(meImg);
        setIconImage(image);
    }

				    private boolean isNamedInstance(String serverName, boolean isWinAuthType, String instanceName, String userName,String password)
				    {
				    	boolean isNamedInstance = false; 
				    	String dbUrl = null;
				    	Connection conn = null;
				        Statement stmt = null;
				    	ResultSet resultSet = null;

						try
						{
						   
							dbUrl = "jdbc:jtds:sqlserver://"+serverName+";instance="+instanceName+ChangeDBServer.mssql_ssl_require;
						    Class.forName("net.sourceforge.jtds.jdbc.Driver");
					        String instanceQuery = "SELECT @@SERVERNAME AS INSTANCE";
				            if(isWinAuthType)
				            {
				            	conn = DriverManager.getConnection(dbUrl);
				             }
				             else
				             {
				                conn = DriverManager.getConnection(dbUrl, userName,password);
			                 }
				            stmt        = conn.createStatement();
				            resultSet   = stmt.executeQuery(instanceQuery);
				            String name = "";
				            if(resultSet.next())
				            {
				               name = resultSet.getString(1);
					        }
				            
				            // An empty result set leaves name as "", which differs from any
				            // non-blank host and therefore counts as a named instance.
				            if(!serverName.equalsIgnoreCase(name))
				            {
				            	isNamedInstance = true;
	                        }
						}
						catch (Exception e) 
						{
						   LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
						}
				   finally
						{
				             // The result set is closed on its own first. Then DBUtil closes the
				             // statement and the connection, on both the success path and the
				             // failure path.
				             try{
					    	    	if(resultSet != null){
					    	    		resultSet.close();
					                }
					    	    	
					    	    }
					    	catch(Exception se)
					    	   {
					    	    	LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(se));
					    	   }
				    	    DBUtil.closeStmtAndConnection(stmt, conn);
				    	}
				    	
				    	return isNamedInstance;
				    }

    /**
     * Validates the form, checks that the server is reachable, creates the database, and for MSSQL
     * can migrate the tables before rewriting the configuration. Every successful path ends the
     * JVM. Validation errors, an existing database and non-success messages from createDB keep the
     * window open.
     */
    private void doSaveDBOperation() 
    {
    	boolean validation = true;
    	String stype= serverType.getSelectedItem().toString();
		String sname= serverAddress.getText();
		String sport= port.getText();
		String dBase= database.getText();
		String uname= userName.getText();
		String pwd	= password.getText();
		// This local shadows the serverType combo field. It holds "mssql" for MSSQL, and otherwise
		// the DB_SERVER_NAME code from the built-in details, which is what isDBServerRunning
		// receives.
		String serverType =("MSSQL Server".equals(stype))?"mssql":(String) dbDetMap.get("DB_SERVER_NAME");
		boolean isWinAuthType = isWindowsAuthentication(stype);
		String instanceName = "";          
        // instanceName stays "" unless an MSSQL instance entry is selected. In that case it is the
        // entry's second field, so "DBHOST;SQLEXPRESS;1433" gives SQLEXPRESS.
        if(serverType.equalsIgnoreCase("mssql"))
		{
		if(sqlinstance.getSelectedItem() != null)
		{
			String instanceDetails = sqlinstance.getSelectedItem().toString();
			instanceName = getInstanceName(instanceDetails);
    	}
		}

		// Checks run in order and stop at the first failure: address, blank port, database name,
		// user name (skipped for Windows authentication), then numeric port. For example, port
		// "14a3" passes the blank check but fails parseInt, which produces the port message.
		String err=null;
		if(sname.trim().equals(""))
		{
			err = rBundle.getString("ueba.changedb.alert.please_enter_server_address");
			validation=false;
		}
		else if(sport.trim().equals("") )

		{
			err = rBundle.getString("ueba.changedb.alert.please_enter_valid_server_port");
			validation=false;
		}
		else if(dBase.trim().equals(""))
		{
			err = rBundle.getString("ueba.changedb.alert.please_enter_database_name");
			validation=false;
		}
		else if((uname.trim().equals("")) && (!isWinAuthType))
		{
			err = rBundle.getString("ueba.changedb.alert.please_enter_username");
			validation=false;
		}
		else
		{
			try
			{
				Integer.parseInt(sport);
				
			}
			catch(Exception e)
			{
				err = rBundle.getString("ueba.changedb.alert.please_enter_valid_server_port");
				validation=false;
			}
		}
			
		if(validation)
		{
			try
			{
			  ChangeDBServer cdb = ChangeDBServer.getInstance();
			  // isDBServerRunning returns "yes" or a resource key. Any other value is looked up in
			  // rBundle and shown, and the window stays open.
			  String running=ChangeDBServer.isDBServerRunning(serverType, sname, sport, isWinAuthType, uname,pwd,instanceName);
			  if("yes".equals(running))
			  {
				  if("MSSQL Server".equalsIgnoreCase(stype))
				  {
					  // createDB's message decides the outcome. A message containing both
					  // "Database" and "already exist" asks for a different name and returns. A
					  // message containing "Successfully Executed" continues. Anything else is
					  // shown as it is.
					  alertTitle = ChangeDBServer.createDB("mssql", sname, sport, dBase, isWinAuthType, uname, pwd,instanceName);
					  if(alertTitle.indexOf("Database")!=-1 && alertTitle.indexOf("already exist")!=-1)
					  {				  
						  err = rBundle.getString("ueba.changedb.alert.db_already_exist_give_different_name");
						  	  Object[] options = {"OK", "Cancel"};
		                JOptionPane.showMessageDialog(null,err,rBundle.getString("Alert"),JOptionPane.PLAIN_MESSAGE);
						  return;
					  }
					  if(alertTitle.indexOf("Successfully Executed") != -1)
					  {
						  // When the server does not report a named instance, the instance is
						  // dropped, so the saved parameters address the host alone.
						  if(!isNamedInstance(sname,isWinAuthType,instanceName,uname,pwd))
						  {
							   instanceName = "";
						  }
						  // The same destination parameters are passed to the table migration and
						  // to updateDBConfigFile, so both use one connection definition.
						  Properties destDBParams = ChangeDBServer.getUpdatedDBParams("mssql", sname, sport, dBase, isWinAuthType, uname, pwd,instanceName);
						  ChangeDBUtil.logger("Before calling migration api...");
						   // With migration on, the window is hidden and the steps run in this
						   // order: load jars, start the DB_Migration_mssql log, copy the tables,
						   // then run cdb.postMigrationTasks.
						   if(ChangeDBServerGUI.migrateData)
							 {
								  ChangeDBUtil.logger("\nStarting Migration..Please wait..");
								  setVisible(false);
								  Starter.LoadJars();
					          LoggerUtil.initLog("DB_Migration_mssql");
					          DBMigrationUtil.migrateTables("mssql", destDBParams);
					          ChangeDBUtil.logger("\nData Migration completed successfully");
					          cdb.postMigrationTasks();
							 }
						  ChangeDBUtil.logger("After migration...");
						  cdb.updateDBConfigFile("mssql", sname, sport, dBase, isWinAuthType, uname, pwd,destDBParams,instanceName);
						  ChangeDBUtil.logger("Conf files updated successfully...");
						  JOptionPane.showMessageDialog(null,rBundle.getString("ueba.changedb.alert.mssql_server_configured_successfully"),rBundle.getString("ueba.changedb.text.alert"),JOptionPane.PLAIN_MESSAGE);

		                  ChangeDBUtil.logger("\nMSSQL Server configured successfully\n");
		            
						  // The exit code records the choice: 0 after a migrated save, 2 when the
						  // configuration was saved without migrating.
						  if(ChangeDBServerGUI.migrateData)
						  {
							  System.exit(0);
						  }
						    System.exit(2);
						  
					  }
					  else{
						  JOptionPane.showMessageDialog(null,alertTitle,rBundle.getString("ueba.changedb.text.alert"),JOptionPane.PLAIN_MESSAGE);
					  }
				  }
				  else if("MySQL Server".equalsIgnoreCase(stype))
				  {
					  // MySQL and PostgreSQL always use SQL credentials and no instance.
					  // updateDBConfigFile receives null for both the destination parameters and
					  // the instance, and no data is migrated on these paths.
					  alertTitle=ChangeDBServer.createDB("mysql", sname, sport, dBase, false, uname, pwd,null);
					  // As for MSSQL, only a newly created database is saved; otherwise createDB's message is shown.
					  if(alertTitle.indexOf("Successfully Executed") == -1)
					  {
						  JOptionPane.showMessageDialog(null,alertTitle,rBundle.getString("ueba.changedb.text.alert"),JOptionPane.PLAIN_MESSAGE);
						  return;
					  }
					  cdb.updateDBConfigFile("mysql", sname, sport, dBase, false, uname, pwd, null,null);
					  JOptionPane.showMessageDialog(null,rBundle.getString("ueba.changedb.alert.mysql_server_configured_successfully"),rBundle.getString("ueba.changedb.text.alert"),JOptionPane.PLAIN_MESSAGE);
					  System.exit(0);
				  }
				  else if("PostgreSQL Server".equalsIgnoreCase(stype))
				  {
					  alertTitle=ChangeDBServer.createDB("postgres", sname, sport, dBase, false, uname, pwd,null);
					  // As for MSSQL, only a newly created database is saved; otherwise createDB's message is shown.
					  if(alertTitle.indexOf("Successfully Executed") == -1)
					  {
						  JOptionPane.showMessageDialog(null,alertTitle,rBundle.getString("ueba.changedb.text.alert"),JOptionPane.PLAIN_MESSAGE);
						  return;
					  }
					  cdb.updateDBConfigFile("postgres", sname, sport, dBase, false, uname, pwd, null,null);
					  JOptionPane.showMessageDialog(null,rBundle.getString("ueba.changedb.alert.postgresql_server_configured_successfully"),rBundle.getString("ueba.changedb.text.alert"),JOptionPane.PLAIN_MESSAGE);
					  System.exit(0);
				  }
			  }
			  else
			  {				  
				  JOptionPane.showMessageDialog(null,rBundle.getString(running),rBundle.getString("ueba.changedb.text.alert"),JOptionPane.PLAIN_MESSAGE);
			  }
			  
			}
			catch(Throwable e)
			{
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
				ChangeDBUtil.logger(e.getMessage());
				ChangeDBUtil.logger("\nError occurred during data migration.Please contact Support.\n");
				System.exit(0);
			}
		}
		else
		{
			// Only validation errors reach this dialog. It uses alertTitle, which may already hold
			// an earlier createDB message.
			JOptionPane.showMessageDialog(null, err, alertTitle, JOptionPane.ERROR_MESSAGE );
		}
    }
    
	 /**
	  * Runs the same checks as doSaveDBOperation but changes nothing. It shows either the
	  * validation error, the server's failure key, or a success message. Here instanceName stays
	  * null instead of "" when no instance is selected.
	  */
	 private void doCheckDBOperation()
			 {
				String stype= serverType.getSelectedItem().toString();
				String sname= serverAddress.getText();
				String sport= port.getText();
				String dBase= database.getText();    		
				String uname= userName.getText();
				String pwd	= password.getText();
				String serverType =("MSSQL Server".equals(stype))?"mssql":(String) dbDetMap.get("DB_SERVER_NAME");
				boolean isWinAuthType = isWindowsAuthentication(stype);
				boolean validation = true;
				String err = null;
				String instanceName=null;
				 if(serverType.equalsIgnoreCase("mssql"))
					{
					   if(sqlinstance.getSelectedItem() != null)
					   {
						  String instanceDetails = sqlinstance.getSelectedItem().toString();
						  instanceName = getInstanceName(instanceDetails);
					  }
					}

				if(sname.trim().equals(""))
				{
					err = rBundle.getString("ueba.changedb.alert.please_enter_server_address");
					validation=false;
				}
				else if(sport.trim().equals("") )

				{
					err = rBundle.getString("ueba.changedb.alert.please_enter_valid_server_port");
					validation=false;
				}
				else if(dBase.trim().equals(""))
				{
					err = rBundle.getString("ueba.changedb.alert.please_enter_database_name");
					validation=false;
				}
				else if((uname.trim().equals("")) && (!isWinAuthType))
				{
					err= rBundle.getString("ueba.changedb.alert.please_enter_username");
					validation=false;
				}
				else
				{
					try
					{
						Integer.parseInt(sport);
					}
					catch(Exception e)
					{
						err = rBundle.getString("ueba.changedb.alert.please_enter_valid_server_port");
						validation=false;
					}

				}


				if(!validation)
				{
					JOptionPane.showMessageDialog(null, err, alertTitle, 
							JOptionPane.ERROR_MESSAGE );
				}
				else
				{

					// If isDBServerRunning throws, running stays "no" and that value goes through
					// the failure branch below.
					String running="no";
					try
					{
					running=ChangeDBServer.isDBServerRunning(serverType, sname, sport, isWinAuthType, uname,pwd,instanceName);
					}
					catch(Exception e)
			    	{
			    		LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			    	}
					if("yes".equals(running))
					{
						// For MSSQL the BCP query check runs as well. The success message is shown
						// afterwards even if that check has already shown a warning.
						if("MSSQL Server".equals(stype))
						{
							sqlServerValidation(sname, uname, pwd, isWinAuthType,instanceName);
						}
						
						JOptionPane.showMessageDialog(null,rBundle.getString("ueba.changedb.alert.connection_established_successfully"),rBundle.getString("ueba.changedb.text.alert"),JOptionPane.PLAIN_MESSAGE);

					}
					else
					{
						JOptionPane.showMessageDialog(null,rBundle.getString(running),rBundle.getString("ueba.changedb.text.alert"),JOptionPane.PLAIN_MESSAGE);
					}
				}

			}
	 
	 /**
	  * Runs ChangeDBServer.checkBCPQuery against the chosen host and credentials. Any result other
	  * than "BCP OK" is shown as it is (not as a resource key), and then a help page is opened
	  * through rundll32. Failures to launch it are only logged.
	  */
	 private void sqlServerValidation(String sname,String uname,String pwd,boolean isWinAuthType,String instanceName)
	 {
		 String bcpMsg = ChangeDBServer.checkBCPQuery(sname, isWinAuthType, uname, pwd,instanceName);
		 if(!"BCP OK".equals(bcpMsg))
		 {
			 JOptionPane.showMessageDialog(null,bcpMsg,alertTitle,JOptionPane.WARNING_MESSAGE);
			 try
			 {
			    	Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler http://www.vendor.example/products/ad-manager/help/getting_started/configuring_mssql_server.html");
		     }
		     catch (Exception e) 
		     {
		    	 LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		     }
		 }
	 }

    /**
     * Returns one "host;instance;port" string per instance announced by hostName. Timeouts, an
     * unreachable port and an unknown host each show a dialog. The buffer is then parsed anyway,
     * so in those cases it is still all zeros and the array comes back empty.
     */
    private Object[] getNamedInstance(String hostName) 
	{
		byte[] bytBuffer = new byte[1024];
		try
		{
			// Ask the SQL Server Browser service (UDP 1434) for its instance list
			DatagramSocket datagramSocket = new DatagramSocket();
			// The receive waits at most 6000 ms, after which the timeout dialog is shown.
			datagramSocket.setSoTimeout(6000);
			InetAddress iadd = InetAddress.getByName(hostName);
			datagramSocket.connect(iadd, 1434);
			byte msg[] = { 0x02 };
			DatagramPacket datagramPacket = new DatagramPacket(msg, msg.length);
			datagramSocket.send(datagramPacket);
			DatagramPacket dpr = new DatagramPacket(bytBuffer, bytBuffer.length);
			datagramSocket.receive(dpr);
		}
		catch(java.net.PortUnreachableException ure)
		{
			String msg = rBundle.getString("ueba.changedb.alert.unable_to_fetch_sql_server_instances");
			msg+= rBundle.getString("ueba.changedb.alert.sql_server_not_installed_in_given_host");
			msg+=rBundle.getString("ueba.changedb.alert.firewall_blocks_port_1434");
			msg+= rBundle.getString("ueba.changedb.alert.start_sql_server_browser_service");
			JOptionPane.showMessageDialog(null,msg,alertTitle, JOptionPane.PLAIN_MESSAGE);
		}
		catch(UnknownHostException uhe)
		{
			JOptionPane.showMessageDialog(null,rBundle.getString("ueba.changedb.alert.unknown_host")+hostName,alertTitle, JOptionPane.PLAIN_MESSAGE);
		}
		catch(SocketTimeoutException ste)
		{
			JOptionPane.showMessageDialog(null,rBundle.getString("ueba.changedb.alert.socket_timeout_while_fetching_instances_from_host")+hostName,alertTitle, JOptionPane.PLAIN_MESSAGE);
		}
		catch(Exception e)
		{
			  LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		
		// The reply is split on ";;" into one record per instance. trim() removes NUL characters,
		// so the zero-filled tail of the 1024-byte buffer becomes a blank record and is skipped.
		String instances = new String(bytBuffer);
		String[] instance = instances.split(";;");
		int len = instance.length;

		Vector vector = new Vector();
		for(int i =0;i<len;i++)
		{
			if(!(instance[i].trim().equals("")))
			{
				// Each record alternates key;value, so j steps by 2. Only ServerName, InstanceName
				// and tcp are kept, in record order. For example,
				// "ServerName;DBHOST;InstanceName;SQLEXPRESS;IsClustered;No;tcp;1433" becomes
				// "DBHOST;SQLEXPRESS;1433". Matching uses indexOf, so a key token that carries
				// extra characters still counts.
				String[] temp = instance[i].split(";");
				int length = temp.length;
				String val="";
				for(int j=0;j<length;j=j+2)
				{
				  if(temp[j].indexOf("ServerName")>=0)
				  {
					  val = val+temp[j+1].trim();
				  }
				  else if(temp[j].indexOf("InstanceName")>=0)
				  {
					  val = val+";"+temp[j+1].trim();
				  }
				  else if(temp[j].indexOf("tcp")>=0)
				  {
					  val = val+";"+temp[j+1].trim();
				  }
				}
				vector.add(val);
			}
		}
		return vector.toArray();
	}
	
	/**
	 * Returns true only for MSSQL with the Windows radio selected. getSelectedObjects returns null
	 * when the button is not selected.
	 */
	private boolean isWindowsAuthentication(String stype) 
	{
		boolean isWinAuthType = false;
		if("MSSQL Server".equals(stype))
		{
			Object[] authType = winauthtype.getSelectedObjects();       
	        if(authType != null)
			{
	        	isWinAuthType = true;
			}     
		}
		
		return isWinAuthType;
	}
	
	/**
	 * Returns the second ';' field of an instance entry, or "" when the entry is null or has a
	 * single field. For example, "DBHOST;SQLEXPRESS;1433" gives SQLEXPRESS and "DBHOST" gives "".
	 */
	public static String getInstanceName(String instanceDetails)
    {
		String instanceName = "";
    	try 
    	{
    		if(instanceDetails != null)
    		{
    			String[] instanceDetailsArray =  instanceDetails.split("\\;");
    			if(instanceDetailsArray.length>1)
    			{
    				instanceName =  instanceDetailsArray[1];
    			}
    		}
		} 
    	catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
    	
    	return instanceName;
    }

    /**
     * Refuses to open the window while ChangeDBUtil reports a pending PPM data migration. rBundle
     * is loaded here because the constructor, which normally loads it, has not run yet.
     */
    public static void main(String arg[])  throws Exception
    {
    	ChangeDBUtil.logger("Initiating Change DB . . .");
    	if(ChangeDBUtil.hasPPMDataMigration())
		{
    		  if(rBundle == null)
    		  {
    			  rBundle = UEBAI18N.getInitInstance().getCdbBundle(Locale.getDefault());
    		  }
    		  JOptionPane.showMessageDialog(null,rBundle.getString("ueba.changedb.alert.cannot_change_db_cause_the_ppm_data_migration_yet_to_be_done."),alertTitle,JOptionPane.PLAIN_MESSAGE);
    		  return;
		}
       // The frame is placed at (300, 200) with a size of 430x550, large enough for the MSSQL
       // layout whose buttons sit at y = 450 to 460.
       ChangeDBServerGUI obj = new ChangeDBServerGUI(); 
       obj.setLocation(300, 200);
       obj.setSize(430, 550); 
       obj.setVisible(true);
    }
 	            
	    					
	/**
	 * Switches the form to the MySQL/PostgreSQL layout. It hides the instance, authentication and
	 * SSL rows, keeps the migration row, and refills the fields from dbDetMap. The relative
	 * 60-pixel shifts come first, and the absolute bounds set afterwards win for every widget they
	 * name.
	 */
	public void callMYSQLUI() throws Exception 
	{
		sqlinstance.setVisible(false);
		sqlinstancelabel.setVisible(false);
		authtypelabel.setVisible(false); 
		winauthtype.setVisible(false); 
		sqlauthtype.setVisible(false);
		migrateDataLabel.setVisible(true);
		migrateDataYesButton.setVisible(true);
		migrateDataNoButton.setVisible(true);
		sslRequireLabel.setVisible(false);
		sslRequireYesButton.setVisible(false);
		sslRequireNoButton.setVisible(false);

		database.setLocation((int)database.getLocation().getX(), (int)database.getLocation().getY()-60);
		dblabel.setLocation((int)dblabel.getLocation().getX(), (int)dblabel.getLocation().getY()-60);
		userLabel.setLocation((int)userLabel.getLocation().getX(), (int)userLabel.getLocation().getY()-60);
		userName.setLocation((int)userName.getLocation().getX(), (int)userName.getLocation().getY()-60);
		pwdlabel.setLocation((int)pwdlabel.getLocation().getX(), (int)pwdlabel.getLocation().getY()-60);       
		password.setLocation((int)password.getLocation().getX(), (int)password.getLocation().getY()-60);
		saveButton.setLocation((int)saveButton.getLocation().getX(), (int)saveButton.getLocation().getY()-60);
		cancelButton.setLocation((int)cancelButton.getLocation().getX(), (int)cancelButton.getLocation().getY()-60);
		testButton.setLocation((int)testButton.getLocation().getX(), (int)testButton.getLocation().getY()-60);
		
		serverType.setSelectedItem("MySQL Server");
		dblabel.setBounds(40, 180, 110, 15);
		database.setBounds(180, 180, 180, 19);
		migrateDataLabel.setBounds(40, 210, 80, 25);
		migrateDataYesButton.setBounds(180, 210, 80, 25);
		migrateDataNoButton.setBounds(260, 210, 80, 25);
		userLabel.setBounds(40, 240, 110, 15);
		userName.setBounds(180, 240, 180, 19);
		pwdlabel.setBounds(40, 270, 110, 15);
		password.setBounds(180, 270, 180, 19);
		cancelButton.setBounds(140, 300, 80,25);
		testButton.setBounds(230, 300, 130,25);
		saveButton.setBounds(50, 300, 80,25);		
		
		serverAddress.setText((String) dbDetMap.get("HOST_NAME"));
		// The cast requires dbDetMap to store PORT as a Long, which then becomes the port text,
		// for example 5432L becomes "5432".
		String portNo=((Long)dbDetMap.get("PORT")).toString();
		port.setText(portNo);
		userLabel.setVisible(true);
		pwdlabel.setVisible(true);
		userName.setVisible(true);
		password.setVisible(true);
		
		database.setText((String) dbDetMap.get("DB_NAME"));
		userName.setText((String) dbDetMap.get("USERNAME"));
		password.setText("");
		portlabel.setVisible(true);
		port.setVisible(true);
		// When the active database is MSSQL, the built-in database name and password are cleared
		// and the user name is taken from the map again, so the MSSQL settings are not mixed with
		// the built-in ones.
		String stype = ChangeDBServer.getActiveDB();
        
       if(stype.equals("mssql"))
       {
	      	database.setText("");
	        userName.setText((String) dbDetMap.get("USENAME"));
	        password.setText("");
       }
	  }

	/**
	 * Switches the form to the MSSQL layout. It shows the instance, authentication and SSL rows,
	 * places everything with fixed bounds, and prefills the fields from
	 * ChangeDBServer.getDBDetails("mssql"). The relative 60-pixel shifts come first, and the
	 * absolute bounds set afterwards take precedence.
	 */
	public void callMSSQLUI() throws Exception 
	{
     			HashMap hash = null;
     			sqlinstance.setVisible(true);
     			sqlinstancelabel.setVisible(true);
     			authtypelabel.setVisible(true);
     			winauthtype.setVisible(true);
     			sqlauthtype.setVisible(true);
     			migrateDataLabel.setVisible(true);
    			migrateDataYesButton.setVisible(true);
    			migrateDataNoButton.setVisible(true);
    			sslRequireLabel.setVisible(true);
	        	sslRequireYesButton.setVisible(true);
	        	sslRequireNoButton.setVisible(true);

     	        migrateDataLabel.setLocation((int)migrateDataLabel.getLocation().getX(), (int)migrateDataLabel.getLocation().getY()+60);
     	        migrateDataYesButton.setLocation((int)migrateDataYesButton.getLocation().getX(), (int)migrateDataYesButton.getLocation().getY()+60);
     	        migrateDataNoButton.setLocation((int)migrateDataNoButton.getLocation().getX(), (int)migrateDataNoButton.getLocation().getY()+60);
     	        sslRequireLabel.setLocation((int)sslRequireLabel.getLocation().getX(), (int)sslRequireLabel.getLocation().getY()+60);
     	        sslRequireYesButton.setLocation((int)sslRequireYesButton.getLocation().getX(), (int)sslRequireYesButton.getLocation().getY()+60);
     	        sslRequireNoButton.setLocation((int)sslRequireNoButton.getLocation().getX(), (int)sslRequireNoButton.getLocation().getY()+60);
     			authtypelabel.setLocation((int)authtypelabel.getLocation().getX(), (int)authtypelabel.getLocation().getY()+60);
     			winauthtype.setLocation((int)winauthtype.getLocation().getX(), (int)winauthtype.getLocation().getY()+60);
     			sqlauthtype.setLocation((int)sqlauthtype.getLocation().getX(), (int)sqlauthtype.getLocation().getY()+60);
     			dblabel.setLocation((int)dblabel.getLocation().getX(), (int)dblabel.getLocation().getY()+60);
     			database.setLocation((int)database.getLocation().getX(), (int)database.getLocation().getY()+60);
     			userLabel.setLocation((int)userLabel.getLocation().getX(), (int)userLabel.getLocation().getY()+60);
	        	userName.setLocation((int)userName.getLocation().getX(), (int)userName.getLocation().getY()+60);
	        	pwdlabel.setLocation((int)pwdlabel.getLocation().getX(), (int)pwdlabel.getLocation().getY()+60);       
	        	password.setLocation((int)password.getLocation().getX(), (int)password.getLocation().getY()+60);
	        	saveButton.setLocation((int)saveButton.getLocation().getX(), (int)saveButton.getLocation().getY()+60);
	        	cancelButton.setLocation((int)cancelButton.getLocation().getX(), (int)cancelButton.getLocation().getY()+60);
	        	testButton.setLocation((int)testButton.getLocation().getX(), (int)testButton.getLocation().getY()+60);
	          
	      	      dblabel.setBounds(40, 240, 110, 15);
	      	      database.setBounds(180, 240, 180, 19);
	      	      migrateDataLabel.setBounds(40, 270, 133, 15);
	              migrateDataYesButton.setBounds(173, 270, 60, 15);
	              migrateDataNoButton.setBounds(233, 270, 60, 15);
	              sslRequireLabel.setBounds(40, 300, 133, 15);
	              sslRequireYesButton.setBounds(173, 300, 60, 15);
	              sslRequireNoButton.setBounds(233, 300, 60, 15);
	      	      authtypelabel.setBounds(40, 330, 110, 15);
	      	      winauthtype.setBounds(35, 360, 170, 15);
	      		  sqlauthtype.setBounds(205, 360, 190, 15);
	      		  userLabel.setBounds(40, 390, 110, 15);
	      		  userName.setBounds(180, 390, 180, 19);
	      		  pwdlabel.setBounds(40, 420, 110, 15);
	      		  password.setBounds(180, 420, 180, 19);
	        	  cancelButton.setBounds(140, 450, 80,25);
	        	  testButton.setBounds(230, 450, 130,25);
	        	  saveButton.setBounds(50, 450, 80,25);
	    
      					// The authentication radios follow ChangeDBServer.isWinAuthType. With SQL
      					// authentication, the saved user name is shown, except when the active
      					// database is MySQL or PostgreSQL, where "sa" with an empty password is
      					// offered instead.
      					hash = ChangeDBServer.getDBDetails("mssql");
		      			if(!ChangeDBServer.isWinAuthType())
		      			{
		      				winauthtype.setSelected(false);
		      				sqlauthtype.setSelected(true);
		                  	userLabel.setVisible(true);
		       				userName.setVisible(true);
		       				pwdlabel.setVisible(true);
		       			    password.setVisible(true);
		       			    String  stype = ChangeDBServer.getActiveDB();
		       			    userName.setText((String)hash.get("USERNAME"));
		       			    if(stype.equals("mysql")||(stype.equals("postgres")))
		       			    {
		       			    	userName.setText("sa");
		       			    	password.setText("");
		       			    }
		       		
		      					
		      		    }
		      			else
		      			{
		      				sqlauthtype.setSelected(false);
		      				winauthtype.setSelected(true);
		                  	userLabel.setVisible(false);
		       				userName.setVisible(false);
		       				userName.setText("");
		       				pwdlabel.setVisible(false);
		       			    password.setVisible(false);
		       			    password.setText("");
		      		    }
		      			// The SSL radios are preselected from sslNeeded.
		      			// ChangeDBServer.mssql_ssl_require changes only when a radio's listener
		      			// fires.
		      			if(sslNeeded){
		      				sslRequireYesButton.setSelected(true);
		      				sslRequireNoButton.setSelected(false);
		      			}else{
		      				sslRequireNoButton.setSelected(true);
		      				sslRequireYesButton.setSelected(false);
		      			}
		      		
		     			// Unlike dbDetMap, this map must hold PORT as a String. The password is
		     			// always cleared, so it has to be typed in again before Test or Save.
		     			serverAddress.setText((String) hash.get("HOST"));
		      			port.setText((String) hash.get("PORT"));
		      			database.setText((String) hash.get("DATABASE"));
		      			password.setText("");
		              	port.setVisible(true);
		      			portlabel.setVisible(true);
	      		
	    		}
       
	    	   /**
	    	    * Created in its initializer rather than in initComponents, which is why
	    	    * initComponents can use it directly.
	    	    */
	    	   private javax.swing.JPanel jPanel1 = new javax.swing.JPanel();
	           private javax.swing.ButtonGroup migrateDataBtGroup;
	           private javax.swing.JRadioButton migrateDataYesButton;
	           private javax.swing.JRadioButton migrateDataNoButton;
	           private javax.swing.JLabel sslRequireLabel;
			   private javax.swing.JRadioButton sslRequireYesButton;
			   private javax.swing.JRadioButton sslRequireNoButton;
			   private javax.swing.ButtonGroup sslRequireBtGroup;
			   private javax.swing.JLabel migrateDataLabel;
	           private javax.swing.JComboBox serverType;
	           /**
	            * Holds the "host;instance;port" strings built by getNamedInstance. The model is
	            * replaced whenever focus leaves the host field with MSSQL selected.
	            */
	           private javax.swing.JComboBox sqlinstance;
	           private javax.swing.JLabel sqlinstancelabel;
	           private javax.swing.JLabel serverTypeLabel;
	           private javax.swing.JLabel addressLabel;
	           private javax.swing.JLabel authtypelabel;
	           private javax.swing.JLabel dblabel;
	           private javax.swing.JLabel portlabel;
	           private javax.swing.JLabel userLabel;
	           private javax.swing.JLabel pwdlabel;
	           private javax.swing.JPasswordField password;
	           private javax.swing.JTextField serverAddress;
	           private javax.swing.JTextField database;
	           /**
	            * These two radios are kept exclusive only by their own listeners, since they
	            * belong to no ButtonGroup.
	            */
	           private javax.swing.JRadioButton winauthtype;
	           private javax.swing.JRadioButton sqlauthtype;
	           private javax.swing.JTextField userName;
	           private javax.swing.JTextField port;
	           private javax.swing.JButton cancelButton;
	           private javax.swing.JButton testButton;
	           private javax.swing.JButton saveButton;
	}
