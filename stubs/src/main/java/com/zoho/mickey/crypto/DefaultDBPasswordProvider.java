// Stand-in for the framework's database password provider: the form a database password is stored
// in the database configuration (encrypted with CryptoUtil).
package com.zoho.mickey.crypto;

import com.zoho.framework.utils.crypto.CryptoUtil;

public class DefaultDBPasswordProvider
{
	public String getEncryptedPassword(String password) throws Exception
	{
		return CryptoUtil.encrypt(password);
	}
}
