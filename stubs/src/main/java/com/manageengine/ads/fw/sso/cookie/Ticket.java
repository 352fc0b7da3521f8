// Stand-in for the host framework's single sign-on ticket: who a peer product vouches for (login,
// domain or product account, service, client address) and whether the ticket checked out.
package com.manageengine.ads.fw.sso.cookie;

public class Ticket
{
	public String loginName;
	public String domainName;
	public String serviceName = "System";
	public String ipAddress;
	public boolean isDomainAuthentication;
	public boolean isValidTicket;

	public Ticket()
	{
	}

	public Ticket(String loginName, String domainName, boolean isDomainAuthentication, String ipAddress, boolean isValidTicket)
	{
		this.loginName = loginName;
		this.domainName = domainName;
		this.isDomainAuthentication = isDomainAuthentication;
		this.ipAddress = ipAddress;
		this.isValidTicket = isValidTicket;
	}
}
