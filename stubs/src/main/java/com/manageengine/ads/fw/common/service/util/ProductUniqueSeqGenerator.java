// Stand-in for the product framework's ProductUniqueSeqGenerator: this installation's unique stamp,
// put on the changes it publishes so that it can recognise its own changes coming back. Made once and
// kept as the product parameter PRODUCT_SEQ_NUMBER.
package com.manageengine.ads.fw.common.service.util;

import com.manageengine.ads.fw.util.CommonUtil;

import java.util.UUID;

public class ProductUniqueSeqGenerator
{
	private static volatile String seqNumber = null;

	public static synchronized String getCurrentSeqNumber()
	{
		if (seqNumber == null)
		{
			String stored = CommonUtil.getProductParamValue("PRODUCT_SEQ_NUMBER");
			if (stored == null)
			{
				stored = UUID.randomUUID().toString();
				CommonUtil.setProductParamValue(String.valueOf(CommonUtil.getProductId()), "PRODUCT_SEQ_NUMBER", stored);
			}
			seqNumber = stored;
		}
		return seqNumber;
	}
}
